/*
 * Holds the DAO's LiveData list of all session bundles, taken once at construction, for a fragment
 * to observe.
 */
package com.valsavia.sense.debug

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.valsavia.sense.database.SessionBundleDB
import com.valsavia.sense.database.SessionBundleDao

class SessionViewModel(dao: SessionBundleDao) : ViewModel() {
    var sessions: LiveData<List<SessionBundleDB>> = dao.getAllAsLiveData()
}
