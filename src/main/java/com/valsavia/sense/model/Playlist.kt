/*
 * Holds a Firestore playlist record that can be passed between Android components as a Parcelable.
 */
package com.valsavia.sense.model

import android.os.Parcelable

import com.google.firebase.firestore.IgnoreExtraProperties

import kotlinx.android.parcel.Parcelize

/**
 * Default values give Firestore a no-argument constructor, and stored fields without a matching
 * property are ignored.
 */
@IgnoreExtraProperties
@Parcelize
data class Playlist(
        var id: String = "",
        val title: String = "",
        val description: String = "",
        val access: List<String> = ArrayList(),
        var session_bundle_ids: List<String> = ArrayList()
) : Parcelable
