package com.valsavia.sense.view

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Outline of the whole view with rounded corners; with clipToOutline the view is clipped to it.
 */
class RoundedViewOutlineProvider(private val radiusPx: Int) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        // Uses the view's size at the moment of the call, so the outline only follows a resize
        // when it is asked for again.
        outline.setRoundRect(0, 0, view.width, view.height, radiusPx.toFloat())
    }
}
