/*
 * Maps each theme choice to an AppCompat night-mode value and a label string resource, and
 * converts between that value, a list index and the shown label.
 */
package com.valsavia.sense.fragment

import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication

enum class DarkTheme(
    val theme: Int,
    val displayStringId: Int
) {
    LIGHT(AppCompatDelegate.MODE_NIGHT_NO, R.string.light),
    Dark(AppCompatDelegate.MODE_NIGHT_YES, R.string.dark),
    SYSTEM(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, R.string.system_default),
    ;

    companion object {
        val strings get() = options.map { SenseApplication.appContext.resources.getString(it) }
        /**
         * Below Android Q (API 29) only light and dark are offered, so the list has two labels;
         * from Q on it also has the system-default label.
         */
        private val options: Array<Int>
            get() = arrayOf(LIGHT.displayStringId, Dark.displayStringId)
                .takeIf { Build.VERSION.SDK_INT < Build.VERSION_CODES.Q }
                ?: arrayOf(LIGHT.displayStringId, Dark.displayStringId, SYSTEM.displayStringId)

        /**
         * Returns the enum ordinal of the matching mode, or 0 (LIGHT) when none matches; SYSTEM
         * gives 2, which only fits the three-entry list.
         */
        fun getIndex(theme: Int) = values().find { it.theme == theme }?.ordinal ?: 0

        /**
         * Compares the label with each entry's resolved string and returns that entry's night-mode
         * value, or null when no label matches.
         */
        fun getThemeFromString(displayString: String): Int? {
            SenseApplication.appContext.resources
                .run { values().find { getString(it.displayStringId) == displayString } }
                ?.let { return it.theme }
            return null
        }
    }
}
