/*
 * Runs the three-page intro carousel and keeps a ViewPager, the indicator dots and a page-view
 * event in step through updatePage. Its buttons hand off to preferences or to login. The page
 * changes either from the pager's own selection callback or from a horizontal swipe caught on the
 * root view.
 */
package com.valsavia.sense.onboarding

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.base.SenseFragment
import com.valsavia.sense.view.IndicatorDots

class IntroCarouselFragment : SenseFragment() {
  /**
   * Current page, one-based; it starts at 1 to match the dots set up in onCreateView.
   */
  private var page = 1
  private lateinit var viewPager: ViewPager
  private lateinit var dots: IndicatorDots
  private lateinit var navigator: OnboardingNavigator

  companion object {
    private const val PAGE = "intro_carousel"
    const val NUM_SCREENS = 3
    fun newInstance() = IntroCarouselFragment()
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    navigator = context as OnboardingNavigator
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val root = inflater.inflate(R.layout.intro_carousel, container, false)
    dots = root.findViewById(R.id.introCarouselDots)
    dots.initView(NUM_SCREENS, 1)
    viewPager = root.findViewById(R.id.introCarouselViewPager)
    viewPager.pageMargin = -4
    viewPager.adapter = IntroPagerAdapter(childFragmentManager)
    viewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
      override fun onPageScrollStateChanged(state: Int) {}
      override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
      override fun onPageSelected(position: Int) {
        // The pager reports zero-based positions; pages here are one-based. A page updatePage has
        // already set is not taken again.
        if (position + 1 != page) updatePage(position + 1)
      }
    })
    root.findViewById<Button>(R.id.introCarouselStartButton).setOnClickListener { navigator.goToPreferences() }
    root.findViewById<TextView>(R.id.introCarouselLogin).setOnClickListener{ navigator.goToLoginActivity() }
    // for swiping
    var xStart = 0.0f
    // Returning true consumes every touch on the root, so the root keeps receiving the gesture
    // through ACTION_UP. A rightward drag of more than 100 pixels goes back a page and a leftward
    // one goes forward. From x 300 to x 150 the difference is -150, so the target is page + 1.
    root.setOnTouchListener{view: View?, event: MotionEvent? ->
      val action = event?.action
      when {
        action == MotionEvent.ACTION_DOWN -> {
          xStart = event!!.x
        }
        action == MotionEvent.ACTION_UP -> {
          val xEnd = event!!.x
          if (xEnd - xStart > 100) {
            updatePage(page - 1)
          }
          if (xEnd - xStart < -100) {
            updatePage(page + 1)
          }
        }
      }
      true
    }

    return root
  }


  /**
   * Ignores and logs any page outside 1..NUM_SCREENS, such as 0 from swiping right on the first
   * page. setCurrentItem makes the pager report the same page back, and onPageSelected then skips
   * it.
   */
  private fun updatePage(newPage: Int) {
    if (newPage >= 1 && newPage <= NUM_SCREENS) {
      page = newPage
      viewPager.setCurrentItem(page - 1)
      dots.updateActiveDot(page)
      sendPageViewEvent()
      return
    }
    Log.d(PAGE, "carousel page out of bounds: $newPage")
  }

  override fun sendPageViewEvent() {
    // Relies on page staying within 1..NUM_SCREENS, which holds because updatePage only ever sets
    // in-range values.
    val content = IntroCarouselContent.values()[page - 1]
    SenseApplication.events.trackPageView(content.eventDesc)
  }

  override fun logTag(): String {
    return PAGE
  }
}
