/*
 * Lets the user pick a daily reminder time during onboarding, filling the picker with any time
 * already saved. Continue saves that time for all seven days, schedules the reminder notification
 * and tracks the choice; skip cancels the notification and resets the stored values. Either button
 * marks onboarding complete and asks the host, which must implement OnboardingNavigator, for the
 * confirmation screen.
 */
package com.valsavia.sense.onboarding

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.TimePicker
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.base.SenseFragment
import com.valsavia.sense.store.SharedPrefs
import com.valsavia.sense.utils.NotificationScheduler
import com.valsavia.sense.utils.getHourValue
import com.valsavia.sense.utils.getMinuteValue
import com.valsavia.sense.utils.setTime
import com.segment.analytics.Properties

class RemindersOnboardingFragment : SenseFragment() {
  private lateinit var timePicker: TimePicker
  private lateinit var navigator: OnboardingNavigator

  override fun onAttach(context: Context) {
    super.onAttach(context)

    // The cast throws if the hosting activity does not implement OnboardingNavigator.
    navigator = context as OnboardingNavigator
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val view = inflater.inflate(R.layout.reminders_onboarding, container, false).apply {
      timePicker = findViewById(R.id.remindersOnboardingTimePicker)
    }

    // If a time is already set, load these values
    val hour = SenseApplication.sharedPrefs.reminderHour
    val minute = SenseApplication.sharedPrefs.reminderMinute

    // The picker is filled only when both values differ from the sentinel; one set value on its
    // own leaves the picker at its default.
    if (hour != SharedPrefs.NO_INT_SELECTED && minute != SharedPrefs.NO_INT_SELECTED) {
      timePicker.setTime(hour, minute)
    }

    // On narrow screens, hide the subheader and scale down the picker
    val dm = resources.displayMetrics
    // This compares raw pixels, not density-independent units, so a 540-pixel-wide screen hides
    // the subheader and scales the picker to 80 percent, while a 1080-pixel screen does neither.
    if (dm.widthPixels < 600) {
      view.findViewById<TextView>(R.id.remindersOnboardingSubheader).visibility = View.GONE
      view.findViewById<TimePicker>(R.id.remindersOnboardingTimePicker).apply { scaleX = 0.8f }
      view.findViewById<TimePicker>(R.id.remindersOnboardingTimePicker).apply { scaleY = 0.8f }
    }

    view.findViewById<Button>(R.id.remindersOnboardingButton).setOnClickListener {
      // The context can be null once the fragment is detached; saveSelections handles that case.
      saveSelections(context)
      goToNextFragment()
    }

    view.findViewById<TextView>(R.id.remindersOnboardingSkip).setOnClickListener {
      clearSelections(context)
      goToNextFragment()
    }

    return view
  }

  private fun goToNextFragment() {
    // This is recorded before navigating, whether the user saved a time or skipped.
    SenseApplication.userStore.setOnboardingComplete(true)
    navigator.goToConfirmation()
  }

  private fun saveSelections(context: Context?) {
    // The same reminder time is saved for every day of the week
    val selectedDays = hashSetOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")
    val hour = timePicker.getHourValue()
    val minute = timePicker.getMinuteValue()

    Log.d(LOG_TAG, "hour: $hour, minute: $minute, selectedDays: $selectedDays")

    // Without a context no notification is scheduled, but the preferences below are still written.
    if (context == null) {
      Log.w(LOG_TAG, "context is null, can't update reminder notification")
    } else {
      NotificationScheduler.setReminder(context, hour, minute)
    }

    // Save off shared preference updates
    SenseApplication.sharedPrefs.setReminderDays(selectedDays)
    SenseApplication.sharedPrefs.reminderHour = hour
    SenseApplication.sharedPrefs.reminderMinute = minute

    val properties = Properties()
        .putValue("time_hour", hour)
        .putValue("time_minutes", minute)

    // Only the hour and minute are tracked; the day set is always the full week.
    SenseApplication.events.track("set_reminder", properties)
  }

  private fun clearSelections(context: Context?) {
    if (context == null) {
      Log.w(LOG_TAG, "context is null, can't clear reminder notification")
    } else {
      NotificationScheduler.cancelReminder(context)
    }

    SenseApplication.sharedPrefs.apply {
      // Resetting to an empty day set and the sentinel values means a later visit shows the
      // picker's default time.
      setReminderDays(hashSetOf())
      reminderHour = SharedPrefs.NO_INT_SELECTED
      reminderMinute = SharedPrefs.NO_INT_SELECTED
    }
  }

  override fun logTag(): String {
    return PAGE
  }

  companion object {
    const val PAGE = "onboarding_try_reminder_page"
    const val LOG_TAG = "reminders_onboarding"

    fun newInstance(): RemindersOnboardingFragment {
      return RemindersOnboardingFragment()
    }
  }
}
