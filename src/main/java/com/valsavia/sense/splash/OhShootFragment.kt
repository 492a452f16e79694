/*
 * Error screen that LaunchActivity swaps in when token polling runs out; it shows a fixed layout
 * and logs an event.
 */
package com.valsavia.sense.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.valsavia.sense.R
import com.valsavia.sense.base.SenseFragment
import com.valsavia.sense.utils.Logger

class OhShootFragment : SenseFragment() {
    override fun logTag(): String {
        return TAG
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.oh_shoot_fragment, container, false)
    }

    override fun onResume() {
        super.onResume()

        // Fires on every resume, so coming back from the background logs the event again.
        Logger.logOhShootEvent()
    }

    companion object {
        const val TAG = "oops"

        fun newInstance(): OhShootFragment {
            return OhShootFragment()
        }
    }
}
