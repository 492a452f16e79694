/*
 * Declares an activity that only passes creation to its base class and reports its own tag for
 * logging.
 */
package com.valsavia.sense.deeplink

import android.os.Bundle

import com.valsavia.sense.base.SenseActivity

class DeeplinkActivity : SenseActivity() {

    override fun logTag(): String {
        return TAG
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    companion object {
        const val TAG = "DeeplinkActivity"
        const val TOKEN = "token"
    }
}
