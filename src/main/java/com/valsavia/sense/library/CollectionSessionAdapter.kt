/*
 * Binds session bundle rows for a collection and gates each row on whether the user may open it. A
 * bundle is open when it is marked free or the user is not a free user. Open rows hide the lock
 * and navigate to SessionBundleFragment, while locked rows show the lock, grey out their text and
 * hand taps to the paywall listener. Navigation casts the context to FragmentActivity, so the
 * adapter must be built with one.
 */
package com.valsavia.sense.library

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.valsavia.sense.R
import com.valsavia.sense.base.SenseFragment
import com.valsavia.sense.model.Collection
import com.valsavia.sense.model.SessionBundle
import com.valsavia.sense.view.RoundedViewOutlineProvider

class CollectionSessionAdapter(
    val items: List<SessionBundle>,
    val context: Context,
    val collection: Collection,
    val color: Int,
    private val isFreeUser: Boolean,
    private val paywallListener: SenseFragment.ShowPaywallListener
) : RecyclerView.Adapter<SessionBundleViewHolder>() {
    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SessionBundleViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.collection_session_item, parent, false)
        return SessionBundleViewHolder(view)
    }

    override fun onBindViewHolder(holder: SessionBundleViewHolder, position: Int) {
        val sessionBundle: SessionBundle = items[position]

        holder.title.text = sessionBundle.title
        holder.description.text = sessionBundle.getDurationDescription()

        val cornerSize = context.resources.getDimensionPixelSize(R.dimen.d_6)
        holder.sessionBundleItem.outlineProvider = RoundedViewOutlineProvider(cornerSize)
        holder.sessionBundleItem.clipToOutline = true

        // Both branches set the lock, the enabled state and the click listener, so a recycled
        // holder always takes on the current bundle's state. Example: a non-free bundle is open
        // for a subscriber but locked for a free user.
        if (sessionBundle.isFree || !isFreeUser) {
            holder.lockIcon.visibility = View.GONE
            holder.title.isEnabled = true
            holder.description.isEnabled = true
            // The transaction replaces R.id.container with the detail fragment using vertical
            // slide animations, and adds it to the back stack.
            holder.sessionBundleItem.setOnClickListener {
                // Launch Session Bundle Details
                val sessionBundleFragment: SessionBundleFragment = SessionBundleFragment.newInstance(sessionBundle, collection, color)
                (context as FragmentActivity).supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.bottom_to_top_enter, R.anim.bottom_to_top_exit, R.anim.top_to_bottom_enter,
                        R.anim.top_to_bottom_exit)
                    .replace(R.id.container, sessionBundleFragment, "sessionBundleDetail")
                    .addToBackStack("")
                    .commit()
            }
        } else {
            holder.lockIcon.visibility = View.VISIBLE
            // The unlocked branch turns these back on, so a recycled holder never keeps a greyed
            // title.
            holder.title.isEnabled = false
            holder.description.isEnabled = false
            // This replaces any navigation listener left from an earlier binding, so a locked row
            // never opens the details screen.
            holder.sessionBundleItem.setOnClickListener {
                paywallListener.showPaywall()
            }
        }

    }
}
