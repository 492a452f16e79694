/*
 * Turns four corner points into one filled, rounded closed path on a canvas.
 */
package com.valsavia.sense.potato

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

object PotatoPainter {
    fun paint(point1: PotatoPoint, point2: PotatoPoint, point3: PotatoPoint, point4: PotatoPoint, canvas: Canvas, paint: Paint) {
        drawCurve(point1, point2, point3, point4, canvas, paint)
    }

    /**
     * The path starts at the midpoint of the last and first corners and ends back there, each
     * quadratic segment using a corner as its control point, so the curve bends toward each corner
     * without passing through it. A final straight line to the fourth corner is added before
     * filling.
     */
    private fun drawCurve(point1: PotatoPoint, point2: PotatoPoint, point3: PotatoPoint, point4: PotatoPoint, canvas: Canvas, paint: Paint) {
        val path = Path()
        val (midX, midY) = getMidpoint(point4, point1)
        path.moveTo(midX, midY)
        drawPoint(point1, point2, path)
        drawPoint(point2, point3, path)
        drawPoint(point3, point4, path)
        drawPoint(point4, point1, path)
        path.lineTo(point4.x, point4.y)
        canvas.drawPath(path, paint)
    }

    private fun drawPoint(point1: PotatoPoint, point2: PotatoPoint, path: Path) {
        val (midX, midY) = getMidpoint(point1, point2)
        path.quadTo(point1.x, point1.y, midX, midY)
    }

    private fun getMidpoint(point1: PotatoPoint, point2: PotatoPoint): Pair<Float, Float> {
        val midX = (point1.x + point2.x) / 2
        val midY = (point1.y + point2.y) / 2
        return midX to midY
    }
}
