package com.valsavia.sense.debug

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.database.SessionBundleDB
import com.valsavia.sense.database.SessionBundleStatus
import com.valsavia.sense.download.DeleteSessionTask
import com.valsavia.sense.library.SessionBundleFragment

/**
 * Lists session bundles for debugging, one row each, with buttons to delete a downloaded bundle or
 * open its detail screen. The list is fixed for this adapter's lifetime; the fragment builds a new
 * adapter when the data changes.
 */
class DebugSessionAdapter(val items: List<SessionBundleDB>, val context: Context) : RecyclerView.Adapter<DebugSessionViewHolder>() {
    /**
     * How many items are in the data set represented by this Adapter.
     *
     * @return Current item count is the Adapter.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Called when RecyclerView needs a new [ViewHolder] of the given type to represent an item.
     * <p>
     * This new ViewHolder should be constructed with a new View that can represent the items
     * of the given type. You can either create a new View manually or inflate it from an XML
     * layout file.
     * <p>
     * The new ViewHolder will be used to display items of the adapter using
     * [.onBindViewHolder]. Since it will be re-used to display different
     * items in the data set, it is a good idea to cache references to sub views of
     * the View to avoid unnecessary [View.findViewById] calls.
     *
     * @param parent The ViewGroup into which the new View will be added after it is bound to
     * an adapter position.
     * @param viewType The view type of the new View.
     *
     * @return A new ViewHolder that holds a View of the given view type.
     * @see .getItemViewType
     * @see .onBindViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DebugSessionViewHolder {
        // Passing false inflates with the parent's layout params but leaves attaching the row to
        // RecyclerView, which would otherwise fail.
        val view = LayoutInflater.from(context).inflate(R.layout.debug_session_item, parent, false)
        return DebugSessionViewHolder(view)
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the [ViewHolder.itemView] to reflect the item at the given
     * position.
     * <p>
     * Note that unlike [android.widget.ListView], RecyclerView will not call this method
     * again if the position of the item changes in the data set unless the item itself is
     * invalidated or the new position cannot be determined. For this reason, you should only
     * use the `position` parameter while acquiring the related data item inside
     * this method and should not keep a copy of it. If you need the position of an item later
     * on (e.g. in a click listener), use [ViewHolder.getAdapterPosition] which will
     * have the updated adapter position.
     *
     * Override [.onBindViewHolder] instead if Adapter can
     * handle efficient partial bind.
     *
     * @param holder The ViewHolder which should be updated to represent the contents of the
     * item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    override fun onBindViewHolder(holder: DebugSessionViewHolder, position: Int) {
        val sessionBundleDb = items[position]
        holder.title?.text = sessionBundleDb.title
        holder.details?.text = "${sessionBundleDb.id} (v.${sessionBundleDb.download_version})"
        // A null is_ready or download_required shows as "NOT ready" or "optional", because only an
        // explicit true counts.
        val isReady = if (sessionBundleDb.is_ready == true) "(ready)" else "(!!! NOT ready)"
        val isRequired = if (sessionBundleDb.download_required == true) "(required)" else "(optional)"
        holder.status?.text = "${sessionBundleDb.status} $isReady $isRequired"
        // Bundled sessions ship with the app, so their delete button is hidden and only downloaded
        // ones can be removed.
        if (sessionBundleDb.status == SessionBundleStatus.BUNDLED.status) {
            holder.delete.visibility = View.GONE
        } else {
            holder.delete.visibility = View.VISIBLE
            // The listener is set again on every bind, so a recycled row always deletes the bundle
            // it currently shows.
            holder.delete.setOnClickListener {
                DeleteSessionTask(SenseApplication.appDatabase.sessionBundleDao(), sessionBundleDb).execute()
            }
        }
        // Each tap takes only the store's current (or first) list, so a later emission does not
        // open the detail screen again. Nothing happens when no bundle in the store matches this id.
        holder.play.setOnClickListener {
            SenseApplication.collectionsStore.sessionBundles.take(1).subscribe { sessionBundleList ->
                sessionBundleList.firstOrNull { it.id == sessionBundleDb.id }?.let { sessionBundle ->
                    val newFragment = SessionBundleFragment.newInstance(sessionBundle)
                    (context as FragmentActivity).supportFragmentManager.beginTransaction()
                            .replace(R.id.container, newFragment, "sessionBundleDetail")
                            .addToBackStack("").commit()
                }
            }
        }
    }
}
