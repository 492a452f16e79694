/*
 * Builds a randomly shaped four-corner blob from this view's measured size and animates its
 * corners out to positions 100 px beyond every edge, so the fill covers the whole view, then back
 * again. init must run first: its layout listener creates both point lists and arms the outward
 * run, and handleTouchDown and animateBack later re-arm the points and restart one ticking chain
 * on the view's handler. Each tick moves the points and invalidates, and onDraw hands the four
 * corners to PotatoPainter.
 */
package com.valsavia.sense.potato

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class BackgroundPotato @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    internal var potato: List<PotatoPoint>? = null
    internal var fullBackgroundPotato: List<PotatoPoint>? = null

    private val paint = Paint()

    private var runAnimation = true

    internal var hasBeenDrawn = false
    private var animatingBack = false

    /**
     * Ticks every point about every 13 ms and reposts itself until the last point in the list
     * reports its run complete or runAnimation is false.
     */
    private val animRunnable: Runnable = object : Runnable {
        override fun run() {
            var shouldLoop = true
            potato?.apply {
                for (point in this) {
                    point.tick()
                    shouldLoop = !point.isComplete()
                }
            }
            invalidate()
            if (runAnimation && shouldLoop) {
                handler?.postDelayed(this, 13)
            }
        }
    }

    init {
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        paint.strokeWidth = 10f
    }

    /**
     * Call before the first layout: the listener only fires on a layout that gives this view a
     * non-zero measured size.
     */
    fun init(color: Int) {
        paint.color = color
        // Builds the shapes once the view has been measured
        addOnLayoutChangeListener(object : OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                if (v.measuredWidth > 0 && v.measuredHeight > 0) {
                    // Removed at once, so a later layout keeps the shape already drawn.
                    removeOnLayoutChangeListener(this)
                    potato = PotatoMaker.makeBackgroundPotato(width, height)
                    fullBackgroundPotato = PotatoMaker.makeFullBackgroundPotato(width, height)
                    initializeAnimation()
                    if (!hasBeenDrawn) {
                        invalidate()
                    }
                }
            }
        })
    }

    /**
     * Requires both lists from layout, or the !! checks throw; each run starts from the point's
     * first-ever position and takes 15 ticks toward the matching full-cover corner.
     */
    internal fun initializeAnimation() {
        potato!!.let {
            it[0].setOneTimeAnimation(fullBackgroundPotato!![0].x, fullBackgroundPotato!![0].y, 15f)
            it[1].setOneTimeAnimation(fullBackgroundPotato!![1].x, fullBackgroundPotato!![1].y, 15f)
            it[2].setOneTimeAnimation(fullBackgroundPotato!![2].x, fullBackgroundPotato!![2].y, 15f)
            it[3].setOneTimeAnimation(fullBackgroundPotato!![3].x, fullBackgroundPotato!![3].y, 15f)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        potato?.let {
            PotatoPainter.paint(it[0], it[1], it[2], it[3], canvas, paint)
            hasBeenDrawn = true
        }
    }

    /**
     * Restarts the outward run from the original shape; with no handler, because the view is not
     * attached, nothing is posted.
     */
    fun handleTouchDown() {
        runAnimation = true
        animatingBack = false
        initializeAnimation()
        handler?.removeCallbacks(animRunnable) // one chain of ticks at a time
        handler?.post(animRunnable)
    }

    /**
     * The animatingBack flag keeps repeated calls from reversing the points again; each later call
     * only restarts the ticking chain.
     */
    fun animateBack() {
        runAnimation = false
        if (!animatingBack) {
            potato?.apply {
                for (point in this) {
                    point.animateBack()
                }
            }
            animatingBack = true
        }

        runAnimation = true
        handler?.removeCallbacks(animRunnable)
        handler?.post(animRunnable)
    }
}
