/*
 * Raises the download priority of one bundle when it is stored and not yet ready, then runs the
 * next download step.
 */
package com.valsavia.sense.download

import android.os.AsyncTask

import com.valsavia.sense.SenseApplication
import com.valsavia.sense.utils.MLog

class IncreaseDownloadPriorityTask(val sessionBundleId: String) : AsyncTask<Void, Void, Int>() {

    override fun doInBackground(vararg params: Void): Int? {

        val dao = SenseApplication.appDatabase.sessionBundleDao()
        val sessionBundle = dao.findById(sessionBundleId)

        // A null readiness also counts as not ready here.
        if (sessionBundle != null && sessionBundle.is_ready() != true) {
            // If present in DB and not yet downloaded/unzipped, increase priority
            dao.increaseSessionDownloadPriority(sessionBundleId)
            MLog.d(SessionDownloader.TAG, "$sessionBundleId: increased download priority")
        }

        // Execute next download
        DownloadNextSessionTask(dao).execute()

        return null
    }

}
