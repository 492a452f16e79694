/*
 * Holds a collection record from Firestore, which ignores unknown document fields, and gives it a
 * hand-written Parcelable form. Because every constructor parameter has a default, a no-argument
 * constructor exists for Firestore mapping. writeToParcel and CREATOR must read and write the
 * fields in the same order. Each list is written as a count followed by its strings.
 */
package com.valsavia.sense.model

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class Collection(var id: String = "",
                      val title: String = "",
                      val description: String = "",
                      val color: String = "",
                      val order: Int = 0,
                      var playlist_ids: ArrayList<String> = arrayListOf(),
                      var session_bundle_ids: ArrayList<String> = arrayListOf()) : Parcelable {

  override fun describeContents(): Int {
    return 0
  }

  /**
   * The write order here must match createFromParcel exactly; reordering one side misaligns every
   * later read.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(id)
    dest.writeString(title)
    dest.writeString(description)
    dest.writeString(color)
    dest.writeInt(order)
    // The size prefix tells the reader how many strings to take, e.g. ["a","b"] is written as 2,
    // "a", "b".
    dest.writeInt(playlist_ids.size)
    playlist_ids.forEach { dest.writeString(it) }
    dest.writeInt(session_bundle_ids.size)
    session_bundle_ids.forEach { dest.writeString(it) }
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<Collection> = object : Parcelable.Creator<Collection> {
      override fun createFromParcel(source: Parcel): Collection = with(source) {
        val id = readString()
        val title = readString()
        val description = readString()
        val color = readString()
        val order = readInt()
        var size = readInt()
        val playlistIds = ArrayList<String>(size)
        // The loop counts down from the stored size, so a size of 0 yields an empty list.
        while (size != 0) {
          playlistIds.add(readString())
          size--
        }
        size = readInt()
        val sessionBundleIds = ArrayList<String>(size)
        while (size != 0) {
          sessionBundleIds.add(readString())
          size--
        }
        Collection(id, title, description, color, order, playlistIds, sessionBundleIds)
      }

      // newArray supports Parcelable arrays and returns null-filled slots.
      override fun newArray(size: Int): Array<Collection?> {
        return arrayOfNulls(size)
      }
    }
  }
}
