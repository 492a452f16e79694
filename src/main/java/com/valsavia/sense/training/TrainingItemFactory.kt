/*
 * Turns Firestore document snapshots into TrainingItem objects. It reads each field by its stored
 * name and casts it to the type the constructor expects. Items keep the order of the input
 * snapshots.
 */
package com.valsavia.sense.training

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot

object TrainingItemFactory {
    private const val AVAILABLE_DATE = "availability_date"
    private const val COMPLETION_DATE = "completion_date"
    private const val PROGRESS = "current_session_progress"
    private const val PLAYLIST_ID = "playlist_id"
    private const val PLAYLIST_INDEX = "playlist_index"
    private const val SESSION_BUNDLE_ID = "session_bundle_id"
    private const val TOTAL_SESSIONS_COUNT = "total_sessions_count"

    fun getTrainingItems(docs: List<DocumentSnapshot>): List<TrainingItem> {
        val trainingItems = mutableListOf<TrainingItem>()

        // If there are no lessons left, there will be 1 item that has playlist_id and
        // sessionBundleId set to "no_training_items" and no others.
        if (docs.isEmpty()) {
            trainingItems.add(TrainingItem.createNoTrainingItem())
        } else {
            for (document in docs) {
                // Each cast throws if its field is missing or has another type. The exception is
                // completion_date, which may be null. Whole numbers must arrive as Long, which is
                // what Firestore returns for integer fields.
                trainingItems.add(
                    TrainingItem(
                        document[AVAILABLE_DATE] as Timestamp,
                        document[COMPLETION_DATE] as Timestamp?,
                        document[PROGRESS] as Long,
                        document[PLAYLIST_ID] as String,
                        document[PLAYLIST_INDEX] as Long,
                        document[SESSION_BUNDLE_ID] as String,
                        document[TOTAL_SESSIONS_COUNT] as Long))
            }
        }

        // A non-empty input gives one item per snapshot. An empty input gives exactly the one
        // placeholder.
        return trainingItems
    }
}
