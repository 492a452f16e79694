/*
 * Fills a FrameLayout with a ParticleView sized to the whole display. When animation is on, a
 * Handler loop asks the particle view to update about every 13 ms until this view is detached.
 * Animation is on if the constructor flag is true or the first attribute in the
 * FullScreenParticleView styleable is set true in XML. Setup runs in init, so particles exist as
 * soon as the view is built.
 */
package com.valsavia.sense.session.view

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.widget.FrameLayout
import com.valsavia.daylight.view.ParticleView
import com.valsavia.sense.R
import com.valsavia.sense.session.model.particle.ParticleFactory

class FullScreenParticleView @JvmOverloads constructor (context: Context,
                                                        private val attrs: AttributeSet? = null,
                                                        defStyleAttr: Int = 0,
                                                        private val animate: Boolean = false
                                                        ) : FrameLayout(context, attrs, defStyleAttr) {

    private lateinit var particleView: ParticleView
    private var viewHeight = 0
    private var viewWidth = 0

    /**
     * Set once on detach and never cleared, so reattaching does not restart the loop.
     */
    private var cancelled = false

    init {
        addParticles()
        if (shouldAnimate()) {
            initParticleLoop()
        }
    }

    private fun addParticles() {
        val displaymetrics = DisplayMetrics()
        // The context must be an Activity, or this cast throws ClassCastException.
        val windowManager = (context as Activity).windowManager
        windowManager.defaultDisplay.getMetrics(displaymetrics)


        viewHeight = displaymetrics.heightPixels
        viewWidth = displaymetrics.widthPixels

        particleView  = ParticleFactory.getRandomParticleView(context, viewWidth, viewHeight)

        addView(particleView)
    }

    private fun shouldAnimate(): Boolean {
        // The constructor flag short-circuits, so attributes are read only when it is false;
        // recycle sits in finally so the TypedArray is released even if reading throws.
        return animate || context.theme.obtainStyledAttributes(attrs, R.styleable.FullScreenParticleView, 0, 0).run{
            try {
                getBoolean(0,false)
            } finally {
                recycle()
            }
        }
    }

    private fun initParticleLoop() {
        // Handler() binds to the Looper of the thread building the view, so updates run on that
        // thread.
        val loopHandler = Handler()
        loopHandler.post(object : Runnable {
            override fun run() {
                // Checked before any work, so after detach the runnable neither updates nor
                // reposts itself.
                if (cancelled) return
                updateParticles()
                // Reposting itself keeps the loop going; 13 ms gives roughly 77 updates a second.
                loopHandler.postDelayed(this, 13) // delay in millis
            }
        })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cancelled = true // the view is gone: the loop ends
    }

    fun updateParticles(){
        particleView.updateParticles(viewWidth, viewHeight)
    }
}
