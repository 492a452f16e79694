/*
 * Extracts a session zip in place, next to the archive, streaming each entry through a 1024-byte
 * buffer. Entries whose canonical path leaves the target directory are skipped. Missing parent
 * directories are created. The count of written files is logged and returned, and any I/O error
 * resets it to 0 and is reported through Logger.
 */
package com.valsavia.sense.download

import com.valsavia.sense.utils.Logger
import com.valsavia.sense.utils.MLog
import com.valsavia.sense.utils.UnZipException

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object UnzipHelper {

    private const val TAG = "UnzipHelper"
    private const val BYTE_ARRAY_SIZE = 1024

    /**
     * Extracts into the zip's own directory and returns the number of files written. Directories
     * are not counted, and an I/O error returns 0, as the bundle is then incomplete.
     */
    fun unZipFile(zipDirectory: File, zipFilename: String): Int {
        val toPath = zipDirectory.path

        var extractedFiles: Int = 0
        var zin: ZipInputStream? = null
        try {
            val fin = FileInputStream(toPath + "/" + zipFilename)
            zin = ZipInputStream(BufferedInputStream(fin))
            var ze: ZipEntry?
            val buffer = ByteArray(BYTE_ARRAY_SIZE)

            while (true) {
                ze = zin.nextEntry
                if (ze == null) break // no more zip entries

                val entryPath = toPath + "/" + ze.name
                val entryFile = File(entryPath)

                // Skip entries that would be written outside the target directory
                if (!entryFile.canonicalPath.startsWith(File(toPath).canonicalPath + File.separator)) {
                    continue
                }

                if (!entryFile.exists()) {
                    // For a path that does not exist yet, isDirectory is false, so its parent
                    // directories are what gets created here.
                    if (!entryFile.isDirectory) {
                        entryFile.parentFile.mkdirs()
                    } else {
                        entryFile.mkdirs()
                    }
                }

                if (ze.isDirectory) {
                    // Already created when making entryFile
                } else {
                    // The file is counted before it is written; if the copy fails, the catch
                    // resets the total to 0.
                    extractedFiles++
                    FileOutputStream(entryPath).use { fout ->
                        var bytesRead: Int
                        do {
                            // On ZipInputStream, read returns -1 at the end of the current entry,
                            // not the end of the archive.
                            bytesRead = zin.read(buffer)
                            if (bytesRead == -1) {
                                break
                            }
                            fout.write(buffer, 0, bytesRead)
                        } while (bytesRead != -1)
                    }
                    zin.closeEntry()
                }
            }
        } catch (e: IOException) {
            // A partial extraction counts as failure, and files already written stay on disk.
            extractedFiles = 0
            Logger.logException(UnZipException("Error unzipping $zipFilename: $e"))
            e.printStackTrace()
        } finally {
            // Closing zin also closes the buffered and file streams it wraps.
            zin?.close()
        }
        MLog.d(TAG, "$extractedFiles files extracted from $zipFilename")
        return extractedFiles
    }
}
