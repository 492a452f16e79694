/*
 * Builds ten orbs, one per layer index 0..9, each with random start and end points near the view
 * centre, and wraps them in an OrbView.
 */
package com.valsavia.sense.session.model.orb

import android.content.Context
import com.valsavia.sense.session.view.OrbView
import java.util.Random

class OrbFactory {
  companion object {

    @JvmStatic
    fun generateOrbs(context: Context, viewWidth: Int, viewHeight: Int): OrbView {
      val orbs = mutableListOf<Orb>()
      (0..9).forEach { layer->
        orbs.add(getOrb(viewWidth, viewHeight, layer))
      }
      return OrbView(orbs, context)
    }

    @JvmStatic
    fun getOrb(width: Int, height: Int, index: Int): Orb {
      val startSize = width/8
      val startPosition = getRandomPosition(width, height)
      val endPosition = getRandomPosition(width, height)
      // Duration is 80..119 ticks.
      val duration = Random().nextInt(40) + 80
      // Width 800 gives startSize 100, and endSize runs from 40 at index 0 to 400 at index 9.
      val endSize = startSize/2.5*(index + 1)
      val maxAlpha = 60
      return Orb(
        duration,
        startSize.toFloat(),
        endSize.toFloat(),
        startPosition,
        endPosition,
        maxAlpha,
        index
      )
    }

    private fun getRandomPosition(width: Int, height: Int): Pair<Float, Float> {
      val random = Random()
      // Widths under 15 make shift 0, and nextInt(0) throws IllegalArgumentException.
      val shift = width/15
      // Width 900 gives shift 60, so x and y each land within -30..29 of the centre.
      val x: Float = width/2 + random.nextInt(shift).toFloat()
      val y: Float = height/2 + random.nextInt(shift).toFloat() - shift/2
      return (x - shift/2) to y
    }
  }
}
