package com.valsavia.sense.utils

import java.util.Calendar
import java.util.Date

/**
 * Age under which sign-up is refused (COPPA).
 */
private const val MINIMUM_AGE = 13

/**
 * True while the birth date is less than MINIMUM_AGE years ago; the user comes of age on the
 * birthday itself.
 */
fun Date.isUnderage(): Boolean {
    val latestAllowedBirthDate = Calendar.getInstance().apply { add(Calendar.YEAR, -MINIMUM_AGE) }
    return after(latestAllowedBirthDate.time)
}

fun Date.isToday(): Boolean = isDaysFromToday(0)

fun Date.isTomorrow(): Boolean = isDaysFromToday(1)

/**
 * Compares calendar days in the default time zone.
 */
private fun Date.isDaysFromToday(days: Int): Boolean {
    val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days) }
    val date = Calendar.getInstance().apply { time = this@isDaysFromToday }
    return date.get(Calendar.YEAR) == day.get(Calendar.YEAR) &&
            date.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)
}
