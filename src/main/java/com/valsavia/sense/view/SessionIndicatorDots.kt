/*
 * Builds a horizontal row of dot images, one per session, followed by a "course" text label.
 * initView clears the layout each time, so calling it again replaces the row rather than appending
 * to it.
 */
package com.valsavia.sense.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.valsavia.sense.R

class SessionIndicatorDots @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    fun initView(numberSessions: Int, numberCompletedSessions: Int) {
        removeAllViews()

        // Dot i is filled when i is at most the completed count. For example, 5 sessions with 2
        // completed gives two filled and three outlined dots. Zero sessions leaves only the label.
        for (i in 1..numberSessions) {
            addView(createDot(i <= numberCompletedSessions))
        }

        addView(createCourseLabel())
    }

    private fun createDot(isCompleted: Boolean): AppCompatImageView {
        val dot = AppCompatImageView(context)

        val bgId = if (isCompleted) COMPLETED_BACKGROUND else UNCOMPLETED_BACKGROUND
        dot.background = resources.getDrawable(bgId, null)

        // Each dot is a d_9 square with top and end margins, so the dots sit apart and the label
        // starts after the last dot's end margin.
        val size = resources.getDimensionPixelOffset(R.dimen.d_9)
        val marginTop = resources.getDimensionPixelOffset(R.dimen.d_3)
        val marginEnd = resources.getDimensionPixelOffset(R.dimen.d_5)

        val param = LinearLayout.LayoutParams(size, size)
        param.setMargins(0, marginTop, marginEnd, 0)
        dot.layoutParams = param

        return dot
    }

    private fun createCourseLabel(): TextView {
        val tv = TextView(context)
        tv.text = resources.getString(R.string.course)
        tv.setTextColor(ContextCompat.getColor(context, R.color.white))
        tv.isAllCaps = true
        tv.textSize = 12f
        tv.letterSpacing = 0.07f

        val paddingStart = resources.getDimensionPixelOffset(R.dimen.d_3)
        tv.setPadding(paddingStart, 0, 0, 0)

        return tv
    }

    companion object {
        private const val TAG = "SessionIndicatorDots"

        /**
         * Completed dots use the filled circle, and the rest use the bordered one.
         */
        private const val COMPLETED_BACKGROUND = R.drawable.circle_gray
        private const val UNCOMPLETED_BACKGROUND = R.drawable.circle_gray_border
    }
}
