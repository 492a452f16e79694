/*
 * Shows one or more session lengths as "x min" text, either as one fixed label or as a vertical
 * scroll list that snaps to a row. init picks the layout by list size, stores the values and
 * callback, and fills the views. Afterwards, each finger lift on the list rounds the scroll offset
 * to a whole row, scrolls there and reports that row's value to the callback. durationValues,
 * scrollView and sessionDurationHeight are shared between setup and touch handling, so init must
 * run before any touch.
 */
package com.valsavia.sense.view

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.valsavia.sense.R

import java.util.Locale

class SessionDurationSelectorNew @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    lateinit var durationValues: ArrayList<Int>
    lateinit var root: View
    lateinit var scrollView: ScrollView
    /**
     * Pixel height of one row; the scroll offset divided by it gives the selected index into
     * durationValues.
     */
    var sessionDurationHeight = 0

    lateinit var fragment: SessionDurationClickCallback

    interface SessionDurationClickCallback {
        fun sessionDurationClicked(duration: Int)
    }

    fun init(durations: ArrayList<Int>, callback: SessionDurationClickCallback){
        // Clearing first lets init run again without stacking a second inflated layout under this
        // view.
        removeAllViews()
        val layout = if (durations.size == 1) R.layout.session_duration else R.layout.session_duration_selector
        root = LayoutInflater.from(context).inflate(layout, this)
        durationValues = durations
        fragment = callback
        if (durations.size == 1) {
            displaySingleDuration()
        } else {
            displayDurationSelector()
        }
    }

    private fun displaySingleDuration() {
        val tv = root.findViewById<TextView>(R.id.sessionDuration)
        tv.text = getDurationString(durationValues[0])
    }

    private fun displayDurationSelector() {
        scrollView = root.findViewById<ScrollView>(R.id.sessionSelectorScroll)
        val tv1 = root.findViewById<TextView>(R.id.sessionSelector1)
        tv1.text = getDurationString(durationValues[0])

        val tv2 = root.findViewById<TextView>(R.id.sessionSelector2)
        tv2.text = getDurationString(durationValues[1])

        // Only three text rows exist, so values past index 2 are never shown; with two values the
        // third row is removed from layout.
        if (durationValues.size == 2) {
            val tv3 = root.findViewById<TextView>(R.id.sessionSelector3)
            tv3.visibility = View.GONE
        } else {
            val tv3 = root.findViewById<TextView>(R.id.sessionSelector3)
            tv3.text = getDurationString(durationValues[2])
        }

        sessionDurationHeight = resources.getDimensionPixelSize(R.dimen.session_duration_height)
        // The list starts one row down, at the second value.
        scrollTo(sessionDurationHeight)

        scrollView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent?): Boolean {
                // Consuming ACTION_UP keeps the ScrollView from handling the lift itself, while
                // other events return false so dragging still scrolls.
                if (event?.action == MotionEvent.ACTION_UP) {
                    snapToDuration()
                    return true
                } else {
                    return false
                }
            }
        })
    }

    private fun getDurationString(duration: Int): String {
        return String.format(Locale.US, resources.getString(R.string.x_min), duration)
    }

    /**
     * Sets the scroll to the nearest session duration
     */
    private fun snapToDuration() {
        // For example, scrollY 130 with 100 px rows gives 1.3, which rounds to row 1, while 150
        // gives 1.5, which rounds to row 2.
        val setPosition = Math.round(scrollView.scrollY.toDouble() / sessionDurationHeight).toInt()
        scrollTo(sessionDurationHeight * setPosition)
        fragment.sessionDurationClicked(durationValues[setPosition])
    }

    private fun scrollTo(yOffset: Int) {
        // Posts the smooth scroll to run 50 ms later on the current thread's looper instead of
        // scrolling at once.
        Handler().postDelayed({ scrollView.smoothScrollTo(0, yOffset) }, 50)
    }
}
