package com.valsavia.sense.onboarding

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
class IntroPagerAdapter(fragmentMgr: FragmentManager) : FragmentPagerAdapter(fragmentMgr) {
  /**
   * Each page index maps directly to an IntroCarouselContent entry by ordinal.
   */
  override fun getItem(position: Int): Fragment {
    return IntroPageFragment.newInstance(position)
  }

  override fun getCount(): Int {
    // Fixed page count; it must stay no larger than the number of IntroCarouselContent entries or
    // IntroPageFragment indexes past the end.
    return IntroCarouselFragment.NUM_SCREENS
  }
}
