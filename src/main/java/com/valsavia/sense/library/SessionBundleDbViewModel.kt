/*
 * Holds a LiveData of one session bundle's status string, taken from the DAO once at construction,
 * which a screen can observe for that id.
 */
package com.valsavia.sense.library

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.valsavia.sense.database.SessionBundleDao

class SessionBundleDbViewModel(dao: SessionBundleDao, sessionBundleId: String) : ViewModel() {
    var status: LiveData<String>

    init {
        status = dao.findStatusById(sessionBundleId)
    }
}
