/*
 * Groups one playlist's sessions with a day number, title and description, and derives from those
 * sessions the states the plan adapter uses to pick each page's buttons.
 */
package com.valsavia.sense.training.plan

import com.valsavia.sense.training.TrainingItem
import com.valsavia.sense.utils.isToday
import com.valsavia.sense.utils.isTomorrow

data class TrainingPlan(
        val sessions: List<TrainingItem>,
        val day: Int,
        val title: String,
        val description: String
) {
    val numSessions = sessions.size
    /**
     * The first unfinished session in list order. The factory sorts sessions by availableDate, so
     * this is the earliest one. It is null when every session is done or the list is empty.
     */
    val nextTrainingItem get() = sessions.firstOrNull { !it.isCompleted }

    val isActive: Boolean
        get() = sessions.any { it.isAvailable } || sessions.any { it.isCompleted }

    val isCompleted get() = sessions.all { it.isCompleted }

    val isTrainingCompletedToday: Boolean get() {
        sessions.forEach {
            if (it.isCompleted && it.completionDate?.toDate()?.isToday() == true) return true
        }
        return false
    }

    /**
     * Returns -1 when no session was completed today.
     */
    val trainingCompletedDay get() = sessions.indexOfFirst { it.isCompleted && it.completionDate?.toDate()?.isToday() == true }

    /**
     * Function that assesses if course is going to start tomorrow.
     */
    fun startsTomorrow(): Boolean {
        val nextItem = nextTrainingItem
        return nextItem != null && nextItem.currSessionProgress == 0L && nextItem.availableDate.toDate().isTomorrow()
    }

    /**
     * Function that assesses if user will be taken to a course page instead of regular training page
     */
    fun shouldShowCourse(): Boolean {
        // The order of the checks matters. A completed plan always shows the course. A plan whose
        // next session starts tomorrow never does, even when it is inactive. Otherwise only
        // inactive plans show the course.
        return when {
            isCompleted -> true
            startsTomorrow() -> false
            else -> !isActive
        }
    }
}
