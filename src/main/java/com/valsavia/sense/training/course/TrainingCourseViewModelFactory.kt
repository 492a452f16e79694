/*
 * Creates a TrainingCourseViewModel for one plan id, leaving every other constructor parameter at
 * its default.
 */
package com.valsavia.sense.training.course

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class TrainingCourseViewModelFactory(private val planId: String) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return TrainingCourseViewModel(planId) as T
    }
}
