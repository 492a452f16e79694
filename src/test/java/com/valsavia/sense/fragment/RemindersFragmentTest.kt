/*
 * Checks the reminder settings screen: choosing days and a time, saving, and what the scheduled
 * alarm does when it fires. openReminders signs in a new account with onboarding done, launches
 * MainActivity on the settings fragment and taps the reminders row. The AlarmManager and
 * NotificationManager shadows let a test read the scheduled alarm, fire its PendingIntent by hand
 * and count the posted notifications. Saved choices are read back through
 * SenseApplication.sharedPrefs.
 */
package com.valsavia.sense.fragment

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.widget.SwitchCompat
import com.valsavia.sense.MainActivity
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.fragment.Device.click
import com.valsavia.sense.splash.LaunchActivity
import com.valsavia.sense.view.ReminderDay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLooper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class RemindersFragmentTest {
    @After
    fun closeActivities() = Device.closeAll()

    /**
     * Keys match SimpleDateFormat's "EEE" in Locale.US, so today's name equals exactly one key; a
     * Wednesday formats to "Wed".
     */
    private val days = mapOf("Sun" to R.id.remindersDaySun, "Mon" to R.id.remindersDayMon, "Tue" to R.id.remindersDayTue,
        "Wed" to R.id.remindersDayWed, "Thu" to R.id.remindersDayThu, "Fri" to R.id.remindersDayFri, "Sat" to R.id.remindersDaySat)

    /** Reminder settings as the app opens them (Settings -> Reminders). */
    private fun openReminders(): MainActivity {
        Device.signedIn(docs = mapOf("flags/general" to mapOf("onboarding" to true)))
        val intent = Intent(SenseApplication.appContext, MainActivity::class.java).putExtra("fragmentTag", "settings")
        return Device.launch(MainActivity::class.java, intent).also { click(it, R.id.reminders) }
    }

    private fun alarms(main: MainActivity) = shadowOf(main.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    private fun notifications(main: MainActivity) = shadowOf(main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Test
    fun reminderIsScheduledAtTheTimeAndPostsOnlyOnAChosenDay() {
        val main = openReminders()
        val today = SimpleDateFormat("EEE", Locale.US).format(Date())
        // The first key that is not today, so it is always a different weekday from the one
        // selected first.
        val otherDay = days.keys.first { it != today }
        click(main, days.getValue(today))
        // The time is set on the picker before saving; the alarm must then fall at 7:30.
        main.findViewById<TimePicker>(R.id.remindersTimePicker)!!.apply { hour = 7; minute = 30 }
        click(main, R.id.remindersSaveButton)

        assertEquals(setOf(today), SenseApplication.sharedPrefs.reminderDays)
        // The earliest scheduled alarm. Its trigger time is turned back into a local Calendar so
        // only the hour and minute are compared, not the date.
        val alarm = alarms(main).peekNextScheduledAlarm()!!
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(listOf(7, 30), listOf(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)))
        // Sending the alarm's PendingIntent and idling the looper runs its handler now. Because
        // today is a chosen day, exactly one notification must be posted, and it must open
        // LaunchActivity.
        alarm.operation!!.send()
        ShadowLooper.idleMainLooper()
        val notification = notifications(main).allNotifications.single()
        assertEquals(LaunchActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // reopened, the screen shows the saved choice; then another day only
        click(main, R.id.reminders)
        assertTrue(main.findViewById<ReminderDay>(days.getValue(today))!!.isHighlighted)
        assertEquals(7, main.findViewById<TimePicker>(R.id.remindersTimePicker)!!.hour)
        // Today is toggled off and otherDay on, so the saved choice holds one day that is not
        // today.
        click(main, days.getValue(today))
        click(main, days.getValue(otherDay))
        click(main, R.id.remindersSaveButton)
        (main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        alarms(main).peekNextScheduledAlarm()!!.operation!!.send()
        ShadowLooper.idleMainLooper()
        assertEquals(0, notifications(main).allNotifications.size)
    }

    @Test
    fun selectAllThenNoDayClearsTheReminder() {
        val main = openReminders()
        // Turning the switch on must highlight all seven days and change the select-all label
        // without any day being tapped.
        main.findViewById<SwitchCompat>(R.id.remindersSwitch)!!.isChecked = true
        assertTrue(days.values.all { main.findViewById<ReminderDay>(it)!!.isHighlighted })
        assertEquals("Deselect all", main.findViewById<TextView>(R.id.remindersSelectAll)!!.text.toString())
        click(main, R.id.remindersSaveButton)
        assertEquals(days.keys, SenseApplication.sharedPrefs.reminderDays)

        click(main, R.id.reminders)
        // Tapping each highlighted day turns every one off. Saving with no day must leave no
        // alarm, an hour of -1 and an empty day set.
        days.values.forEach { click(main, it) }
        click(main, R.id.remindersSaveButton)
        assertNull(alarms(main).peekNextScheduledAlarm())
        assertEquals(-1, SenseApplication.sharedPrefs.reminderHour)
        assertEquals(emptySet<String>(), SenseApplication.sharedPrefs.reminderDays)
    }
}
