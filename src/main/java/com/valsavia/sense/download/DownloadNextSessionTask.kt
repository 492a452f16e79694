/*
 * Advances the download pipeline by one step: pending downloads come first, and the next unzip
 * starts only when none remain. The chosen bundle is marked START_DOWNLOADING with a timestamp
 * before DownloadHelper enqueues it. Failure paths in DownloadHelper and DownloadReceiver start
 * this task again, so it acts as a loop.
 */
package com.valsavia.sense.download

import android.os.AsyncTask

import com.valsavia.sense.database.SessionBundleDao
import com.valsavia.sense.database.SessionBundleStatus
import com.valsavia.sense.utils.MLog

/**
 * This is an abstraction to prioritize downloads then unzips
 */
class DownloadNextSessionTask(val dao: SessionBundleDao) : AsyncTask<Void, Void, Int>() {

    override fun doInBackground(vararg params: Void): Int? {

        val sessionToDownload = dao.findNextSessionToDownload()
        if (sessionToDownload == null) {
            // Download finished
            MLog.d(SessionDownloader.TAG, "No more sessions to download")
            // Reached only when nothing waits for download; if nothing waits for unzip either, the
            // pipeline stops here.
            val sessionToUnzip = dao.findNextSessionToUnzip()
            if (sessionToUnzip == null) {
                MLog.d(SessionDownloader.TAG, "No more sessions to unzip")
            } else {
                // Download done, unzip
                UnzipSessionTask(sessionToUnzip.id).execute()
            }
        } else {
            MLog.d(SessionDownloader.TAG, "${sessionToDownload.id}: starting download....")
            // Update status to START_DOWNLOADING
            sessionToDownload.status = SessionBundleStatus.START_DOWNLOADING.status
            sessionToDownload.last_updated = System.currentTimeMillis()
            dao.update(sessionToDownload)

            // Execute download
            DownloadHelper.download(sessionToDownload)
        }

        return null
    }

}
