/*
 * Stores app-wide settings and identifiers in one private SharedPreferences file, opened once in
 * init, and exposes each key as a typed property or a pair of getter and setter methods. Every
 * write uses edit() followed by apply(), so the new value is in memory at once and reaches disk
 * later. Two identifiers, the client id and the unauthed uuid, are created on their first read and
 * then reused. When a key is absent, reads return fixed defaults: 0 for times and counts, false
 * for most flags, NO_INT_SELECTED for the reminder time, and an OS-dependent default for the
 * theme.
 */
package com.valsavia.sense.store

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.UUID

/**
 * Simple Shared Prefs wrapper
 */
class SharedPrefs(context: Context) {

    /**
     * Every member reads and writes through this file. It is assigned only in the init block at
     * the end of the class, which runs during construction, so it is ready before any member can
     * be called.
     */
    var sharedPrefs: SharedPreferences

    /**
     * VisitStore calls this on each visit action and reads the time back through
     * timeOfLatestEventSent to decide whether a visit has gone stale.
     */
    fun recordTimeOfEventSend() {
        sharedPrefs.edit().putLong(TIMESTAMP_LAST_EVENT_SENT, System.currentTimeMillis()).apply()
    }

    /**
     * Returns 0 until a time has been recorded, so a caller that subtracts it from the current
     * time sees a gap as large as the whole epoch time.
     */
    val timeOfLatestEventSent: Long
        get() = sharedPrefs.getLong(TIMESTAMP_LAST_EVENT_SENT, 0)

    val clientId: String
        get() {
            // On the first read the id is generated as a random UUID and saved together with its
            // creation time. Later reads return the stored string.
            var clientIdValue = sharedPrefs.getString(CLIENT_ID, null)

            if (clientIdValue == null) {
                clientIdValue = UUID.randomUUID().toString()
                sharedPrefs.edit().putString(CLIENT_ID, clientIdValue).apply()
                // This is written in a separate edit after the id. clientTimestamp returns 0 until
                // clientId has been read once.
                sharedPrefs.edit().putLong(TIMESTAMP_CLIENT_ID_CREATED, System.currentTimeMillis()).apply()
            }

            return clientIdValue
        }

    val clientTimestamp: Long
        get() = sharedPrefs.getLong(TIMESTAMP_CLIENT_ID_CREATED, 0)

    /**
     * Returns an empty set when no days have been saved. Android requires that callers do not
     * modify a set returned by getStringSet.
     */
    val reminderDays: Set<String?>?
        get() = sharedPrefs.getStringSet(REMINDER_DAYS, HashSet())

    /**
     * Replaces the whole stored set rather than merging with days saved earlier.
     */
    fun setReminderDays(days: HashSet<String>) {
        sharedPrefs.edit().putStringSet(REMINDER_DAYS, days).apply()
    }

    /**
     * Returns NO_INT_SELECTED (-1) when no hour has been chosen, which lets callers tell "unset"
     * apart from hour 0. reminderMinute follows the same rule.
     */
    var reminderHour: Int
        get() = sharedPrefs.getInt(REMINDER_HOUR, NO_INT_SELECTED)
        set(hour) = sharedPrefs.edit().putInt(REMINDER_HOUR, hour).apply()

    var reminderMinute: Int
        get() = sharedPrefs.getInt(REMINDER_MINUTE, NO_INT_SELECTED)
        set(minute) = sharedPrefs.edit().putInt(REMINDER_MINUTE, minute).apply()

    fun clearReminderData() {
        // Removes all three keys in one edit. Afterwards reminderDays reads as an empty set, and
        // hour and minute read -1.
        sharedPrefs.edit().remove(REMINDER_DAYS).remove(REMINDER_HOUR).remove(REMINDER_MINUTE).apply()
    }

    /**
     * A missing key reads as "", and the ?: also turns a null result into "", so the property
     * never returns null. userToken works the same way.
     */
    var firebaseToken: String
        get() = sharedPrefs.getString(FIREBASE_TOKEN, "")?:""
        set(token) = sharedPrefs.edit().putString(FIREBASE_TOKEN, token).apply()

    var userToken: String
        get() = sharedPrefs.getString(USER_TOKEN, "")?:""
        set(token) = sharedPrefs.edit().putString(USER_TOKEN, token).apply()

    fun manualSignOut() {
        // Only ever writes true, and no member here sets it back to false, so didManualSignOut
        // keeps returning true from then on.
        sharedPrefs.edit().putBoolean(MANUAL_SIGN_OUT, true).apply()
    }

    fun didManualSignOut(): Boolean {
        return sharedPrefs.getBoolean(MANUAL_SIGN_OUT, false)
    }

    val unauthedUuid: String
        get() {
            // The "empty" marker stands for "absent", both as the default and when the result is
            // null. When the marker is seen, a random UUID replaces it and is saved, so only the
            // first read generates an id.
            var uuid = sharedPrefs.getString(UNAUTH_UUID_KEY, EMPTY_UUID) ?: EMPTY_UUID

            if (EMPTY_UUID == uuid) {
                uuid = UUID.randomUUID().toString()
                sharedPrefs.edit().putString(UNAUTH_UUID_KEY, uuid).apply()
            }

            return uuid
        }

    /**
     * Returns "" rather than null when nothing has been saved. The value is whatever string
     * setLastMindfulDay stored, with no check on its format.
     */
    val lastMindfulDayYmd: String?
        get() = sharedPrefs.getString(MINDFUL_DAYS_YMD, "")

