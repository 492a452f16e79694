/*
 * Shows one playlist's title, description and tinted background, then lists its session bundles in
 * a RecyclerView. newInstance packs the arguments and onCreate unpacks them. Each onResume
 * subscribes to the user store's history and subscription streams. Every emission updates the
 * shared completed ids or free-user flag and rebuilds the adapter, and onPause disposes both
 * subscriptions. The list stays empty until the subscription stream has emitted once, because the
 * adapter needs the free-user flag.
 */
package com.valsavia.sense.library

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.base.SenseFragment
import com.valsavia.sense.base.SenseFullScreenFragment
import com.valsavia.sense.model.Playlist
import com.valsavia.sense.model.SessionBundle
import com.valsavia.sense.model.SubscriptionState
import com.valsavia.sense.utils.MLog
import com.segment.analytics.Properties

import io.reactivex.disposables.CompositeDisposable

class PlaylistFragment : SenseFullScreenFragment() {
    private lateinit var root: View
    private lateinit var playlist: Playlist
    private lateinit var completedSessionIds: List<String>
    private lateinit var sessionBundleList: List<SessionBundle>
    private lateinit var paywallListener: SenseFragment.ShowPaywallListener
    private var color = 0
    private var disposable: CompositeDisposable? = null
    /**
     * Null until the subscription stream first emits; setAdapter reads null as "not known yet" and
     * builds nothing.
     */
    private var isFreeUser: Boolean? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The hosting activity must implement ShowPaywallListener, or this cast throws
        // ClassCastException when the fragment attaches.
        paywallListener = context as SenseFragment.ShowPaywallListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All four arguments are expected from newInstance; a missing key fails here through the
        // not-null assertions.
        playlist = arguments!!.getParcelable(PLAYLIST_KEY)!!
        // Starting value only; the history stream subscribed in onResume replaces it.
        completedSessionIds = arguments!!.getStringArray(COMPLETED_SESSION_IDS_KEY)!!.toList()
        // Unchecked cast: each element is assumed to be a SessionBundle, as newInstance stores
        // them.
        sessionBundleList = arguments!!.getParcelableArray(SESSIONS_KEY)!!.toList() as List<SessionBundle>
        color = arguments!!.getInt(COLOR_KEY)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.playlist, container, false)
        root.findViewById<TextView>(R.id.playlistHeader).text = playlist.title
        root.findViewById<TextView>(R.id.playlistDescription).text = playlist.description
        val alpha = resources.getInteger(R.integer.libraryBlobAlpha)
        // The integer resource is read as a percentage, so a value of 40 gives an alpha of 0.4.
        root.findViewById<AppCompatImageView>(R.id.playlistBackground).alpha = alpha.toFloat() / 100
        // Zero means no tint was passed, and the image keeps its own colours; any other value is
        // applied as a colour filter.
        if (color != 0) {
            try {
                root.findViewById<AppCompatImageView>(R.id.playlistBackground).setColorFilter(color)
            } catch (e: Exception) {
                Log.e("collection_page", "error tinting background image: " + e)
            }
        }
        return root
    }

    override fun onResume() {
        super.onResume()
        val sessionBundleIds = playlist.session_bundle_ids
        // With no bundle ids the method returns before subscribing, so no adapter is ever set and
        // disposable stays null.
        if (sessionBundleIds == null || sessionBundleIds.isEmpty()) {
            MLog.e(logTag(), "Playlist ${playlist.id} contains no session bundles")
            return
        }
        // A new composite is made on each resume because onPause disposes the previous one and
        // clears the field.
        disposable = CompositeDisposable()
        disposable!!.add(SenseApplication.userStore.historyObservable.subscribe {
            // One id per history entry, with duplicates removed: three plays of bundle "a" and one
            // of "b" give ["a", "b"].
            completedSessionIds = it.map { it.session_bundle_id }.distinct()
            setAdapter()
        })
        disposable!!.add(SenseApplication.userStore.subscriptionObservable.subscribe {
            // Every state other than SUBSCRIBER counts as a free user.
            isFreeUser = (it != SubscriptionState.SUBSCRIBER)
            setAdapter()
        })
    }

    /**
     * Called from both subscriptions. It replaces the layout manager and the whole adapter with
     * the latest completed ids and free-user flag, rather than updating rows in place.
     */
    private fun setAdapter() {
        if (isFreeUser == null) {
            return
        }
        root.findViewById<RecyclerView>(R.id.playlistRecyclerView).layoutManager = LinearLayoutManager(context)
        root.findViewById<RecyclerView>(R.id.playlistRecyclerView).adapter =
                PlaylistSessionAdapter(sessionBundleList, completedSessionIds, requireContext(), color, isFreeUser!!, paywallListener)
    }

    override fun onPause() {
        super.onPause()
        // Null-checked because onResume skips creating the composite when the playlist has no
        // bundle ids.
        disposable?.dispose()
        disposable = null
    }

    override fun sendPageViewEvent() {
        // Tracks the page view under PAGE, tagged with the playlist id.
        SenseApplication.events.trackPageView(logTag(), Properties().putValue("playlist", playlist.id))
    }

    override fun logTag(): String {
        return PAGE
    }

    companion object {
        const val PAGE = "course_details"
        private const val PLAYLIST_KEY = "playlist"
        private const val COMPLETED_SESSION_IDS_KEY = "completed_session_ids"
        private const val SESSIONS_KEY = "sessions"
        private const val COLOR_KEY = "color"

        /**
         * Stores the arguments under the private keys that onCreate reads back. The lists are
         * turned into arrays because Bundle stores arrays.
         */
        fun newInstance(playlist: Playlist, completedSessionIds: List<String>, sessionBundleList: List<SessionBundle>, color: Int): PlaylistFragment {
            val bundle = Bundle()
            bundle.putParcelable(PLAYLIST_KEY, playlist)
            bundle.putStringArray(COMPLETED_SESSION_IDS_KEY, completedSessionIds.toTypedArray())
            bundle.putParcelableArray(SESSIONS_KEY, sessionBundleList.toTypedArray())
            bundle.putInt(COLOR_KEY, color)
            val fragment = PlaylistFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
