package com.valsavia.sense.base

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.valsavia.sense.utils.MLog

/**
 * Base activity that logs lifecycle steps, tagged with the subclass's logTag().
 */
abstract class SenseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MLog.i(logTag(), "activity onCreate...")
    }

    override fun onResume() {
        super.onResume()
        MLog.i(logTag(), "activity onResume...")
    }

    override fun onPause() {
        super.onPause()
        MLog.i(logTag(), "activity onPause...")
    }

    override fun onDestroy() {
        super.onDestroy()
        MLog.i(logTag(), "activity onDestroy...")
    }

    abstract fun logTag(): String
}
