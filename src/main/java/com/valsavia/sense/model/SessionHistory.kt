/*
 * A Firestore record of one session run: its bundle id, title, time, and whether it completed.
 */
package com.valsavia.sense.model

import com.google.firebase.firestore.IgnoreExtraProperties
import java.util.Date

@IgnoreExtraProperties
data class SessionHistory (
  val session_bundle_id: String = "",
  var session_title: String? = "",
  val timestamp: Date? = null,
  val completed: Boolean = false
)
