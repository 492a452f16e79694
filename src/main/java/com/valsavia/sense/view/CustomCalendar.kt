package com.valsavia.sense.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import com.valsavia.sense.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Month calendar view that draws the days of the displayed month and highlights the given dates.
 */
class CustomCalendar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

  companion object {
    /**
     * Used to build the lookup keys for highlightedDates.
     */
    const val DATE_FORMAT = "yyyyMMdd"
  }

  var incrementWeekOfYear: Boolean = false
  /**
   * Keys are compared with dates formatted as DATE_FORMAT (zero-padded year, month, day) in
   * Locale.US; any other format never matches.
   */
  lateinit var highlightedDates: HashSet<String>
  lateinit var displayDate: Date
  lateinit var root: View

  var verticalGuides: ArrayList<Int> = ArrayList()
  var horizontalGuides5: ArrayList<Int> = ArrayList()
  var horizontalGuides6: ArrayList<Int> = ArrayList()

  /**
   * Must run before refresh or setActiveDates is used, since root, displayDate and
   * highlightedDates are lateinit. Guides are collected after inflation because they are looked up
   * through root.
   */
  fun init(startDate: Date, activeDates: HashSet<String> = HashSet()) {
    root = LayoutInflater.from(context).inflate(R.layout.calendar, this)
    populateVerticalGuides()
    populateHorizontalGuides()
    displayDate = startDate
    highlightedDates = activeDates
    root.findViewById<AppCompatImageView>(R.id.calendarPrevious).setOnClickListener { loadNewMonth(-1) }
    refresh()
  }

  /**
   * Only swaps the set; call refresh to redraw the highlights.
   */
  fun setActiveDates(activeDates: HashSet<String>) {
    highlightedDates = activeDates
  }

  fun refresh() {
    labelMonth()
    removeExistingDays()
    drawDaysForCurrentMonth()
  }

  private fun labelMonth() {
    val monthIndicatorFormat = SimpleDateFormat("MMMM yyyy", Locale.US)
    val formattedDate = monthIndicatorFormat.format(displayDate)
    root.findViewById<TextView>(R.id.calendarMonthLabel).text = formattedDate
  }

  private fun removeExistingDays() {
    // prep the view for another month load
    val addedDayCount = root.findViewById<ConstraintLayout>(R.id.calendarDays).childCount - 19 // 19 is how many views we hard coded to existing
    root.findViewById<ConstraintLayout>(R.id.calendarDays).removeViews(19, addedDayCount)
  }

  private fun drawDaysForCurrentMonth() {
    // Reset on every redraw, or a shift from a previous month would carry into this one.
    incrementWeekOfYear = false
    // Start by physically drawing out the calendar days for the month
    val cal = Calendar.getInstance(Locale.US)
    cal.firstDayOfWeek = Calendar.SUNDAY
    cal.time = displayDate
    val formatter = SimpleDateFormat(DATE_FORMAT, Locale.US)

    //Find out how many weeks in the current month
    val totalWeeks = cal.getActualMaximum(Calendar.WEEK_OF_MONTH    )
    //Find how many days in the current month
    val totalDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH)

    for (i in 1..totalDays) {
      // go through, by setting the current day of the month
      cal.set(Calendar.DAY_OF_MONTH, i)
      // get the day of the week for the current day (this can be a new one each iteration)
      val dayOfWeek = cal.get(Calendar.DAY_OF_WEEK)
      val weekOfMonth = cal.get(Calendar.WEEK_OF_MONTH)
      // A zero week means the first days fall before week 1; once seen, the flag stays set for the
      // rest of the month so every later day also moves down one row.
      if(weekOfMonth == 0) {
        incrementWeekOfYear = true
      }
      val highlight = highlightedDates.contains(formatter.format(cal.time))
      drawDay(i, dayOfWeek, weekOfMonth, totalWeeks, highlight)
    }
    // The loop leaves cal on the last day of the displayed month, which is what the month and year
    // are compared against.
    updateNextArrow(cal)
  }

  private fun drawDay(day: Int, dayOfWeek: Int, weekOfMonth: Int, totalWeeks: Int, isHighlighted: Boolean) {
    // draw this one day number in the calendar
    val dayTextView = TextView(context)
    dayTextView.text = day.toString()
    dayTextView.setTextColor(ContextCompat.getColor(context, R.color.textColorPrimary))
    dayTextView.textSize = 14f
    dayTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL

    // weeks can be zero indexed, so occasionally we need to shift down a row to visually account for it
    var top = weekOfMonth
    if(incrementWeekOfYear) {
      top++
    }

    // create an invisible box that we'll insert the number into; we're inserting the day number into each day in the calendar
    val sectionSize = resources.getDimensionPixelOffset(R.dimen.d_36)
    val params = LayoutParams(sectionSize, sectionSize)
    // DAY_OF_WEEK runs 1 (Sunday) to 7, so a day sits between guides dayOfWeek-1 and dayOfWeek; a
    // Tuesday (3) spans guides 2 and 3.
    params.leftToLeft = verticalGuides[dayOfWeek - 1]
    params.rightToRight = verticalGuides[dayOfWeek]
    if(totalWeeks == 6) {
      // Row number top runs 1 to 6 and uses guides top-1 and top; this list has 7 entries, and its
      // first and last are the days container itself, so the top and bottom rows are bounded by
      // the parent.
      params.topToTop = horizontalGuides6[top - 1]
      params.bottomToBottom = horizontalGuides6[top]
    } else {
      params.topToTop = horizontalGuides5[top - 1]
      params.bottomToBottom = horizontalGuides5[top]
    }
    dayTextView.layoutParams = params

    if(isHighlighted) {
      dayTextView.background = resources.getDrawable(R.drawable.circle_gray, null)
    }

    root.findViewById<ConstraintLayout>(R.id.calendarDays).addView(dayTextView)
  }

  private fun updateNextArrow(currentMonth: Calendar) {
    //update next arrow button based on comparing current month and selected
    val today = Calendar.getInstance()
    today.time = Date()
    // When the displayed month is today's month, the next arrow is dimmed and its listener
    // removed, so it cannot move past the current month.
    if(today[Calendar.MONTH] == currentMonth[Calendar.MONTH] && today[Calendar.YEAR] == currentMonth[Calendar.YEAR]) {
      root.findViewById<AppCompatImageView>(R.id.calendarNext).apply {
        alpha = .3f
      }
      root.findViewById<AppCompatImageView>(R.id.calendarNext).setOnClickListener(null)
    } else {
      root.findViewById<AppCompatImageView>(R.id.calendarNext).apply {
        alpha = 1f
      }
      root.findViewById<AppCompatImageView>(R.id.calendarNext).setOnClickListener { loadNewMonth(1) }
    }
  }

  private fun populateVerticalGuides() {
    // here we are just creating a list of the ids so we can move around the layout for drawing days programmatically
    verticalGuides.add(root.findViewById<Guideline>(R.id.verticalGuide0).id)
    verticalGuides.add(root.findViewById<Guideline>(R.id.verticalGuide1).id)
    verticalGuides.add(root.findViewById<Guideline>(R.id.verticalGuide2).id)
    verticalGuides.add(root.findViewById<Guideline>(R.id.verticalGuide3).id)
    verticalGuides.add(root.findViewById<Guideline>(R.id.verticalGuide4).id)
    verticalGuides.add(root.findViewById<Guideline>(R.id.verticalGuide5).id)
    verticalGuides.add(root.findViewById<Guideline>(R.id.verticalGuide6).id)
    verticalGuides.add(root.findViewById<Guideline>(R.id.verticalGuide7).id)
  }

  private fun populateHorizontalGuides() {
    // here we are just creating a list of the ids so we can move around the layout for drawing days programmatically
    horizontalGuides5.add(root.findViewById<Guideline>(R.id.horizontalGuide5_0).id)
    horizontalGuides5.add(root.findViewById<Guideline>(R.id.horizontalGuide5_1).id)
    horizontalGuides5.add(root.findViewById<Guideline>(R.id.horizontalGuide5_2).id)
    horizontalGuides5.add(root.findViewById<Guideline>(R.id.horizontalGuide5_3).id)
    horizontalGuides5.add(root.findViewById<Guideline>(R.id.horizontalGuide5_4).id)
    horizontalGuides5.add(root.findViewById<Guideline>(R.id.horizontalGuide5_5).id)

    // The container id stands in for the top edge here and for the bottom edge at the end of this
    // list.
    horizontalGuides6.add(root.findViewById<ConstraintLayout>(R.id.calendarDays).id)
    horizontalGuides6.add(root.findViewById<Guideline>(R.id.horizontalGuide6_0).id)
    horizontalGuides6.add(root.findViewById<Guideline>(R.id.horizontalGuide6_1).id)
    horizontalGuides6.add(root.findViewById<Guideline>(R.id.horizontalGuide6_2).id)
    horizontalGuides6.add(root.findViewById<Guideline>(R.id.horizontalGuide6_3).id)
    horizontalGuides6.add(root.findViewById<Guideline>(R.id.horizontalGuide6_4).id)
    horizontalGuides6.add(root.findViewById<ConstraintLayout>(R.id.calendarDays).id)
  }

  private fun loadNewMonth(diff: Int) {
    // given a + or -1, moves to the next or previous month (based on what the user did), and redraws the view
    val calendar = Calendar.getInstance()
    calendar.time = displayDate
    // Calendar.add keeps the day within the new month, so moving back from the 31st of March lands
    // on the last day of February.
    calendar.add(Calendar.MONTH, diff)
    displayDate = calendar.time
    refresh()
  }
}
