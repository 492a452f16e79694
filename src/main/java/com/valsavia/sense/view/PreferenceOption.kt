/*
 * Shows a selectable option row with an icon, a title and a blob image that marks the highlight.
 * The constructor reads the option id, icon, title, blob drawable and initial highlight from XML
 * attributes, inflates preference_option into this layout, fills its children and applies the
 * state. updateState redraws the blob from isHighlighted, and updateState(true) flips the flag
 * first. With nightModeEnabled the blob stays visible and is only tinted; otherwise it is hidden
 * when not highlighted.
 */
package com.valsavia.sense.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.valsavia.sense.R

/**
 * Linear layout with an icon, a title and a blob
 * that marks the option as highlighted
 */
class PreferenceOption @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    var isHighlighted = false
    private var preferenceId = 0
    private var description: String? = null
    private var icon = 0
    private var title: String? = null
    private var blob = 0

    /**
     * Returns the integer from the preferenceId attribute, or 0 if it is absent; nothing in this
     * class changes it after construction.
     */
    fun getPreferenceId(): Int {
        return preferenceId
    }

    /**
     * Example: with the option not highlighted and nightModeEnabled false, updateState(true) sets
     * the flag to true and shows the blob; a second updateState(true) hides it again.
     */
    fun updateState(toggleHighlight: Boolean = false) {
        if (toggleHighlight) {
            isHighlighted = !isHighlighted
        }

        if (resources.getBoolean(R.bool.nightModeEnabled)) {
            findViewById<AppCompatImageView>(R.id.preferenceBlob).visibility = View.VISIBLE
            if (isHighlighted) {
                findViewById<AppCompatImageView>(R.id.preferenceBlob).clearColorFilter()
            } else {
                val color = ContextCompat.getColor(context, R.color.textColorDisabled)
                findViewById<AppCompatImageView>(R.id.preferenceBlob).setColorFilter(color)
            }
        } else {
            // INVISIBLE rather than GONE keeps the blob's space, so the row does not shift when it
            // is toggled.
            findViewById<AppCompatImageView>(R.id.preferenceBlob).visibility = if (isHighlighted) View.VISIBLE else View.INVISIBLE
        }
    }

    init {
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.PreferenceOption, 0, 0)
        try {
            preferenceId = a.getInt(R.styleable.PreferenceOption_preferenceId, 0)
            description = a.getString(R.styleable.PreferenceOption_description)
            icon = a.getResourceId(R.styleable.PreferenceOption_optionIcon, 0)
            title = a.getString(R.styleable.PreferenceOption_title)
            blob = a.getResourceId(R.styleable.PreferenceOption_underlay, 0)
            isHighlighted = a.getBoolean(R.styleable.PreferenceOption_highlighted, false)
        } finally {
            a.recycle()
        }

        LayoutInflater.from(context).inflate(R.layout.preference_option, this).let { root ->
            root.findViewById<AppCompatImageView>(R.id.preferenceIcon).setImageResource(icon)
            root.findViewById<AppCompatImageView>(R.id.preferenceBlob).setImageResource(blob)
            root.findViewById<TextView>(R.id.preferenceText).text = title
            val displayMetrics = resources.displayMetrics
            val width = (displayMetrics.widthPixels)
            // widthPixels is in raw pixels, so this comparison does not take screen density into
            // account.
            val isSmallScreen = (width < 600)
            if (isSmallScreen) {
                // The pixel size of d_9 is applied as pixels.
                root.findViewById<TextView>(R.id.preferenceText).setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimensionPixelSize(R.dimen.d_9).toFloat())
            }

            // Applies the highlight from XML without toggling it; this must follow inflation
            // because it finds preferenceBlob among the children.
            updateState()
        }
    }
}
