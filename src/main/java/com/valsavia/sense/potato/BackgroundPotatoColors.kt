/*
 * Picks one of five fixed pairs at random, each pairing a color resource with the drawable
 * resource of the same color family, so a background color and its rounded shape stay matched.
 */
package com.valsavia.sense.potato

import com.valsavia.sense.R

import java.util.ArrayList
import java.util.Random

object BackgroundPotatoColors {

    private fun getBackgroundColors(): List<Pair<Int, Int>> {
        val colors = ArrayList<Pair<Int, Int>>()
        colors.add(Pair(R.color.green_DBF0EA, R.drawable.rounded_rect_green))
        colors.add(Pair(R.color.blue_E4F1F8, R.drawable.rounded_rect_blue))
        colors.add(Pair(R.color.yellow_F3EFE5, R.drawable.rounded_rect_yellow_f5f4f0))
        colors.add(Pair(R.color.red_EEDED7, R.drawable.rounded_rect_red))
        colors.add(Pair(R.color.purple_E0E5ED, R.drawable.rounded_rect_purple))
        return colors
    }

    /**
     * Uniform over the five pairs; a fresh Random is made on every call.
     */
    fun getRandom(): Pair<Int, Int> {
        val colors = getBackgroundColors()
        val random = Random()
        val randomIndex = random.nextInt(colors.size)
        return colors[randomIndex]
    }

}
