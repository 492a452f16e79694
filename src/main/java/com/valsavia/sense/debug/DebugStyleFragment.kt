/*
 * A full-screen debug page that only inflates a fixed layout, binds no data, and reports its page
 * name as its log tag.
 */
package com.valsavia.sense.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.valsavia.sense.R
import com.valsavia.sense.base.SenseFullScreenFragment

class DebugStyleFragment() : SenseFullScreenFragment() {
    companion object {
        private const val PAGE = "debugStyle"
        fun newInstance(): DebugStyleFragment = DebugStyleFragment()
    }

    override fun logTag(): String {
        return PAGE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.debug_view_styles, container, false)
    }
}
