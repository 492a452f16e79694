/*
 * Removes one session bundle on a background thread: its downloaded zip, then its extracted
 * folder, then its database record. All paths are built from the bundle id under the session
 * bundle directory.
 */
package com.valsavia.sense.download

import android.os.AsyncTask

import com.valsavia.sense.SenseApplication
import com.valsavia.sense.database.SessionBundleDB
import com.valsavia.sense.database.SessionBundleDao
import com.valsavia.sense.utils.MLog

import java.io.File

/**
 * Also deletes DB record of session
 */
class DeleteSessionTask(val dao: SessionBundleDao, val sessionBundle: SessionBundleDB) :
    AsyncTask<Void, Void, Int>() {

    override fun doInBackground(vararg params: Void): Int? {

        val sessionBundleId = sessionBundle.id

        // Delete zip
        val zipFile = File("${SenseApplication.sessionBundleDir}/$sessionBundleId.zip")
        MLog.d(TAG, "deleting $zipFile")
        // The boolean result is ignored, so a missing zip does not stop the folder and record from
        // being removed.
        zipFile.delete()

        // Recursively delete folder
        val sessionBundleDirectory = File("${SenseApplication.sessionBundleDir}/$sessionBundleId/")
        MLog.d(TAG, "deleting $sessionBundleDirectory")
        // Removes the folder and everything inside it.
        sessionBundleDirectory.deleteRecursively()

        // Delete DB record
        dao.clear(sessionBundle.id)

        return null
    }

    companion object {
        private const val TAG = "DeleteSessionTask"
    }
}
