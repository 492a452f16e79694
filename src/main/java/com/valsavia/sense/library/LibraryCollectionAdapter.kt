package com.valsavia.sense.library

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.valsavia.sense.R
import com.valsavia.sense.model.Collection
import com.valsavia.sense.model.Playlist
import com.valsavia.sense.model.SessionBundle
import com.valsavia.sense.potato.BackgroundPotatoColors
import com.valsavia.sense.utils.waitForLayoutInRecyclerView
import java.util.Locale

/**
 * The library grid: one card per collection with its title and the number of meditations it
 * holds, counting the bundles of its playlists and its single bundles that are in sessions. The
 * context must be a FragmentActivity, since a tap opens the collection page in its container.
 */
class LibraryCollectionAdapter(
    val items: List<Collection>,
    val playlists: List<Playlist>,
    val sessions: List<SessionBundle>,
    val context: Context
) : RecyclerView.Adapter<CollectionViewHolder>() {
    override fun getItemCount(): Int = items.size

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CollectionViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.library_collection_item, parent, false)
        val holder = CollectionViewHolder(view)

        // Each card keeps the colours it is created with: a rounded background and its potato.
        val (color, background) = BackgroundPotatoColors.getRandom()
        holder.collectionListItem?.setBackgroundResource(background)
        holder.potato.init(ContextCompat.getColor(context, color))

        // The potato builds its shape on its first layout, so touches animate it only from then on.
        holder.potato.waitForLayoutInRecyclerView {
            holder.itemView.setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> holder.potato.handleTouchDown()
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> holder.potato.animateBack()
                }
                false
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: CollectionViewHolder, position: Int) {
        val collection = items[position]
        holder.collectionTitle?.text = collection.title
        holder.collectionDescription?.text = getSessionString(countSessions(collection))

        holder.itemView.setOnClickListener {
            val fragment = CollectionFragment.newInstance(collection)
            (context as FragmentActivity).supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.right_to_left_enter, R.anim.right_to_left_exit, R.anim.left_to_right_enter,
                    R.anim.left_to_right_exit)
                .replace(R.id.container, fragment, fragment.logTag())
                .addToBackStack("")
                .commit()
        }
    }

    private fun countSessions(collection: Collection): Int {
        val bundleIds = playlists.filter { collection.playlist_ids.contains(it.id) }
            .flatMap { it.session_bundle_ids } + collection.session_bundle_ids
        return sessions.count { bundleIds.contains(it.id) }
    }

    private fun getSessionString(numSessions: Int): String {
        return if (numSessions == 1) {
            context.getString(R.string.one_meditation)
        } else {
            String.format(Locale.US, context.getString(R.string.x_meditations), numSessions)
        }
    }
}
