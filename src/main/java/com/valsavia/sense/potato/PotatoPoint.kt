/*
 * Holds one blob corner that moves in straight-line steps from a start position to a target. A run
 * is either a one-shot move, armed by setOneTimeAnimation or animateBack, which stops when done,
 * or a random wander near the first-ever position, started again each time a run ends.
 * RESET_PROGRESS in totalProgress marks no run in progress.
 */
package com.valsavia.sense.potato

import java.util.Random

class PotatoPoint(var x: Float, var y: Float, private val screenWidth: Float = RESET_PROGRESS, private val screenHeight: Float = RESET_PROGRESS) {

    private var initialX = RESET_PROGRESS
    private var initialY = RESET_PROGRESS
    private var newX = RESET_PROGRESS
    private var newY = RESET_PROGRESS
    private val firstEverX: Float = x
    private val firstEverY: Float = y

    internal var currProgress: Int = 0
    private var totalProgress = RESET_PROGRESS
    private var random: Random = Random()

    private var oneTimeAnimation = false

    fun setOneTimeAnimation(newX: Float, newY: Float, progress: Float) {
        this.newX = newX
        this.newY = newY
        initialX = firstEverX
        initialY = firstEverY
        this.currProgress = 0
        totalProgress = progress
        oneTimeAnimation = true
    }

    /**
     * Returns from wherever the point is now to its first-ever position.
     */
    fun animateBack() {
        newX = firstEverX
        newY = firstEverY
        initialX = x
        initialY = y
        // The return trip takes as many ticks as the outward run had covered, and at least one.
        totalProgress = maxOf(currProgress, 1).toFloat()
        this.currProgress = 0
        oneTimeAnimation = true
    }

    /**
     * A finished wandering point draws a new random target; a finished one-shot point stays where
     * it is until re-armed.
     */
    fun tick() {
        if (totalProgress == RESET_PROGRESS && !oneTimeAnimation) {
            reset()
        } else if (totalProgress == RESET_PROGRESS && oneTimeAnimation) {
            return
        }

        currProgress++
        recalculateXY()

        // Once the step count passes totalProgress the run is marked complete, and isComplete
        // reports true.
        if (currProgress > totalProgress) {
            totalProgress = RESET_PROGRESS
        }
    }

    private fun reset() {
        // A wander takes 25 to 84 ticks. Its target x is within a tenth of the screen width of the
        // first-ever x either way, and its y lies from a tenth of the screen height above the
        // first-ever y up to the first-ever y itself.
        totalProgress = (random.nextInt(60) + 25).toFloat()
        currProgress = 0

        initialX = x
        initialY = y
        val xOffset = random.nextInt(screenWidth.toInt() / 5).toFloat()
        newX = firstEverX + (xOffset - screenWidth / 10)
        newY = firstEverY + (random.nextInt(screenHeight.toInt() / 10) - screenHeight / 10)
    }

    /**
     * Linear interpolation: with 15 ticks, step 5 puts the point a third of the way from start to
     * target.
     */
    private fun recalculateXY() {
        val progress = currProgress / totalProgress
        x = initialX + (newX - initialX) * (progress)
        y = initialY + (progress) * (newY - initialY)
    }

    fun isComplete(): Boolean {
        return totalProgress == RESET_PROGRESS
    }

    companion object {
        const val RESET_PROGRESS: Float = -100f
    }
}
