/*
 * Holds one training session entry built from a Firestore document, with flags derived once at
 * construction. A placeholder made by createNoTrainingItem marks that no items are left.
 */
package com.valsavia.sense.training

import com.google.firebase.Timestamp

import java.util.Date

data class TrainingItem(
    val availableDate: Timestamp,
    val completionDate: Timestamp?,
    val currSessionProgress: Long,
    val playlistId: String,
    val playlistIndex: Long,
    val sessionBundleId: String,
    val totalSessionsCount: Long
) {
    /**
     * Computed once when the item is built, so an item created before its available date stays
     * unavailable until it is rebuilt.
     */
    val isAvailable = Date() > availableDate.toDate()
    val isCompleted = completionDate != null
    val firebaseId = "$playlistId-$sessionBundleId"

    fun noTrainingItemsAvailable(): Boolean {
        return playlistId == NO_TRAINING_ITEMS
    }

    companion object {
        private const val NO_TRAINING_ITEMS = "no_training_items"

        fun createNoTrainingItem(): TrainingItem {
            return TrainingItem(
                Timestamp.now(), null, -1L, NO_TRAINING_ITEMS,
                0L, NO_TRAINING_ITEMS, 0L)
        }
    }
}
