/*
 * Deletes every stored session bundle by starting one DeleteSessionTask per bundle returned by the
 * DAO.
 */
package com.valsavia.sense.download

import android.os.AsyncTask

import com.valsavia.sense.database.SessionBundleDao

class DeleteAllSessionsTask(val dao: SessionBundleDao) : AsyncTask<Void, Void, Int>() {

    override fun doInBackground(vararg params: Void): Int? {

        for (sessionBundle in dao.all) {
            // Each bundle is removed by its own queued task rather than inline, so files and
            // records may remain after this method returns.
            DeleteSessionTask(dao, sessionBundle).execute()
        }

        return null
    }

}
