/*
 * Shows a fixed icon layout, reached from the debug screen's first SVG link, with no state or
 * listeners. The layout is inflated unattached and returned for the host to add.
 */
package com.valsavia.sense.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.valsavia.sense.R
import com.valsavia.sense.base.SenseFullScreenFragment

class DebugLibraryIconsFragment : SenseFullScreenFragment() {
    override fun logTag(): String {
        return PAGE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.debug_library_icons, container, false)
    }

    companion object {
        /**
         * Same value as the images page's tag, so the log tag alone does not tell the two pages
         * apart.
         */
        private val PAGE = "debugLibrary"
        fun newInstance(): DebugLibraryIconsFragment {
            return DebugLibraryIconsFragment()
        }
    }
}
