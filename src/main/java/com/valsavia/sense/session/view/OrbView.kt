/*
 * Draws each Orb as a translucent yellow circle at its own position and current size. A touch on
 * the view marks every orb TOUCHED while the finger is down and NOT_TOUCHED when it lifts. Orb
 * movement and sizing live in the Orb objects; this view only reads them in onDraw and never calls
 * invalidate itself.
 */
package com.valsavia.sense.session.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.valsavia.sense.R
import com.valsavia.sense.session.model.orb.Orb
import com.valsavia.sense.session.model.orb.OrbState

class OrbView @JvmOverloads constructor(
        val orbs: List<Orb>,
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val yellow: Int = ContextCompat.getColor(context, R.color.yellow_F9D880)
    private val paint = Paint()

    init {
        paint.color = yellow
        // Alpha is set after color because setting the color also replaces the alpha; 60 of 255
        // makes the circles faint.
        paint.alpha = 60
        setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent): Boolean {
                // Returning true on ACTION_DOWN makes Android deliver the later ACTION_UP here;
                // other actions such as MOVE or CANCEL return false and leave orb states as they
                // are.
                when {
                    event.action == MotionEvent.ACTION_DOWN -> {
                        for (orb: Orb in orbs) {
                            orb.state = OrbState.TOUCHED
                        }
                        return true
                    }
                    event.action == MotionEvent.ACTION_UP -> {
                        for (orb: Orb in orbs) {
                            orb.state = OrbState.NOT_TOUCHED
                        }
                        return true
                    }
                    else -> return false
                }
            }
        })
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        for (orb: Orb in orbs) {
            // All orbs share one Paint, so every circle has the same color and alpha.
            canvas.drawCircle(orb.position.first, orb.position.second, orb.currSize, paint)
        }

    }
}
