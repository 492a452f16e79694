/*
 * Turns a Firestore session_bundles query result into database rows and starts the download
 * pipeline. On success, each document becomes a SessionBundleDB keyed by its document id and is
 * inserted through InsertSessionTask. A single DownloadNextSessionTask then follows. On failure
 * the error is only logged, and no download begins.
 */
package com.valsavia.sense.download

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.QuerySnapshot
import com.valsavia.sense.database.SessionBundleDB
import com.valsavia.sense.database.SessionBundleDao
import com.valsavia.sense.utils.FirestoreException
import com.valsavia.sense.utils.Logger

class SessionDownloader(
    val sessionBundlesQuerySnapshot: Task<QuerySnapshot>,
    val dao: SessionBundleDao
) {

    /**
     * Inserts every session bundle from the query into the DB, then starts the next download
     */
    fun getSessionBundles() {
        sessionBundlesQuerySnapshot.addOnSuccessListener { documentSnapshots ->

            for (ds in documentSnapshots) {
                val latestSessionFromServer = ds.toObject(SessionBundleDB::class.java)
                val sessionBundleId = ds.id
                // The document id becomes the bundle id and replaces whatever toObject set.
                latestSessionFromServer.id = sessionBundleId

                InsertSessionTask(
                    dao,
                    latestSessionFromServer
                ).execute()
            }
            // Queued after the inserts; with AsyncTask's default serial executor it runs once they
            // have finished.
            DownloadNextSessionTask(
                dao
            ).execute()
        }
            .addOnFailureListener { e ->
                Logger.logException(FirestoreException("Error getting session_bundles: $e"))
            }

    }

    companion object {
        const val TAG = "SessionDownloader"

        /**
         * Ids whose content ships with the app; InsertSessionTask stores them as BUNDLED.
         */
        val sessionsBundledInApp = hashSetOf(
            "OnboardingCourse1_s1",
            "OnboardingCourse1_s2",
            "OnboardingCourse1_s3"
        )
    }
}
