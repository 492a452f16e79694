/*
 * Draws a fixed list of particles as circles in one color, each with its own alpha, position and
 * size; the caller animates them by calling updateParticles once per frame, which respawns dead
 * particles, advances each one tick and requests a redraw.
 */
package com.valsavia.daylight.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.valsavia.sense.R
import com.valsavia.sense.session.model.particle.Particle
import com.valsavia.sense.session.model.particle.ParticleFactory
import com.valsavia.sense.session.model.particle.ParticleState

class ParticleView @JvmOverloads constructor(val particles: List<Particle>, context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    private val paint = Paint()
    private val color = ContextCompat.getColor(context, R.color.yellow_F9D880)

    init {
        paint.color = color
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        particles.forEach {
            paint.alpha = it.alpha
            canvas.drawCircle(it.position.first, it.position.second, it.size, paint)
        }
    }

    fun updateParticles(viewWidth: Int, viewHeight: Int) {
        particles.forEach {
            // A DEAD particle is reset with fresh random values sized to the view rather than
            // removed, so the list never changes size.
            if (it.state == ParticleState.DEAD) {
                it.reset(ParticleFactory.getRandomParticle(viewWidth, viewHeight))
            }

            it.tick()
        }

        invalidate()
    }
}
