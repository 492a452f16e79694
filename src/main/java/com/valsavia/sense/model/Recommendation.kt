/*
 * Holds one Firestore recommendation record that links a session and a session bundle by id and
 * can be passed as a Parcelable. Every field has a default, so server_updated_at falls back to the
 * time of construction.
 */
package com.valsavia.sense.model

import android.os.Parcelable

import com.google.firebase.firestore.IgnoreExtraProperties

import kotlinx.android.parcel.Parcelize

import java.util.Date

@IgnoreExtraProperties
@Parcelize
data class Recommendation(
        var id: String = "",
        val level: Long = 0,
        val order: Long = 0,
        val recommendation_batch_id: String = "",
        val recommendation_origin: String = "",
        val server_updated_at: Date = Date(),
        val session_bundle_id: String = "",
        val session_id: String = ""
) : Parcelable
