package com.valsavia.sense.download

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.util.Log

import com.valsavia.sense.SenseApplication
import com.valsavia.sense.database.SessionBundleStatus
import com.valsavia.sense.utils.DownloadException
import com.valsavia.sense.utils.Logger
import com.valsavia.sense.utils.MLog

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URL

/**
 * This Receiver runs when the DownloadManager finishes downloading a .zip
 * TODO: guard against this receiver mismatching downloaded zip to the wrong SessionBundle
 */
class DownloadReceiver : BroadcastReceiver() {

    /**
     * The download is matched to a bundle only by the title stored at enqueue time.
     */
    override fun onReceive(context: Context?, intent: Intent) {
        when (intent.action) {

            DownloadManager.ACTION_DOWNLOAD_COMPLETE -> {
                // An id of -1 matches no row, so moveToFirst fails and nothing is done.
                val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                MLog.d(TAG, "Download completed: $downloadId")

                val downloadManager =
                        SenseApplication.appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

                var cursor = downloadManager
                        .query(DownloadManager.Query().setFilterById(downloadId))
                val statusColumn = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                val reasonColumn = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
                val titleColumn = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)
                val localUriColumn = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                val remoteUriColumn = cursor.getColumnIndex(DownloadManager.COLUMN_URI)

                // An empty cursor leaves the bundle's status unchanged and starts no further
                // download or unzip.
                if (cursor.moveToFirst()) {
                    val sessionBundleId = cursor.getString(titleColumn)
                    val status = cursor.getInt(statusColumn)
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        val localUri = cursor.getString(localUriColumn)
                        // Success does not start the next download here; that happens after the
                        // unzip. The copy runs off the main thread, the broadcast kept open until it ends.
                        val pendingResult = goAsync()
                        AsyncTask.execute {
                            saveToInternalStorage(localUri, sessionBundleId)
                            pendingResult.finish()
                        }
                        Log.d(TAG, "successfully downloaded: $sessionBundleId")
                    } else {
                        val remoteUri = cursor.getString(remoteUriColumn)
                        val reason = cursor.getInt(reasonColumn)
                        val errorDetails = "(status: $status, reason: $reason)"
                        // Any status except SUCCESSFUL, including pending or paused, is treated as
                        // a failed download.
                        handleError(sessionBundleId, "$sessionBundleId: error downloading $remoteUri $errorDetails")
                    }
                }
                cursor.close()
            }
        }
    }

    /**
     * Moves the downloaded .zip at [downloadedFileUri] into the session bundle directory,
     * then updates the status of [sessionBundleId] to DOWNLOADED and unzips it.
     */
    private fun saveToInternalStorage(downloadedFileUri: String, sessionBundleId: String) {

        var inputStream: FileInputStream? = null
        var outputStream: FileOutputStream? = null
        try {
            val url = URL(downloadedFileUri)
            val downloadedFilePath = url.path
            inputStream = FileInputStream(downloadedFilePath)
            val toDirectory = SenseApplication.sessionBundleDir

            // The name is taken from the URI string itself, so the copy keeps the downloaded file
            // name, e.g. CMG0001.zip.
            val zipFilename = File(downloadedFileUri).name
            val toFilePath = "$toDirectory/$zipFilename"
            outputStream = FileOutputStream(toFilePath)

            MLog.d(TAG, "$sessionBundleId: moving from $downloadedFilePath to internal storage: $toFilePath")

            // Copy file
            val buffer = ByteArray(1024)
            var bytesRead: Int
            do {
                bytesRead = inputStream.read(buffer)
                if (bytesRead == -1) {
                    break
                }
                outputStream.write(buffer, 0, bytesRead)
            } while (bytesRead != -1)

            // If an exception is thrown before this point, the finally block closes both streams.
            inputStream.close()
            outputStream.flush()

            // Close everything
            outputStream.close()

            // Explicitly delete downloaded zip
            File(downloadedFilePath).delete()

            // Update status then unzip
            UpdateStatusTask(sessionBundleId, SessionBundleStatus.DOWNLOADED).execute()
            // The status update and the unzip run as separate tasks, so the unzip does not wait
            // for the status write.
            UnzipSessionTask(sessionBundleId).execute()

        } catch (e: Exception) {
            // Any exception during the move marks the bundle ERROR_DOWNLOADING and moves on to the
            // next bundle.
            handleError(sessionBundleId, "Error moving $downloadedFileUri to internal storage " + e.message)
        } finally {
            inputStream?.close()
            outputStream?.close()
        }
    }

    /**
     * Marks the bundle as failed, logs the error and moves on, so the download queue continues
     * after a failure.
     */
    private fun handleError(id: String, errorMsg: String) {
        UpdateStatusTask(id, SessionBundleStatus.ERROR_DOWNLOADING).execute()
        Logger.logException(DownloadException(errorMsg))

        // Try downloading next session
        DownloadNextSessionTask(SenseApplication.appDatabase.sessionBundleDao()).execute()
    }


    companion object {
        const val TAG = "DownloadReceiver"
    }
}
