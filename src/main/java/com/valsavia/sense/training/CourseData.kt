/*
 * Lists the training courses. Each entry ties a string key to a background colour, a course image
 * and a completion image. fromKey maps a stored key string back to its entry.
 */
package com.valsavia.sense.training

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.valsavia.sense.R

enum class CourseData(
        val key: String,
        @ColorRes val color: Int,
        @DrawableRes val bgImage: Int,
        @DrawableRes val completeImage: Int
        ) {
    FUNDAMENTALS("MindfulnessFundamentals", R.color.yellow_F4EFE4, R.drawable.course_fundamentals, R.drawable.course_complete_1),
    /**
     * Several entries share a colour or drawables, so only key and the enum name tell entries
     * apart.
     */
    CULTIVATING_MINDFULNESS("CultivatingMindfulness", R.color.yellow_F4EFE4, R.drawable.course_deepening_calm, R.drawable.course_complete_4),
    CULTIVATING_CALM("CultivatingCalmMilestone", R.color.purple_DFE5EE, R.drawable.course_cultivating_calm, R.drawable.course_complete_2),
    CULTIVATING_FOCUS("CultivatingFocus", R.color.red_F1DED6, R.drawable.course_cultivating_focus, R.drawable.course_complete_4),
    FINDING_BALANCE("FindingBalance", R.color.green_D6F1EA, R.drawable.course_finding_balance, R.drawable.course_complete_3),
    DEEPENING_MINDFULNESS("DeepeningMindfulness", R.color.green_D6F1EA, R.drawable.course_deepening_mindfulness, R.drawable.course_complete_4),
    DEEPENING_FOCUS("DeepeningFocus", R.color.green_D6F1EA, R.drawable.course_deepening_focus, R.drawable.course_complete_4),
    DEEPENING_CALM("DeepeningCalm", R.color.blue_E1F1F9, R.drawable.course_deepening_calm, R.drawable.course_complete_4);

    companion object {
        /**
         * Scans the entries in declaration order and returns the first whose key matches exactly,
         * with case counting. An unknown key returns null instead of throwing as valueOf would.
         */
        fun fromKey(key: String): CourseData? {
            for (courseData in values()) {
                if (courseData.key == key) {
                    return courseData
                }
            }
            return null
        }
    }
}
