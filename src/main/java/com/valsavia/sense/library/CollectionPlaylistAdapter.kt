/*
 * Binds playlist rows in a RecyclerView. Each row shows the playlist's title and a progress state,
 * which depends on how many of the given completed session ids belong to that playlist. A tap
 * resolves the playlist's bundle ids against the collections store's session bundles, then opens
 * PlaylistFragment in the host activity's container. That navigation requires the context to be a
 * FragmentActivity, and the same completed ids list is handed on to the opened fragment.
 */
package com.valsavia.sense.library

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.model.Playlist
import com.valsavia.sense.model.SessionBundle
import com.valsavia.sense.utils.MLog
import com.valsavia.sense.view.RoundedViewOutlineProvider
import java.util.Locale

/**
 * In the shown code, color is used only by being passed on to PlaylistFragment.
 */
class CollectionPlaylistAdapter(
    val items: List<Playlist>,
    val completedSessionIds: ArrayList<String>,
    val context: Context,
    val activity: FragmentActivity?,
    val color: Int
) : RecyclerView.Adapter<PlaylistViewHolder>() {
    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.collection_playlist_item, parent, false)
        return PlaylistViewHolder(view)
    }

    override fun onBindViewHolder(holder: PlaylistViewHolder, position: Int) {
        val playlist: Playlist = items[position]
        holder.title?.text = playlist.title

        val totalSessions: Int = playlist.session_bundle_ids.size
        // Counts the entries of completedSessionIds that appear among the playlist's bundle ids.
        // An empty playlist gives 0 of 0 and takes the first branch, so the percent division below
        // never sees a zero total.
        val completedInPlaylist = completedSessionIds.filter { playlist.session_bundle_ids.contains(it) }.size

        // Every branch sets the visibility of both the checkmark and the progress bar, because
        // holders are recycled and would otherwise keep the previous row's state.
        if (completedInPlaylist == 0) {
            holder.description.text = getSessionString(totalSessions)
            holder.checkmark.visibility = View.GONE
            holder.progressBar.visibility = View.GONE
        }
        else if (completedInPlaylist == totalSessions) {
            holder.description.text = context.getString(R.string.complete)
            holder.checkmark.visibility = View.VISIBLE
            holder.progressBar.visibility = View.GONE
        }
        else {
            holder.description.text = getSessionString(totalSessions)
            holder.checkmark.visibility = View.GONE
            holder.progressBar.visibility = View.VISIBLE
            // Example: 2 of 3 done gives 0.667 × 100 = 66.7, which rounds to 67 and feeds both the
            // label and the bar.
            val percent: Int = Math.round((completedInPlaylist.toFloat() / totalSessions.toFloat()) * 100)
            // Locale.US keeps the number formatting the same regardless of the device locale.
            holder.percent.text = String.format(Locale.US, context.getString(R.string.x_percent), percent)
            holder.progressBar.progress = percent
        }

        val cornerSize = context.resources.getDimensionPixelSize(R.dimen.d_6)
        holder.playlistItem.outlineProvider = RoundedViewOutlineProvider(cornerSize)
        holder.playlistItem.clipToOutline = true

        // The listener is set again on every bind, so it captures the playlist currently at this
        // position rather than one from an earlier binding.
        holder.playlistItem.setOnClickListener {
            val sessionBundles: ArrayList<SessionBundle> = ArrayList()
            // Navigation happens only inside the success callback. Bundles are collected in the
            // playlist's id order, and ids with no matching bundle are skipped and logged, so the
            // fragment can receive fewer bundles than totalSessions.
            SenseApplication.collectionsStore.sessionBundles
                .subscribe({ sessionBundlesRemote ->
                    playlist.session_bundle_ids.forEach { sessionId ->
                        val sessionBundle: SessionBundle? = sessionBundlesRemote.find { it.id == sessionId }
                        if (sessionBundle != null) {
                            sessionBundles.add(sessionBundle)
                        } else {
                            Log.e("CollectionPlaylistAdapt", "No sessionBundle found for id $sessionId")
                        }
                    }

                    // The cast below requires context to be a FragmentActivity. The transaction
                    // replaces R.id.container and joins the back stack, so Back returns to this
                    // list.
                    val playlistFragment = PlaylistFragment.newInstance(playlist, completedSessionIds, sessionBundles, color)
                    (context as FragmentActivity).supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.right_to_left_enter, R.anim.right_to_left_exit, R.anim.left_to_right_enter,
                            R.anim.left_to_right_exit)
                        .replace(R.id.container, playlistFragment, "playlistDetail")
                        .addToBackStack("")
                        .commit()
                }, { error ->
                    MLog.e("CPA", "Error retrieving SessionBundles for playlist ${playlist.id}: ${error.message}")
                })
                .dispose()
        }
    }

    /**
     * Returns the singular string only for exactly one session; every other count, including 0,
     * goes through the x_meditations format.
     */
    private fun getSessionString(numSessions: Int): String {
        return if (numSessions == 1) {
            context.getString(R.string.one_meditation)
        }
        else {
            String.format(Locale.US, context.getString(R.string.x_meditations), numSessions)
        }
    }
}
