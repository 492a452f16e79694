/*
 * Shows one page of the intro carousel, picking its image, two background blobs, header and
 * description from the IntroCarouselContent entry at the page's position. The position travels in
 * the arguments bundle that newInstance builds and is read back in onCreate, before onCreateView
 * uses it.
 */
package com.valsavia.sense.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.valsavia.sense.R
import com.valsavia.sense.base.SenseFragment

/**
 * A fragment showing a single page of the intro carousel.
 */
class IntroPageFragment : SenseFragment() {
  private var position: Int = 0

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Arguments must exist, so the fragment has to be created through newInstance; restored
    // instances get their arguments back from the framework.
    position = arguments!!.getInt(POSITION)
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    val view = inflater.inflate(R.layout.intro_carousel_page, container, false)
    // The position indexes the enum's declaration order, so position 0 is the first entry; a
    // position past the last entry throws.
    val content = IntroCarouselContent.values()[position]

    view.findViewById<AppCompatImageView>(R.id.introCarouselImage).setImageResource(content.image)
    view.findViewById<AppCompatImageView>(R.id.introCarouselBlob1).setImageResource(content.primaryBlob)
    view.findViewById<AppCompatImageView>(R.id.introCarouselBlob2).setImageResource(content.secondaryBlob)

    // The qualified receiver is needed inside apply, where a bare resources would resolve to the
    // TextView's own property.
    view.findViewById<TextView>(R.id.introCarouselHeader).apply { text = this@IntroPageFragment.resources.getString(content.header) }
    view.findViewById<TextView>(R.id.introCarouselDescription).apply { text = this@IntroPageFragment.resources.getString(content.description) }

    return view
  }

  /**
   * Individual carousel pages send no page view event.
   */
  override fun sendPageViewEvent() {}

  override fun logTag(): String {
    return LOG_TAG
  }

  companion object {
    private const val LOG_TAG = "intro_page"
    private const val POSITION = "position"

    /**
     * Returns a new instance of this fragment for the given page position.
     */
    fun newInstance(position: Int): IntroPageFragment {
      return IntroPageFragment().apply {
        arguments = Bundle().apply {
          putInt(POSITION, position)
        }
      }
    }
  }
}
