/*
 * Runs off the main thread to look up one session bundle by id, copy the status and ready flag
 * from the given SessionBundleStatus onto it, stamp the time and save it. A missing bundle is only
 * logged and nothing is written.
 */
package com.valsavia.sense.download

import android.os.AsyncTask
import android.util.Log
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.database.SessionBundleStatus
import com.valsavia.sense.utils.MLog

internal class UpdateStatusTask(val sessionBundleId: String, private val bundleStatus: SessionBundleStatus) : AsyncTask<Void, Void, Int?>() {
    override fun doInBackground(vararg params: Void?): Int? {
        val sessionBundleDao = SenseApplication.getAppDatabase().sessionBundleDao()
        val sessionBundle = sessionBundleDao.findById(sessionBundleId)
        if (sessionBundle == null) {
            MLog.e("SessionDownloader", "Session Bundle $sessionBundleId not found")
            return null
        }
        sessionBundle.status = bundleStatus.status
        sessionBundle._ready = bundleStatus.isReady
        // The time is stamped in wall-clock milliseconds on every update, whatever the new status
        // is.
        sessionBundle.last_updated = System.currentTimeMillis()
        sessionBundleDao.update(sessionBundle)

        Log.d("SessionDownloader", "$sessionBundleId: status updated to: ${bundleStatus.status}")
        return null
    }
}
