/*
 * Builds one pager page per training plan. Each page gets course artwork and colour, title, day
 * and position text, and a check mark if the plan is completed. It then wires either the course
 * button or the training button to the PlanClickListener. Plans unlock in order: a plan with any
 * incomplete earlier plan only offers the course view. Each page's view is its own key.
 */
package com.valsavia.sense.training.plan

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter

import com.valsavia.sense.R
import com.valsavia.sense.training.CourseData

import java.util.Locale

class TrainingPlanAdapter(private val items: List<TrainingPlan>, private val clickListener: PlanClickListener) : PagerAdapter() {

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(container.context).inflate(R.layout.training_plan, container, false)

        val plan = items[position]

        // This assumes every plan has at least one session. An unknown playlist key gives null and
        // falls back to the FUNDAMENTALS image and colour. A known key whose bgImage is 0 gets the
        // FUNDAMENTALS image but keeps its own colour.
        val courseData = CourseData.fromKey(plan.sessions[0].playlistId)
        courseData?.let {
            val imageId = it.bgImage
            if (imageId != 0) {
                view.findViewById<ImageView>(R.id.trainingPlanImage)
                        .setImageResource(imageId)
            } else {
                view.findViewById<ImageView>(R.id.trainingPlanImage)
                        .setImageResource(CourseData.FUNDAMENTALS.bgImage)
            }
            val color = ContextCompat.getColor(view.context, it.color)
            view.findViewById<ImageView>(R.id.trainingPlanImage)
                    .setBackgroundColor(color)
        } ?: run {
            view.findViewById<ImageView>(R.id.trainingPlanImage)
                    .setImageResource(CourseData.FUNDAMENTALS.bgImage)
            val color = ContextCompat.getColor(view.context, CourseData.FUNDAMENTALS.color)
            view.findViewById<ImageView>(R.id.trainingPlanImage)
                    .setBackgroundColor(color)
        }


        // Tapping the image always opens the course, whatever button state is chosen below.
        view.findViewById<ImageView>(R.id.trainingPlanImage).setOnClickListener { clickListener.onViewCourseClick(plan.sessions[0].playlistId) }
        view.findViewById<TextView>(R.id.trainingPlanTitle).text = plan.title
        view.findViewById<Button>(R.id.trainingPlanButton).text = String.format(Locale.US, container.context.getString(R.string.day_n), plan.day)
        // position + 1 makes the index one-based, so the third page passes 3 along with the plan's
        // session count.
        view.findViewById<TextView>(R.id.trainingPlanDesc).text = String.format(Locale.US, container.context.getString(R.string.course_n_y_days), position + 1, plan.numSessions)

        if (plan.isCompleted) {
            view.findViewById<ImageView>(R.id.trainingPlanCheck).visibility = View.VISIBLE
        } else {
            view.findViewById<ImageView>(R.id.trainingPlanCheck).visibility = View.GONE
        }

        // The course button replaces the training button here. For example, the plan at position 2
        // gets only the course button if plan 0 is incomplete, even when plan 2 itself is active.
        if (plan.shouldShowCourse() || !previousPlansCompleted(position)) {
            view.findViewById<Button>(R.id.trainingPlanButton).visibility = View.GONE
            view.findViewById<Button>(R.id.viewCourseButton).apply {
                visibility = View.VISIBLE
                setOnClickListener { clickListener.onViewCourseClick(plan.sessions[0].playlistId) }
            }
        } else if (!plan.isActive || plan.isTrainingCompletedToday || !previousPlansCompleted(position)) {
            view.findViewById<Button>(R.id.trainingPlanButton).apply {
                isEnabled = false
            }
        } else {
            // Only an unlocked, active plan with nothing finished today gets a working training
            // button.
            view.findViewById<Button>(R.id.trainingPlanButton).setOnClickListener { clickListener.onTrainingPlanClick(plan) }
        }

        container.addView(view)
        return view
    }

    /**
     * Scans every earlier plan. Position 0 has none, so it is always unlocked.
     */
    private fun previousPlansCompleted(curTrainingPlanIndex: Int): Boolean {
        for (i in 0 until curTrainingPlanIndex) {
            if (!items[i].isCompleted) return false
        }
        return true
    }

    override fun getCount() = items.size

    override fun isViewFromObject(view: View, any: Any) = view == any

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) = container.removeView(view as View)
}
