/*
 * Hides the host's navigation while the fragment is started and shows it again once it stops.
 */
package com.valsavia.sense.base

import android.content.Context

abstract class SenseFullScreenFragment : SenseFragment() {
    private lateinit var navigationCallback: NavigationCallback

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host does not implement NavigationCallback.
        navigationCallback = context as NavigationCallback
    }

    override fun onStart() {
        super.onStart()
        navigationCallback.hideNav()
    }

    override fun onStop() {
        super.onStop()
        navigationCallback.showNav()
    }
}
