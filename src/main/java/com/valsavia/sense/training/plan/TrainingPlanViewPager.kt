/*
 * A ViewPager that returns false for touch and intercept events while it shows item 0 and has no
 * child views, so gestures are not consumed before any page exists. Once a page is added, both
 * methods fall back to normal ViewPager handling.
 */
package com.valsavia.sense.training.plan

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class TrainingPlanViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

    // Swiping is ignored while the pager has no pages yet
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (currentItem == 0 && childCount == 0) {
            false
        } else super.onTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (currentItem == 0 && childCount == 0) {
            false
        } else super.onInterceptTouchEvent(ev)
    }
}
