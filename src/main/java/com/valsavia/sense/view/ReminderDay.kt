/*
 * Shows a day as a circle with a label that the user taps to switch between highlighted and plain.
 * The constructor reads a string id, the label and the initial highlight from XML attributes,
 * inflates reminder_day into this layout, sets the label and draws the state. Each click flips
 * isHighlighted and calls refreshView, which swaps this layout's background drawable and the label
 * color.
 */
package com.valsavia.sense.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.valsavia.sense.R

class ReminderDay @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    private var id: String
    private var display: String
    var isHighlighted = false
    private var root: View? = null

    /**
     * Named so as not to clash with View.getId and View.getDisplay, which return other types.
     */
    fun getDayId(): String {
        return id
    }

    /**
     * Overloads View.setId(Int) by parameter type; it stores the string only and leaves the view's
     * integer id unchanged.
     */
    fun setId(id: String) {
        this.id = id
    }

    fun getDayDisplay(): String {
        return display
    }

    /**
     * Stores the string only; the TextView keeps the label that was set during construction.
     */
    fun setDisplay(display: String) {
        this.display = display
    }

    fun refreshView() {
        if (isHighlighted) {
            background = resources.getDrawable(HIGHLIGHTED_BACKGROUND, null)
            root!!.findViewById<TextView>(R.id.reminderDayTextView).setTextColor(ContextCompat.getColor(context, HIGHLIGHTED_TEXT_COLOR))
        } else {
            background = resources.getDrawable(UNHIGHLIGHTED_BACKGROUND, null)
            root!!.findViewById<TextView>(R.id.reminderDayTextView).setTextColor(ContextCompat.getColor(context, UNHIGHLIGHTED_TEXT_COLOR))
        }
    }

    init {
        // Assigned before the try block so that both non-null properties hold a value on every
        // path.
        id = ""
        display = ""
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.ReminderDay, 0, 0)
        try {
            // getString returns null for a missing attribute, which then falls back to the empty
            // string.
            id = a.getString(R.styleable.ReminderDay_reminderId) ?: ""
            display = a.getString(R.styleable.ReminderDay_display) ?: ""
            isHighlighted = a.getBoolean(R.styleable.ReminderDay_highlighted, false)
        } finally {
            a.recycle()
        }
        root = LayoutInflater.from(context).inflate(R.layout.reminder_day, this)
        root!!.findViewById<TextView>(R.id.reminderDayTextView).text = display
        refreshView()
        // Example: a day shown plain becomes highlighted on a tap, with circle_yellow behind black
        // text; a second tap restores the gray border and the secondary text color.
        setOnClickListener {
            isHighlighted = !isHighlighted
            refreshView()
        }
    }

    companion object {
        private val TAG = "ReminderDay"
        private val HIGHLIGHTED_BACKGROUND = R.drawable.circle_yellow
        private val UNHIGHLIGHTED_BACKGROUND = R.drawable.circle_gray_border
        private val HIGHLIGHTED_TEXT_COLOR = R.color.black
        private val UNHIGHLIGHTED_TEXT_COLOR = R.color.textColorSecondary
    }
}
