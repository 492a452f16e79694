/*
 * Shows past sessions as a list of rows with a formatted date and a title. Tapping a row looks up
 * the row's bundle id in the collections store's bundle list. When a bundle matches, its detail
 * fragment replaces the activity's container. The adapter reads `items` by position, so the list
 * must not change without the adapter being notified.
 */
package com.valsavia.sense.fragment

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.library.SessionBundleFragment
import com.valsavia.sense.model.SessionBundle
import com.valsavia.sense.model.SessionHistory
import java.text.SimpleDateFormat
import java.util.Locale

class HistoryAdapter(
    val items: ArrayList<SessionHistory>,
    val context: Context,
    val fragment: ProfileFragment
) : RecyclerView.Adapter<HistoryHolder>() {

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryHolder {
        return HistoryHolder(LayoutInflater.from(context).inflate(R.layout.history_item, parent, false))
    }

    override fun onBindViewHolder(holder: HistoryHolder, position: Int) {
        val sessionHistory = items[position]
        // Formats the timestamp as full month name, day and year in US English, for example "March
        // 7, 2021", whatever the device locale.
        val date = SimpleDateFormat("MMMM d, yyyy", Locale.US).format(sessionHistory.timestamp)
        holder.date?.text = date
        holder.title?.text = sessionHistory.session_title

        holder.item.setOnClickListener {
            val sessionBundleId = sessionHistory.session_bundle_id
            // Each tap takes one list of bundles and then ends its subscription; the fragment is
            // only opened if the bundle id is found.
            SenseApplication.collectionsStore.sessionBundles.take(1).subscribe { sessionBundles ->
                val sessionBundle = sessionBundles.firstOrNull { sessionBundleId == it?.id }
                // A missing bundle, or a null entry in the list, makes the tap do nothing.
                if (sessionBundle != null) {
                    loadSessionBundleFragment(sessionBundle)
                }
            }
        }
    }


    /**
     * The context must be a FragmentActivity, or the cast throws. Adding the transaction to the
     * back stack lets back navigation return to the list.
     */
    private fun loadSessionBundleFragment(sessionBundle: SessionBundle) {
        val sessionBundleFragment = SessionBundleFragment.newInstance(sessionBundle)
        (context as FragmentActivity).supportFragmentManager.beginTransaction()
            .replace(R.id.container, sessionBundleFragment, "sessionBundleDetail")
            .addToBackStack("")
            .commit()
    }
}
