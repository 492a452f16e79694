package com.valsavia.sense.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView

import com.valsavia.sense.R

/**
 * Linear layout with dots horizontally
 * where one is highlighted
 */
class IndicatorDots @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Gap in pixels left to the right of every dot except the last.
     */
    private val d_16 = resources.getDimensionPixelOffset(R.dimen.d_16)
    private val dot_height_width = resources.getDimensionPixelOffset(R.dimen.d_9)
    private var numDots = 0

    /**
     * Dots are numbered from 1, so activeDotIndex is one-based; an index outside 1..numberDots
     * leaves every dot inactive, and zero dots leaves the layout empty.
     */
    fun initView(numberDots: Int, activeDotIndex: Int) {
        removeAllViews()
        numDots = numberDots
        (1..numberDots).map { index ->
            addView(createDot(index == activeDotIndex, index == numberDots))
        }
    }

    /**
     * Assumes the children are still the dots added by initView, in order; dot index maps to child
     * index - 1.
     */
    fun updateActiveDot(activeDotIndex: Int) {
        (1..numDots).map { index ->
            val newBackground = if (index == activeDotIndex) {
                ACTIVE_DOT
            } else {
                INACTIVE_DOT
            }

            // Throws if the layout has fewer than numDots children, for example when initView was
            // never called.
            getChildAt(index - 1).setBackgroundResource(newBackground)
        }
    }

    /**
     * Creates a new AppCompatImageView with background set that only has
     * a right margin, except for the last dot
     * @param isActive - has the active background resource
     * @param isLastDot - gets no right margin
     */
    private fun createDot(isActive: Boolean, isLastDot: Boolean): AppCompatImageView {
        val view = AppCompatImageView(context)
        // Determine the appropriate background
        val bgResource = if (isActive) ACTIVE_DOT else INACTIVE_DOT
        // Set the background
        view.background = resources.getDrawable(bgResource, null)
        // Set layout params
        val params = LinearLayout.LayoutParams(
                dot_height_width,
                dot_height_width)
        // Don't set right margin for the last dot
        params.setMargins(0, 0, if (isLastDot) 0 else d_16, 0)
        // Dots are square, with the same pixel size for width and height.
        view.layoutParams = params
        return view
    }

    companion object {
        private val ACTIVE_DOT = R.drawable.circle_black
        private val INACTIVE_DOT = R.drawable.circle_gray

    }
}
