/*
 * Fixed options, each with a numeric id, an icon, a string for the choice itself and a recap
 * string; the ids follow declaration order from 0 to 5.
 */
package com.valsavia.sense.onboarding

import com.valsavia.sense.R

/**
 * The 6 options presented on the preferences screen
 */
enum class PreferenceChoice(val id: Long, val icon: Int, val description: Int, val recap: Int) {
  FOCUS(0L, R.drawable.focus_area_focus, R.string.want_to_feel_focused, R.string.you_want_focus),
  CALM(1L, R.drawable.focus_area_calm, R.string.want_to_feel_calm, R.string.you_want_calm),
  STRESS(2, R.drawable.focus_area_stress, R.string.want_to_feel_less_stressed, R.string.you_want_less_stress),
  SLEEP(3L, R.drawable.focus_area_sleep, R.string.want_to_sleep_better, R.string.you_want_sleep),
  ANXIOUS(4L, R.drawable.focus_area_anxious, R.string.want_to_feel_less_anxious, R.string.you_want_less_anxiety),
  CURIOUS(5L, R.drawable.focus_area_check, R.string.want_to_check_it_out, R.string.you_want_to_check_it_out)
}
