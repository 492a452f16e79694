/*
 * Supplies one placeholder page to a ViewPager while training plans are not yet available. It
 * inflates the same training_plan layout as the real adapter, paints the image, title and
 * description with the loading colour, and blanks and disables the button. The inflated view
 * serves as its own page key, so isViewFromObject compares by equality and destroyItem removes
 * that same view.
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

class LoadingTrainingPlanAdapter : PagerAdapter() {

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(container.context).inflate(R.layout.training_plan, container, false)

        val color = ContextCompat.getColor(view.context, R.color.trainingPlanLoading)
        view.findViewById<ImageView>(R.id.trainingPlanImage)
                .setBackgroundColor(color)
        view.findViewById<TextView>(R.id.trainingPlanTitle)
                .setBackgroundColor(color)
        view.findViewById<TextView>(R.id.trainingPlanDesc)
                .setBackgroundColor(color)
        // Clearing the text leaves only the bordered background showing, and disabling the button
        // stops any tap on the placeholder.
        view.findViewById<Button>(R.id.trainingPlanButton).text = ""
        view.findViewById<Button>(R.id.trainingPlanButton)
                .setBackgroundResource(R.drawable.bordered_button_background)
        view.findViewById<Button>(R.id.trainingPlanButton).apply {
            isEnabled = false
        }

        container.addView(view)
        return view
    }

    override fun getCount() = 1

    override fun isViewFromObject(view: View, any: Any) = view == any

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) = container.removeView(view as View)

}
