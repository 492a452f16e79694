/*
 * Models one orb that moves in a straight line from startPosition to endPosition over duration
 * ticks while its size eases between startSize and endSize. A caller drives it by calling tick
 * once per frame. tick advances progress and moves the orb until the leg ends, then sets DONE or
 * DONE_TOUCHED, and adjusts size on every call. reset starts a new leg from the old end point.
 */
@file:JvmName("OrbKt")

package com.valsavia.sense.session.model.orb

import android.view.animation.AccelerateDecelerateInterpolator
import com.valsavia.sense.session.model.orb.OrbState.*

// Number of ticks the touch size animation takes.
const val SIZE_DURATION = 180

class Orb(
  var duration: Int,
  var startSize: Float,
  var endSize: Float,
  var startPosition: Pair<Float, Float>,
  var endPosition: Pair<Float, Float>,
  var maxAlpha: Int,
  var index: Int
) {
  var progress: Int = 0
  var sizeProgress: Int = 0
  private val interpolator = AccelerateDecelerateInterpolator()

  var currSize: Float
  var state: OrbState
  var position: Pair<Float, Float>

  init {
    currSize = startSize
    state = OrbState.NOT_TOUCHED
    position = startPosition
  }

  /**
   * Position is last set at progress duration-1, so with duration 100 the orb stops 99% of the way
   * to endPosition.
   */
  fun tick() {
    progress += 1
    if (progress < duration) {
      setPosition()
    } else if (state == TOUCHED) {
      state = DONE_TOUCHED
    } else {
      state = DONE
    }
    setSize()
  }

  private fun setPosition() {
    val xDistance = endPosition.first - startPosition.first
    val x = startPosition.first + xDistance*progress/duration
    val yDistance = endPosition.second - startPosition.second
    val y = startPosition.second + yDistance*progress/duration
    position = x to y
  }

  // Grows the orb while touched and shrinks it back otherwise.
  private fun setSize() {
    if (state == TOUCHED) {
      // sizeProgress stays within 0..SIZE_DURATION; since size is computed before the increment,
      // growth ends at interpolation 179/180 rather than exactly endSize.
      if (sizeProgress >= SIZE_DURATION) return
      val sizeStep = (endSize - startSize)*interpolator.getInterpolation(sizeProgress.toFloat()/SIZE_DURATION)
      currSize = startSize + sizeStep
      sizeProgress += 1
    } else {
      if (sizeProgress <= 0) return
      val sizeStep = (endSize - startSize)*interpolator.getInterpolation(sizeProgress.toFloat()/SIZE_DURATION)
      currSize = startSize + sizeStep
      sizeProgress -= 1
    }
  }

  fun reset(orb: Orb) {
    duration = orb.duration
    endSize = orb.endSize
    startPosition = endPosition
    endPosition = orb.endPosition
    maxAlpha = orb.maxAlpha
    index = orb.index
    // An orb still touched when its leg ended goes back to TOUCHED; currSize and sizeProgress
    // carry over, so its grown size is kept.
    state = if (state == DONE_TOUCHED) TOUCHED else OrbState.NOT_TOUCHED
    progress = 0
  }
}
