/*
 * Turns flat training items and playlists into one TrainingPlan per playlist id. It returns null
 * if either list is null.
 */
package com.valsavia.sense.training.plan

import com.valsavia.sense.model.Playlist
import com.valsavia.sense.training.TrainingItem

object TrainingPlanFactory {
    fun getTrainingPlans(items: List<TrainingItem>?, playlists: List<Playlist>?): List<TrainingPlan>? {
        return if (playlists != null && items != null) {
            // Sorting first keeps each group's sessions in availableDate order. mutableMapOf keeps
            // insertion order, so plans come out ordered by their earliest session.
            val sortedTrainings = items.sortedBy { it.availableDate }
            val result = mutableListOf<TrainingPlan>()
            val map = mutableMapOf<String, MutableList<TrainingItem>>()
            sortedTrainings.forEach {
                map.getOrPut(it.playlistId) { mutableListOf() }.add(it)
            }

            map.entries.forEach { mapItem ->
                val completedCount = mapItem.value.count { it.completionDate != null }
                // The day is the completed count plus one, so 2 of 5 done gives day 3. A playlist
                // id with no match leaves the title and description empty.
                result.add(TrainingPlan(mapItem.value, completedCount + 1, playlists.firstOrNull { it.id == mapItem.key }?.title
                        ?: "", playlists.firstOrNull { it.id == mapItem.key }?.description ?: ""))
            }
            result
        } else {
            null
        }
    }
}
