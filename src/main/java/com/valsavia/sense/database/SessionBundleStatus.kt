package com.valsavia.sense.database

/**
 * Download states of a session bundle row. status is the value stored in the status column;
 * isReady tells whether the bundle can be played from then on.
 */
enum class SessionBundleStatus(val status: String, val isReady: Boolean) {
    NOT_DOWNLOADED("not_downloaded", false),
    START_DOWNLOADING("start_downloading", false),
    DOWNLOADED("downloaded", false),
    UNZIPPED("unzipped", true),
    BUNDLED("bundled", true),
    ERROR_DOWNLOADING("error_downloading", false),
    ERROR_UNZIPPING("error_unzipping", false)
}
