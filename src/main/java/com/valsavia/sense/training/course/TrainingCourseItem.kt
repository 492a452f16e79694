/*
 * Holds one session row's title, state flags and bundle id.
 */
package com.valsavia.sense.training.course

data class TrainingCourseItem(val title: String, val completed: Boolean, val active: Boolean, val bundleId: String)
