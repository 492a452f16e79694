package com.valsavia.sense.utils

import android.os.Build
import android.widget.TimePicker

/**
 * Hour of day, 0-23. The hour and minute properties replaced currentHour and currentMinute in API
 * 23.
 */
@Suppress("DEPRECATION")
fun TimePicker.getHourValue(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) hour else currentHour

/**
 * Minute, 0-59, read through whichever property the running API level offers.
 */
@Suppress("DEPRECATION")
fun TimePicker.getMinuteValue(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) minute else currentMinute

/**
 * Hour (0-23) and minute are set through the properties the running API level offers.
 */
@Suppress("DEPRECATION")
fun TimePicker.setTime(hour: Int, minute: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        this.hour = hour
        this.minute = minute
    } else {
        currentHour = hour
        currentMinute = minute
    }
}
