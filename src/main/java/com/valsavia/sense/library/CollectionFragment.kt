/*
 * Shows one collection's detail page: title, description, a tinted background, playlists with
 * completion marks and a two-column grid of single sessions. The collection comes from the
 * fragment arguments and is read in onCreate, which also parses its color and builds the view
 * model before onCreateView uses both. Four LiveData streams feed fields here, and each observer
 * rebuilds its adapter from the latest values of every field it needs, so the streams may emit in
 * any order.
 */
package com.valsavia.sense.library

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valsavia.sense.NavIcon
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.base.SenseFragment
import com.valsavia.sense.model.Collection
import com.valsavia.sense.model.Playlist
import com.valsavia.sense.model.SessionBundle
import com.segment.analytics.Properties

class CollectionFragment : SenseFragment() {

    companion object {
        const val PAGE = "collection_page"
        private const val COLLECTION_KEY = "collection"

        /**
         * onCreate reads the collection with non-null assertions, so a fragment created without
         * these arguments throws there.
         */
        fun newInstance(collection: Collection): CollectionFragment {
            val bundle = Bundle()
            bundle.putParcelable(COLLECTION_KEY, collection)

            val fragment = CollectionFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var collection: Collection

    private lateinit var viewModel: CollectionViewModel
    private var playlists: ArrayList<Playlist> = arrayListOf()
    private var collectionColor = Color.TRANSPARENT
    private var completedSessionIds = arrayListOf<String>()
    private var sessionBundles: List<SessionBundle> = listOf()
    private var isFreeUser: Boolean? = null

    private lateinit var paywallListener: ShowPaywallListener
    private lateinit var navigationCallback: NavigationCallback

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement both NavigationCallback and ShowPaywallListener, or these casts
        // throw on attach.
        navigationCallback = context as NavigationCallback
        paywallListener = context as ShowPaywallListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        collection = arguments!!.getParcelable(COLLECTION_KEY)!!
        viewModel = CollectionViewModel(collection)
        val color = collection.color
        // Strings of length zero or one are skipped. A longer string that parseColor rejects, such
        // as "blue-ish", is logged. In both cases the color stays TRANSPARENT, while "#FF8800" is
        // parsed.
        if (color.length > 1) {
            try {
                collectionColor = Color.parseColor(color)
            } catch (e: Exception) {
                Log.e(PAGE, "error parsing collection color $color: $e")
            }
        }

        observe()
    }

    private fun observe() {
        // Observers from an earlier call are removed first, so each emission is handled once.
        listOf(viewModel.playlists, viewModel.completedSessionsIds, viewModel.sessionBundles, viewModel.isFreeUser).forEach { it.removeObservers(this) }
        // Observers are tied to the fragment's lifecycle, so values arrive only once it is
        // started, after onCreateView has made the view that requireView reads.
        viewModel.playlists.observe(this, Observer {
            playlists = it as ArrayList<Playlist>

            // An empty list hides the playlist group. Otherwise the adapter is built with whatever
            // completed ids have arrived so far, possibly none.
            if (playlists.isEmpty()) {
                requireView().findViewById<Group>(R.id.collectionPlaylistGroup).visibility = View.GONE
            } else {
                requireView().findViewById<RecyclerView>(R.id.playlistList)?.layoutManager = LinearLayoutManager(context)
                requireView().findViewById<RecyclerView>(R.id.playlistList)?.adapter =
                        CollectionPlaylistAdapter(playlists, completedSessionIds, requireContext(), activity, collectionColor)
            }
        })

        // The ids are copied and, if playlists exist, the adapter is rebuilt, so marks reflect
        // whichever stream emits last; with no playlists yet the ids are only kept.
        viewModel.completedSessionsIds.observe(this, Observer {
            completedSessionIds = ArrayList(it)
            if (playlists.isNotEmpty()) {
                requireView().findViewById<Group>(R.id.collectionPlaylistGroup).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.playlistList)?.adapter =
                        CollectionPlaylistAdapter(playlists, completedSessionIds, requireContext(), activity, collectionColor)
                requireView().findViewById<RecyclerView>(R.id.playlistList)?.adapter?.notifyDataSetChanged()
            }
        })

        viewModel.sessionBundles.observe(this, Observer {
            // Hides only the singles header and leaves sessionBundles unchanged, so a grid built
            // earlier stays.
            if (it.isNullOrEmpty()) {
                requireView().findViewById<TextView>(R.id.collectionDetailSingles).visibility = View.GONE
            } else {
                sessionBundles = it
                setAdapter()
            }
        })

        // A null value is stored too, which holds off the grid until a non-null value arrives.
        viewModel.isFreeUser.observe(this, Observer {
            isFreeUser = it
            setAdapter()
        })
    }

    // The session list needs both the bundles and the user's free status
    private fun setAdapter() {
        // The grid is built only once isFreeUser is non-null and a bundle is stored; later
        // emissions of either rebuild it.
        val freeUser = isFreeUser ?: return
        if (sessionBundles.isNotEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.sessionList)?.layoutManager = GridLayoutManager(context, 2)
            requireView().findViewById<RecyclerView>(R.id.sessionList).adapter =
                    CollectionSessionAdapter(sessionBundles, requireContext(), collection, collectionColor, freeUser, paywallListener)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.collection, container, false)

        view.findViewById<TextView>(R.id.collectionDetailHeader).text = collection.title
        view.findViewById<TextView>(R.id.collectionDetailDesc).text = collection.description

        val blobOpacity = resources.getInteger(R.integer.libraryBlobAlpha)
        // The resource is a percentage, so 40 gives an alpha of 0.4.
        view.findViewById<AppCompatImageView>(R.id.collectionBackground).alpha = blobOpacity / 100f

        // Tinting is skipped when no color was parsed, and also when the parsed color equals
        // TRANSPARENT, such as "#00000000".
        if (collectionColor != Color.TRANSPARENT) {
            try {
                view.findViewById<AppCompatImageView>(R.id.collectionBackground).setColorFilter(collectionColor)
            } catch (e: Exception) {
                Log.e(PAGE, "error tinting background image: $e")
            }
        }

        return view
    }

    override fun onResume() {
        super.onResume()

        // Observers are registered again on each resume as well as in onCreate; observe() first
        // removes the earlier ones, so the new view gets the current values once.
        observe()
        navigationCallback.refreshNavIcons(NavIcon.LIBRARY)
    }

    override fun sendPageViewEvent() {
        SenseApplication.events.trackPageView(PAGE, Properties().putValue("collection", collection.id))
    }

    override fun logTag() = PAGE
}
