/*
 * Shows a navigation entry whose icon and text color switch between a selected and an unselected
 * look. The constructor reads the title, both icon ids and the initial highlight from XML
 * attributes, inflates nav_item into this layout, sets the text once and applies the look. Callers
 * change isHighlighted and then call updateView, because setting the flag alone redraws nothing.
 */
package com.valsavia.sense.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.valsavia.sense.R

/**
 * Linear layout with icon and text,
 * shown either highlighted or not
 */
class NavItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    private var title: String? = null
    private var iconSelected = 0
    /**
     * Both icon ids stay 0 when their attribute is missing.
     */
    private var iconUnSelected = 0
    private lateinit var root: View
    /**
     * Only read by updateView; assigning it does not refresh the icon or the text color.
     */
    var isHighlighted = false

    fun updateView() {
        if (isHighlighted) {
            root.findViewById<AppCompatImageView>(R.id.navIcon).setImageResource(iconSelected)
            root.findViewById<TextView>(R.id.navText).setTextColor(ContextCompat.getColor(context, SELECTED_TEXT_COLOR))
        } else {
            root.findViewById<AppCompatImageView>(R.id.navIcon).setImageResource(iconUnSelected)
            root.findViewById<TextView>(R.id.navText).setTextColor(ContextCompat.getColor(context, UNSELECTED_TEXT_COLOR))
        }
    }

    init {
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.NavItem, 0, 0)
        try {
            title = a.getString(R.styleable.NavItem_title)
            iconSelected = a.getResourceId(R.styleable.NavItem_iconSelected, 0)
            iconUnSelected = a.getResourceId(R.styleable.NavItem_iconUnSelected, 0)
            isHighlighted = a.getBoolean(R.styleable.NavItem_highlighted, false)
        } finally {
            a.recycle()
        }
        // Inflating with this as parent attaches the layout's children here and returns this
        // layout, so root is the NavItem itself.
        root = LayoutInflater.from(context).inflate(R.layout.nav_item, this)
        root.findViewById<TextView>(R.id.navText).text = title
        // Runs after inflation because it looks up navIcon and navText among the inflated
        // children.
        updateView()
    }


    companion object {
        private val UNSELECTED_TEXT_COLOR = R.color.textColorSecondary
        private val SELECTED_TEXT_COLOR = R.color.textColorPrimary
    }
}
