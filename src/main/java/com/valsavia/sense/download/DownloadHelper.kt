/*
 * Hands one session bundle to the system DownloadManager, or marks it as failed when its URL is
 * unusable. A bad URL sets ERROR_DOWNLOADING with a fresh timestamp and starts
 * DownloadNextSessionTask, so the queue keeps moving. A good URL enqueues a hidden download titled
 * with the session id, and DownloadReceiver later reads that title back as the bundle id.
 */
package com.valsavia.sense.download

import android.app.DownloadManager
import android.content.Context
import android.net.Uri

import com.valsavia.sense.SenseApplication
import com.valsavia.sense.database.SessionBundleDB
import com.valsavia.sense.database.SessionBundleStatus
import com.valsavia.sense.utils.DownloadException
import com.valsavia.sense.utils.Logger

import java.io.File
import java.net.MalformedURLException
import java.net.URL

object DownloadHelper {

    fun download(sessionBundle: SessionBundleDB) {

        val sessionId = sessionBundle.id
        val urlString = sessionBundle.url
        if (!isValidURL(urlString)) {
            Logger.logException(DownloadException("$sessionId: Not downloading, invalid URL: $urlString"))
            val dao = SenseApplication.appDatabase.sessionBundleDao()
            sessionBundle.status = SessionBundleStatus.ERROR_DOWNLOADING.status
            sessionBundle.last_updated = System.currentTimeMillis()
            dao.update(sessionBundle)

            // Try downloading next session
            DownloadNextSessionTask(dao).execute()

            return
        }
        val filename = File(URL(urlString).path).name // e.g., CMG0001.zip

        val request = DownloadManager.Request(Uri.parse(urlString))
            .setTitle(sessionId)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
            .setDestinationInExternalFilesDir(SenseApplication.appContext, "sessionBundles", filename)

        val downloadManager = SenseApplication.appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadManager.enqueue(request)
    }

    /**
     * Valid means non-empty and accepted by java.net.URL, which checks the syntax and the
     * protocol, not whether the host can be reached.
     */
    private fun isValidURL(urlString: String?): Boolean {
        if (urlString.isNullOrEmpty()) {
            return false
        }
        return try {
            URL(urlString)
            true
        } catch (e: MalformedURLException) {
            false
        }
    }
}
