/*
 * Shows the onboarding recap: one row per preference the user chose, then a row about the daily
 * reminder time, and a button that moves on to building the training plan. The rows live in the
 * shared items list. listSelectedPrefs rebuilds that list from each emission of the user store's
 * reason stream, and displayItems appends the reminder row and attaches a fresh
 * ConfirmationAdapter. The subscription lives only between onResume and onPause.
 */
package com.valsavia.sense.onboarding

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.base.SenseFragment
import com.valsavia.sense.store.SharedPrefs
import io.reactivex.disposables.Disposable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ConfirmationFragment : SenseFragment() {
  private val items = arrayListOf<ConfirmationObject>()
  private lateinit var root: View
  private lateinit var navigator: OnboardingNavigator
  private var disposable: Disposable? = null

  companion object {
    const val PAGE = "onboarding_confirmation"
    /**
     * Linear search over PreferenceChoice; it returns null for an id that no entry carries, and
     * callers skip that id.
     */
    fun getChoiceById(prefId: Long): PreferenceChoice? {
      for (pref in PreferenceChoice.values()) {
        if (pref.id == prefId) {
          return pref
        }
      }
      return null
    }
    fun newInstance() = ConfirmationFragment()
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // The host activity must implement OnboardingNavigator, or this cast throws ClassCastException
    // when the fragment is attached.
    navigator = context as OnboardingNavigator
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    root = inflater.inflate(R.layout.confirmation, container, false)
    root.findViewById<RecyclerView>(R.id.confirmationRecyclerView).layoutManager =
      LinearLayoutManager(context)
    displayItems()
    root.findViewById<Button>(R.id.confirmationButton).setOnClickListener { navigator.goToBuildingTrainingPlan() }

    return root
  }

  override fun onResume() {
    super.onResume()
    disposable = SenseApplication.userStore.reasonObservable.subscribe(
      {selectedPrefs -> listSelectedPrefs(selectedPrefs)}
    )
  }

  override fun onPause() {
    super.onPause()
    disposable?.dispose()
    disposable = null
  }

  private fun listSelectedPrefs(selectedPrefs: ArrayList<Long>) {
    // Cleared first so each emission replaces the list instead of appending to it; ids with no
    // matching choice add no row.
    items.clear()
    for (choiceId in selectedPrefs) {
      val choice = getChoiceById(choiceId)
      if (choice != null) {
        items.add(ConfirmationObject(choice.icon, resources.getString(choice.recap)))
      }
    }
    displayItems()
  }

  /**
   * Appends the reminder row after whatever is already in items, so it comes last, then shows the
   * list through a new adapter.
   */
  private fun displayItems() {
    val reminderString = getReminderString()
    if (reminderString != null) {
      items.add(ConfirmationObject(R.drawable.alarm_clock, reminderString))
    } else {
      items.add(
        ConfirmationObject(
          R.drawable.alarm_clock_sad,
          resources.getString(R.string.you_dont_want_reminders)
        )
      )
    }

    root.findViewById<RecyclerView>(R.id.confirmationRecyclerView).adapter =
      ConfirmationAdapter(items, requireContext())
    root.findViewById<RecyclerView>(R.id.confirmationRecyclerView).adapter?.notifyDataSetChanged()
  }

  private fun getReminderString(): String? {
    val hour = SenseApplication.sharedPrefs.reminderHour
    val minute = SenseApplication.sharedPrefs.reminderMinute
    // Both fields must be set; if either still holds NO_INT_SELECTED the method returns null and
    // the sad alarm row is shown instead. Example: hour 14 and minute 5 format as 2:05 PM.
    if (hour != SharedPrefs.NO_INT_SELECTED && minute != SharedPrefs.NO_INT_SELECTED) {

      val calendar = Calendar.getInstance()
      calendar.set(Calendar.HOUR_OF_DAY, hour)
      calendar.set(Calendar.MINUTE, minute)
      calendar.set(Calendar.SECOND, 0)

      val sdf = SimpleDateFormat("h:mm a", Locale.US)
      val formattedTime = sdf.format(calendar.time)
      return String.format(resources.getString(R.string.youd_like_a_reminder), formattedTime, Locale.US)
    }
    return null
  }

  override fun logTag(): String {
    return PAGE
  }
}
