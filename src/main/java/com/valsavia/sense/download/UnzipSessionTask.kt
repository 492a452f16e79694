package com.valsavia.sense.download

import android.os.AsyncTask
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.database.SessionBundleStatus
import com.valsavia.sense.utils.Logger
import com.valsavia.sense.utils.MLog
import com.valsavia.sense.utils.UnZipException
import java.io.File
import java.net.URL

/**
 *  Unzips a downloaded session bundle, records the outcome in the database
 *  and then starts the next session download.
 */
internal class UnzipSessionTask(val sessionBundleId: String) : AsyncTask<Void, Void, Int?>() {
    /**
     * Runs on a background thread; the Int result is always null and only signals completion to
     * onPostExecute.
     */
    override fun doInBackground(vararg params: Void?): Int? {
        // The bundle has been downloaded; it now needs to be unzipped
        val sessionBundleDao = SenseApplication.getAppDatabase().sessionBundleDao()
        val sessionBundle = sessionBundleDao.findById(sessionBundleId)
        if (sessionBundle == null) {
            // This is a serious error, so report it.
            Logger.logException(UnZipException("$sessionBundleId: cannot find in DB"))
            // Returning here still triggers onPostExecute, so the next download starts even when
            // this bundle is missing.
            return null
        }

        val url = URL(sessionBundle.url)
        // Only the last path segment of the URL is used, so the zip is looked up by file name
        // inside the session bundle directory.
        val sessionFilename = File(url.path).name
        val result = UnzipHelper.unZipFile(SenseApplication.getSessionBundleDir(), sessionFilename)

        // Any non-positive result is treated as failure and marks the bundle ERROR_UNZIPPING
        // without changing _ready.
        if (result > 0) {
            sessionBundle.status = SessionBundleStatus.UNZIPPED.status
            sessionBundle._ready = SessionBundleStatus.UNZIPPED.isReady
            MLog.d("SessionDownloader", "${sessionBundle.id}: is now unzipped and ready")
        } else {
            sessionBundle.status = SessionBundleStatus.ERROR_UNZIPPING.status
            Logger.logException(UnZipException("${sessionBundle.id}: Error unzipping ${sessionBundle.url}"))
        }
        // The timestamp is refreshed on both success and failure before the single update.
        sessionBundle.last_updated = System.currentTimeMillis()
        sessionBundleDao.update(sessionBundle)

        return null
    }

    override fun onPostExecute(result: Int?) {
        // Runs on the main thread after every outcome, so one bundle failing does not stall the
        // download chain.
        DownloadNextSessionTask(SenseApplication.getAppDatabase().sessionBundleDao()).execute()
    }
}
