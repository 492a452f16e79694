/*
 * Builds a card pinned to the bottom of a FrameLayout parent. With a session, it shows that
 * session and opens it through the callback when tapped. Without one, it shows a completed message
 * and marks itself completed. All the work happens once in the constructor and the session is not
 * kept, so the content stays fixed for the card's lifetime.
 */
package com.valsavia.sense.home

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.valsavia.sense.R
import com.valsavia.sense.base.SenseFragment
import com.valsavia.sense.model.SessionBundle

class RecommendationCard @JvmOverloads constructor(session: SessionBundle?, playSessionCallback: SenseFragment.PlaySessionCallback, context: Context, attributeSet: AttributeSet? = null,
                    defStyleAttr: Int = 0)
    : ConstraintLayout(context, attributeSet, defStyleAttr) {

    /**
     * True only when the card was built without a session; nothing in this class changes it after
     * construction.
     */
    var isCompleted: Boolean = false

    init {
        // Inflating with this card as root attaches the layout's children to the card and returns
        // the card itself, so view refers to this card.
        val view = LayoutInflater.from(context).inflate(R.layout.recommendation_card, this)

        // FrameLayout params mean the card expects a FrameLayout parent; it spans the width, sits
        // at the bottom, and keeps d_18 side and d_24 bottom margins.
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.BOTTOM
        val sides = context.resources.getDimensionPixelOffset(R.dimen.d_18)
        val bottom = context.resources.getDimensionPixelOffset(R.dimen.d_24)
        params.setMargins(sides, 0, sides, bottom)
        view.layoutParams = params

        // No session means today's recommendation is already done
        if (session == null) {
            findViewById<TextView>(R.id.recommendationTomorrow).visibility = View.VISIBLE
            findViewById<TextView>(R.id.recommendation).visibility = View.GONE
            findViewById<TextView>(R.id.recommendationDuration).visibility = View.GONE
            findViewById<TextView>(R.id.recommendationTitle).text = resources.getString(R.string.recommendation_completed)
            isCompleted = true
        } else {
            findViewById<TextView>(R.id.recommendationTomorrow).visibility = View.GONE
            findViewById<TextView>(R.id.recommendationTitle).text = session.title

            // With no duration text, the duration line is hidden and the paddings are set to close
            // the gap it leaves.
            if (session.getDurationDescription().isNotEmpty()) {
                findViewById<TextView>(R.id.recommendationDuration).text = session.getDurationDescription(true)
            } else {
                val titlePad = resources.getDimensionPixelOffset(R.dimen.d_15)
                findViewById<TextView>(R.id.recommendationTitle).setPadding(0, 0, 0, titlePad)
                val recommendationPad = resources.getDimensionPixelOffset(R.dimen.d_9)
                findViewById<TextView>(R.id.recommendation).setPadding(0, recommendationPad, 0, 0)
                findViewById<TextView>(R.id.recommendationDuration).visibility = View.GONE
            }
            // The listener covers the whole card and is only set when a session exists, so a
            // completed card does nothing on tap.
            view.setOnClickListener { playSessionCallback.goToSession(session) }
        }
    }
}