    fun setLastMindfulDay(ymdDate: String) {
        sharedPrefs.edit().putString(MINDFUL_DAYS_YMD, ymdDate).apply()
    }

    fun clearLastMindfulDay() {
        sharedPrefs.edit().remove(MINDFUL_DAYS_YMD).apply()
    }

    fun setNumCompletedSessions(numSessions: Int) {
        // Overwrites the count instead of adding to it, so the caller must pass the new total.
        // Reads return 0 while the key is unset.
        sharedPrefs.edit().putInt(NUM_COMPLETED_SESSIONS, numSessions).apply()
    }

    fun getNumCompletedSessions(): Int {
        return sharedPrefs.getInt(NUM_COMPLETED_SESSIONS, 0)
    }

    fun setRateUsCtaClicked() {
        // Despite the TIMESTAMP_ prefix, this key holds a boolean true, not a time.
        sharedPrefs.edit().putBoolean(TIMESTAMP_RATE_US_CTA_CLICKED, true).apply()
    }

    fun hasRateUsCtaBeenClicked(): Boolean {
        return sharedPrefs.getBoolean(TIMESTAMP_RATE_US_CTA_CLICKED, false)
    }

    /**
     * Clears flag that indicates rate-us cta has been clicked
     */
    fun clearRateUsCtaClicked() {
        sharedPrefs.edit().remove(TIMESTAMP_RATE_US_CTA_CLICKED).apply()
    }

    fun hasOnboardingBeenAttemptedToday(): Boolean {
        // True only when the saved string equals today's formatted date. The flag therefore lapses
        // by itself once the device date changes, and an unset key ("") never matches.
        return getTodayYmd() == sharedPrefs.getString(ONBOARDING_YMD, "")
    }

    fun setOnboardingAttempted() {
        sharedPrefs.edit().putString(ONBOARDING_YMD, getTodayYmd()).apply()
    }

    private fun getTodayYmd(): String {
        // Locale.US keeps the yyyy-MM-dd digits the same on every device locale. Date() is
        // formatted in the device's default time zone, so "today" follows local midnight.
        val ymdFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return ymdFormatter.format(Date())
    }

    var darkTheme: Int
        get() {
            // On API 29 and above the default follows the system dark setting. Below that the
            // default is light mode. A stored value always takes priority.
            val defaultVal = if (Build.VERSION.SDK_INT >= 29)
                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            else
                AppCompatDelegate.MODE_NIGHT_NO
            return sharedPrefs.getInt(DARK_THEME, defaultVal)
        }
        set(theme) = sharedPrefs.edit().putInt(DARK_THEME, theme).apply()

    /**
     *  Debugging Settings all prefixed with DEBUG_
     */

    fun shouldDisplayEvents(): Boolean {
        return sharedPrefs.getBoolean(DEBUG_EVENTS_DISPLAYED, false)
    }

    fun setDisplayEvents(display: Boolean) {
        sharedPrefs.edit().putBoolean(DEBUG_EVENTS_DISPLAYED, display).apply()
    }

    /**
     * Defaults to true
     */
    fun shouldUseProductionContent(): Boolean {
        // Only a prior call to setUseProductionContent(false) makes this return false.
        return sharedPrefs.getBoolean(DEBUG_PRODUCTION_CONTENT, true)
    }

    fun setUseProductionContent(show: Boolean) {
        sharedPrefs.edit().putBoolean(DEBUG_PRODUCTION_CONTENT, show).apply()
    }

    companion object {
        private const val TAG = "SharedPrefs"

        /**
         * This is the name of the preferences file. Changing it would open a different, empty
         * file, and none of the stored values would be found.
         */
        private const val SHARED_PREFS_KEY = "LumosMFN"

        private const val CLIENT_ID = "CLIENT_ID"
        private const val TIMESTAMP_LAST_EVENT_SENT = "TIMESTAMP_LAST_EVENT_SENT"
        private const val TIMESTAMP_CLIENT_ID_CREATED = "TIMESTAMP_CLIENT_ID_CREATED"
        private const val REMINDER_DAYS = "REMINDER_DAYS"
        private const val REMINDER_HOUR = "REMINDER_HOUR"
        private const val REMINDER_MINUTE = "REMINDER_MINUTE"
        private const val FIREBASE_TOKEN = "FIREBASE_TOKEN"
        private const val USER_TOKEN = "USER_TOKEN"
        private const val MANUAL_SIGN_OUT = "MANUAL_SIGN_OUT"
        private const val UNAUTH_UUID_KEY = "unauth_uuid"
        /**
         * unauthedUuid compares against this marker. A random UUID string made of hex digits and
         * dashes cannot equal it.
         */
        private const val EMPTY_UUID = "empty"
        private const val MINDFUL_DAYS_YMD = "mindful_days"
        private const val NUM_COMPLETED_SESSIONS = "NUM_COMPLETED_SESSIONS"
        private const val TIMESTAMP_RATE_US_CTA_CLICKED = "TIMESTAMP_RATE_US_CTA_CLICKED"
        private const val ONBOARDING_YMD = "onboarding_ymd"
        private const val DARK_THEME = "DARK_THEME"
        private const val DEBUG_EVENTS_DISPLAYED = "DEBUG_EVENTS_DISPLAYED"
        private const val DEBUG_PRODUCTION_CONTENT = "DEBUG_PRODUCTION_CONTENT"
        /**
         * Public so that callers can compare reminderHour and reminderMinute against the "not
         * chosen" value.
         */
        const val NO_INT_SELECTED = -1
    }

    init {
        // MODE_PRIVATE limits access to the file to this app.
        sharedPrefs = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE)
    }
}
