/*
 * Stores a session bundle received from the server unless a stored row has the same
 * download_version. A new version gets a current timestamp and priority 5. Ids listed in
 * SessionDownloader.sessionsBundledInApp are stored as BUNDLED with that status's readiness flag,
 * so they need neither download nor unzip.
 */
package com.valsavia.sense.download

import android.os.AsyncTask

import com.valsavia.sense.database.SessionBundleDB
import com.valsavia.sense.database.SessionBundleDao
import com.valsavia.sense.database.SessionBundleStatus
import com.valsavia.sense.utils.MLog

/**
 * Wrapper for [SessionBundleDao.insert] that runs off the main thread
 */
class InsertSessionTask(val dao: SessionBundleDao, val latestSessionFromServer: SessionBundleDB) :
    AsyncTask<Void, Void, Int>() {

    override fun doInBackground(vararg params: Void): Int? {

        val sessionBundleId = latestSessionFromServer.id

        // Check if latest session version is already in DB
        val localSession = dao.findById(sessionBundleId)
        // Only an exactly equal version is skipped; any other version, higher or lower, goes on to
        // the insert.
        if (localSession != null
            && localSession.download_version == latestSessionFromServer.download_version
        ) {
            MLog.d(SessionDownloader.TAG, "$sessionBundleId: version ${localSession.download_version} is already in DB")
            return null
        }

        // Set latestSessionFromServer default values
        latestSessionFromServer.last_updated = System.currentTimeMillis()
        // Every inserted bundle starts at priority 5; IncreaseDownloadPriorityTask raises it
        // through the DAO.
        latestSessionFromServer.download_priority = 5

        // If is in bundled sessions, mark as BUNDLED
        if (SessionDownloader.sessionsBundledInApp.contains(sessionBundleId)) {
            latestSessionFromServer.status = SessionBundleStatus.BUNDLED.status
            latestSessionFromServer.set_ready(SessionBundleStatus.BUNDLED.isReady)
            MLog.d(SessionDownloader.TAG, "$sessionBundleId: is bundled w/app, no need to download or unzip")
        }

        dao.insert(latestSessionFromServer)
        MLog.d(SessionDownloader.TAG, "DB insert: $latestSessionFromServer")

        return null
    }

}
