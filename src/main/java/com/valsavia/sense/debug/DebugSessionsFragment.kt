/*
 * Shows all stored session bundles in a vertical debug list. The view model hands over the DAO's
 * LiveData list, and each list it emits builds a new adapter whose rows offer play and delete
 * actions.
 */
package com.valsavia.sense.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.base.SenseFullScreenFragment
import com.valsavia.sense.database.SessionBundleDB

class DebugSessionsFragment() : SenseFullScreenFragment() {
    companion object {
        private const val PAGE = "debug_sessions"
        fun newInstance(): DebugSessionsFragment = DebugSessionsFragment()
    }

    /**
     * Reports this screen's page name, debug_sessions, as its log tag.
     */
    override fun logTag(): String {
        return PAGE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.debug_sessions, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.debugSessionsRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)

        val dao = SenseApplication.appDatabase.sessionBundleDao()
        // This is built directly, not through a ViewModelProvider, so each created view gets its
        // own instance and its own query.
        val viewModel = SessionViewModel(dao)

        // Observing with the view as owner ends with this view, so a recreated view has the only
        // observer. Each emission swaps in a fresh adapter over the new list.
        viewModel.sessions.observe(viewLifecycleOwner, Observer<List<SessionBundleDB>> { list ->
            recyclerView.adapter = DebugSessionAdapter(list, requireContext())
            recyclerView.adapter?.notifyDataSetChanged()
        })
        return view
    }
}
