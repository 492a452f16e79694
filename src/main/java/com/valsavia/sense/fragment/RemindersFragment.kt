/*
 * Lets the user pick a reminder time and any of the seven weekdays, then schedules or cancels a
 * reminder notification and stores the choices in shared preferences. onCreateView collects the
 * seven day views into an ordered list, restores the saved days and time before any listener is
 * attached, and wires a switch that highlights or clears every day at once. Saving reads the
 * highlight state back from those views, updates the scheduler and the stored settings, and leaves
 * the screen. A stored hour and minute of -1 mark "no reminder", which makes the restore step skip
 * the time picker.
 */
package com.valsavia.sense.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TimePicker

import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.base.SenseFullScreenFragment
import com.valsavia.sense.utils.MLog
import com.valsavia.sense.utils.NotificationScheduler
import com.valsavia.sense.utils.getHourValue
import com.valsavia.sense.utils.getMinuteValue
import com.valsavia.sense.utils.setTime
import com.valsavia.sense.view.ReminderDay
import com.segment.analytics.Properties

import kotlinx.android.synthetic.main.reminders.view.*

class RemindersFragment : SenseFullScreenFragment() {

    private lateinit var root : View
    // Mon to Sun order; both the restore and save steps read each day's state from these views.
    private val days = ArrayList<ReminderDay>()
    private lateinit var timePicker : TimePicker

    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : View? {
        val root = inflater.inflate(R.layout.reminders, container, false)
        this.root = root

        timePicker = root.remindersTimePicker

        days.add(root.remindersDayMon)
        days.add(root.remindersDayTue)
        days.add(root.remindersDayWed)
        days.add(root.remindersDayThu)
        days.add(root.remindersDayFri)
        days.add(root.remindersDaySat)
        days.add(root.remindersDaySun)

        showSavedSelections()

        //hide header on small devices
        var isSmallDevice = resources.displayMetrics.widthPixels < 600
        // The width is in raw pixels, so this depends on screen density; small screens lose the
        // header and get a picker scaled to 80%.
        if (isSmallDevice) {
            root.remindersBenefitsHeader.visibility = View.GONE
            root.remindersTimePicker.scaleX = 0.8f
            root.remindersTimePicker.scaleY = 0.8f
        }

        // Sets every day to the switch state and relabels the select-all text to match, so a
        // checked switch offers to deselect all.
        root.remindersSwitch.setOnCheckedChangeListener { _, isChecked ->
            days.forEach {
                it.isHighlighted = isChecked
                it.refreshView()
            }

            val buttonTextResource = if (isChecked) R.string.deselect_all else R.string.select_all
            root.remindersSelectAll.text = resources.getString(buttonTextResource)
        }

        root.remindersSaveButton.setOnClickListener {
            saveSelections(context)
            goToSettings()
        }

        return root
    }

    private fun showSavedSelections() {
        val prefs = SenseApplication.sharedPrefs
        val selectedDays = prefs.reminderDays

        //restore selected days
        days.forEach {
            // Restoring only turns days on; days not in the stored set keep whatever state the
            // view starts with.
            if (selectedDays != null && selectedDays.contains(it.getDayId())) {
                it.isHighlighted = true
                it.refreshView()
            }
        }

        //restore selected time
        val savedHour = prefs.reminderHour
        val savedMinute = prefs.reminderMinute
        // -1 is the stored marker for no saved reminder, written when a save has no days selected.
        if (savedHour != -1 && savedMinute != -1) {
            timePicker.setTime(savedHour, savedMinute)
        }
    }

    private fun saveSelections(context : Context?) {
        val hour = timePicker.getHourValue()
        val minute = timePicker.getMinuteValue()
        val selectedDays = getSelectedDays()

        MLog.d(PAGE, "hour: $hour, minute: $minute, days: $selectedDays")

        // Without a context the notification is left unchanged, but the preferences below are
        // still written.
        if (context == null) {
            MLog.w(PAGE, "context is null, can't update reminder notification")
        } else {
            if (selectedDays.isEmpty()) {
                // No selected days means no reminder, so any scheduled one is cancelled; otherwise
                // it is set for the picked time.
                NotificationScheduler.cancelReminder(context)
            } else {
                NotificationScheduler.setReminder(context, hour, minute)
            }
        }

        //save selections
        SenseApplication.sharedPrefs.apply {
            setReminderDays(selectedDays)
            if (selectedDays.isEmpty()) {
                // Clearing the time keeps the next restore from filling the picker with a stale
                // value.
                reminderHour = -1
                reminderMinute = -1
            } else {
                reminderHour = hour
                reminderMinute = minute

                // Tracked only when at least one day is chosen; the days go out as one
                // comma-joined string.
                SenseApplication.events.track("set_reminder",
                        Properties()
                                .putValue("time_hour", hour)
                                .putValue("time_minutes", minute)
                                .putValue("days", selectedDays.joinToString(",")))
            }
        }
    }

    private fun getSelectedDays() : HashSet<String> {
        // Folds the highlighted views into a set of day ids; with Mon and Fri highlighted the
        // result holds just those two ids, in no fixed order.
        return days.fold(HashSet()) { selected : HashSet<String>, reminderDay : ReminderDay ->
            if (reminderDay.isHighlighted) selected.add(reminderDay.getDayId())
            selected
        }
    }

    private fun goToSettings() {
        // Hands the exit to the activity's back handling, which leaves this screen.
        activity?.onBackPressed()
    }

    override fun logTag() : String = PAGE

    companion object {
        const val PAGE = "reminder_settings"
        fun newInstance() = RemindersFragment()
    }
}
