/*
 * Draws two overlapping blobs sized from the full display, a big light one with a smaller yellow
 * one on top. Every draw posts a 24 ms callback that invalidates again, so drawing repeats while
 * the view is shown; the points move only while audio playback is flagged on, or when scroll
 * pushes them forward.
 */
package com.valsavia.sense.potato

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View

import androidx.core.content.ContextCompat

import com.valsavia.sense.R

class PotatoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    private val paint = Paint()
    private val screenWidth: Int
    private val screenHeight: Int

    private val darkYellowPoints: List<PotatoPoint>
    private val lightYellowPoints: List<PotatoPoint>

    private var isPlaying = false

    init {
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        paint.strokeWidth = 10f

        val metrics = DisplayMetrics()
        // The context must be an Activity, or this cast throws.
        val windowManager = (context as Activity).windowManager
        windowManager.defaultDisplay.getMetrics(metrics)
        screenWidth = metrics.widthPixels
        screenHeight = metrics.heightPixels

        darkYellowPoints = PotatoMaker.makeSmallPotato(screenWidth, screenHeight)
        lightYellowPoints = PotatoMaker.makeBigPotato(screenWidth, screenHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The big blob is painted first so the small one lies on top of it.
        paint.color = ContextCompat.getColor(context, R.color.sessionBlobBackground)
        PotatoPainter.paint(lightYellowPoints[0], lightYellowPoints[1], lightYellowPoints[2], lightYellowPoints[3], canvas, paint)

        paint.color = ContextCompat.getColor(context, R.color.highlightYellow)
        PotatoPainter.paint(darkYellowPoints[0], darkYellowPoints[1], darkYellowPoints[2], darkYellowPoints[3], canvas, paint)

        loop()
    }

    /**
     * Each draw schedules the next, so a new callback is posted for every onDraw.
     */
    private fun loop() {
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (isPlaying) {
                    tick()
                }
                invalidate()
            }

        }, 24)
    }

    private fun tick() {
        darkYellowPoints.forEach { it.tick() }
        lightYellowPoints.forEach { it.tick() }
    }

    /**
     * For each of the eight points, this adds one to that point's step count and then ticks all
     * points, so one call moves every point through eight ticks.
     */
    fun scroll() {
        darkYellowPoints.forEach {
            it.currProgress += 1
            tick()
        }
        lightYellowPoints.forEach {
            it.currProgress += 1
            tick()
        }
    }

    fun setAudioPlaying(isPlaying: Boolean) {
        this.isPlaying = isPlaying
    }
}
