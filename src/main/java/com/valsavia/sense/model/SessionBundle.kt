/*
 * Describes a bundle of sessions loaded from Firestore that can be parceled, whose session map
 * keys are minute lengths that getDurationDescription shows as a range label.
 */
package com.valsavia.sense.model

import android.os.Parcelable
import com.google.firebase.firestore.IgnoreExtraProperties
import com.valsavia.sense.download.SessionDownloader
import kotlinx.android.parcel.Parcelize

@Parcelize
@IgnoreExtraProperties
data class SessionBundle(
    var id: String = "",
    val title: String = "",
    val description: String = "",
    var isSelected: Boolean = false,
    var isFree: Boolean = false,
    var access: MutableList<String> = mutableListOf(),
    var sessions: HashMap<Int, String> = HashMap()
) : Parcelable {

    fun getDurationDescription(expanded: Boolean = false): String {
        val mins = ArrayList(sessions.keys)

        // Keys 5, 10 and 20 give "5-20 mins", or "5 - 20 mins" when expanded, and no keys give an
        // empty string.
        when (mins.size) {
            0 -> return ""
            1 -> return "${mins[0]} mins"
        }

        val smallest = mins.min()
        val largest = mins.max()

        val sb = StringBuilder()
        if(expanded)
            sb.append("$smallest - $largest")
        else
            sb.append("$smallest-$largest")
        sb.append(" mins")
        return sb.toString()
    }

    /**
     * Computed on every read from the downloader's list of in-app ids, so it is never parceled.
     */
    val isBundled: Boolean get() {
        return SessionDownloader.sessionsBundledInApp.contains(id)
    }
}
