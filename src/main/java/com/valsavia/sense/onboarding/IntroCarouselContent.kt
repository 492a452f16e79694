/*
 * Lists the intro carousel pages with their analytics name, artwork, blob drawables, and header
 * and body strings.
 */
package com.valsavia.sense.onboarding

import com.valsavia.sense.R

enum class IntroCarouselContent(val eventDesc: String, val image: Int, val primaryBlob: Int, val secondaryBlob: Int, val header: Int, val description: Int) {
  /**
   * Declaration order matters: IntroCarouselFragment indexes values() with its one-based page
   * minus one.
   */
  ONE("mindfulness_for_all", R.drawable.carousel_1, R.drawable.carousel_01_blob1, R.drawable.carousel_01_blob2, R.string.lumosity_mind, R.string.train_your_mind),
  TWO("short_and_serene", R.drawable.carousel_2, R.drawable.carousel_02_blob1, R.drawable.carousel_02_blob2, R.string.expert_guidance, R.string.guided_meditations),
  THREE("its_your_path", R.drawable.carousel_3, R.drawable.carousel_03_blob1, R.drawable.carousel_03_blob2, R.string.clear_and_simple, R.string.we_will_guide_you)
}
