/*
 * Callbacks the plan adapter fires for course taps and training-plan taps.
 */
package com.valsavia.sense.training.plan

interface PlanClickListener {
    fun onViewCourseClick(courseId: String)
    fun onTrainingPlanClick(plan: TrainingPlan)
}
