/*
 * Binds each SessionBundle to a card showing its title and duration, clipped to rounded corners. A
 * card is locked when the bundle is not free and the user is a free user. Tapping a locked card
 * calls the paywall listener. Tapping an unlocked card gives it a yellow border and, 150 ms later,
 * swaps the activity's container to a SessionBundleFragment. The context passed in must be a
 * FragmentActivity for that swap to work.
 */
package com.valsavia.sense.library

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.valsavia.sense.R
import com.valsavia.sense.base.SenseFragment
import com.valsavia.sense.model.SessionBundle
import com.valsavia.sense.view.RoundedViewOutlineProvider

class PlaylistSessionAdapter(val items: List<SessionBundle>,
                             val completedSessionBundleIds: List<String>,
                             val context: Context,
                             val color: Int,
                             private val isFreeUser: Boolean,
                             private val paywallListener: SenseFragment.ShowPaywallListener
) : RecyclerView.Adapter<PlaylistVSessionViewHolder>() {

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistVSessionViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.playlist_session_item, parent, false)
        return PlaylistVSessionViewHolder(v)
    }

    override fun onBindViewHolder(holder: PlaylistVSessionViewHolder, position: Int) {
        val bundle = items[position]
        holder.title.text = bundle.title
        holder.duration.text = bundle.getDurationDescription()

        // The d_6 dimension sets the corner radius, and clipToOutline makes the card's content
        // follow the rounded outline.
        val radius = context.resources.getDimensionPixelSize(R.dimen.d_6)
        holder.item.outlineProvider = RoundedViewOutlineProvider(radius)
        holder.item.clipToOutline = true

        // If session card/bundle not free, and the user is not a subscriber, give them a paywall that locks this bundle.
        if (!bundle.isFree && isFreeUser) {
            holder.lock.visibility = View.VISIBLE
            holder.title.isEnabled = false
            holder.duration.isEnabled = false
            // A locked card hides the checkmark entirely, even when the bundle is in the completed
            // list.
            holder.checkmark.visibility = View.GONE
            holder.item.setOnClickListener {
                paywallListener.showPaywall()
            }
        } else {
            // View sessions; if the session is already complete, show the checkmark
            holder.checkmark.visibility = if (!completedSessionBundleIds.contains(bundle.id)) View.INVISIBLE else View.VISIBLE
            // Both branches set the lock, the checkmark and the enabled state, because a recycled
            // holder may still carry the other branch's state.
            holder.lock.visibility = View.GONE
            holder.title.isEnabled = true
            holder.duration.isEnabled = true
            holder.item.setOnClickListener {
                // The border is set before the delayed call, so the highlight shows during the 150
                // ms before navigation.
                holder.item.background = context.resources.getDrawable(R.drawable.rect_border_yellow, null)
                Handler().postDelayed({ loadSessionFragment(bundle) }, 150)
            }
        }
    }

    /**
     * Replaces R.id.container with the detail fragment under the tag "sessionBundleDetail", with
     * custom enter, exit and pop animations. The transaction goes on the back stack so that Back
     * returns to the playlist. The cast throws if the context is not a FragmentActivity.
     */
    fun loadSessionFragment(sessionBundle: SessionBundle) {
        val fragment = SessionBundleFragment.newInstance(sessionBundle, null, color, true)
        (context as FragmentActivity).supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                        R.anim.bottom_to_top_enter,
                        R.anim.bottom_to_top_exit,
                        R.anim.top_to_bottom_enter,
                        R.anim.top_to_bottom_exit
                ).replace(R.id.container, fragment, "sessionBundleDetail")
                .addToBackStack("")
                .commit()
    }
}
