/*
 * Shows the library as a two-column grid of collections. The fragment keeps the latest
 * collections, playlists and session bundles from its LibraryViewModel. It builds a new adapter
 * for the RecyclerView only once all three have arrived, and again after every later update. The
 * host context must implement NavigationCallback, which onResume asks to refresh its icons for the
 * library.
 */
package com.valsavia.sense.library

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valsavia.sense.NavIcon
import com.valsavia.sense.R
import com.valsavia.sense.base.SenseFragment
import com.valsavia.sense.model.Collection
import com.valsavia.sense.model.Playlist
import com.valsavia.sense.model.SessionBundle

class LibraryFragment : SenseFragment() {
    private lateinit var viewModel: LibraryViewModel
    private lateinit var navigationCallback: NavigationCallback
    private var collections: List<Collection>? = null
    private var playlists: List<Playlist>? = null
    private var sessions: List<SessionBundle>? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host does not implement NavigationCallback.
        navigationCallback = context as NavigationCallback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the same view model and its subscriptions survive
        // configuration changes.
        viewModel = ViewModelProviders.of(this).get(LibraryViewModel::class.java)
        observe()
    }

    /**
     * The fragment is the lifecycle owner, so updates arrive only while it is at least started.
     */
    private fun observe() {
        viewModel.collections.observe(this, Observer {
            collections = it
            updateAdapter()
        })
        viewModel.playlists.observe(this, Observer {
            playlists = it
            updateAdapter()
        })
        viewModel.sessions.observe(this, Observer {
            sessions = it
            updateAdapter()
        })
    }

    /**
     * Each update replaces the whole adapter rather than changing the old one; view and context
     * must already exist when a value arrives.
     */
    private fun updateAdapter() {
        if (collections != null && playlists != null && sessions != null) {
            view!!.findViewById<RecyclerView>(R.id.collectionList).adapter =
                    LibraryCollectionAdapter(collections!!, playlists!!, sessions!!, context!!)
        }
    }

    override fun logTag() = PAGE

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.library, container, false)
        view.findViewById<RecyclerView>(R.id.collectionList).layoutManager =
                GridLayoutManager(context, 2)
        return view
    }

    override fun onResume() {
        super.onResume()
        observe()
        navigationCallback.refreshNavIcons(NavIcon.LIBRARY)
    }

    companion object {
        /**
         * Also used as the log tag through logTag.
         */
        const val PAGE = "discovery_library"

        fun newInstance() = LibraryFragment()
    }
}
