/*
 * Creates the four-corner point lists that the two blob views draw, in clockwise order: top,
 * right, bottom, left. The small and big shapes are fixed fractions of the screen and carry its
 * size so their points can wander, while the background shapes are in view pixels and carry no
 * screen size.
 */
package com.valsavia.sense.potato

import java.util.Random

class PotatoMaker {
    companion object {
        /**
         * Sits inside the screen: on a 1000 x 2000 screen the corners are (450, 250), (875, 750),
         * (550, 1250) and (125, 750).
         */
        fun makeSmallPotato(screenWidth: Int, screenHeight: Int): List<PotatoPoint> {
            return listOf(
                    PotatoPoint((screenWidth * .45).toFloat(), (screenHeight * .125).toFloat(), screenWidth.toFloat(), screenHeight.toFloat()),
                    PotatoPoint((screenWidth * .875).toFloat(), (screenHeight * .375).toFloat(), screenWidth.toFloat(), screenHeight.toFloat()),
                    PotatoPoint((screenWidth * .55).toFloat(), (screenHeight * .625).toFloat(), screenWidth.toFloat(), screenHeight.toFloat()),
                    PotatoPoint((screenWidth * .125).toFloat(), (screenHeight * .375).toFloat(), screenWidth.toFloat(), screenHeight.toFloat())
            )
        }

        /**
         * The right and left corners lie 15% past the screen edges, so this shape spills off both
         * sides.
         */
        fun makeBigPotato(screenWidth: Int, screenHeight: Int): List<PotatoPoint> {
            return listOf(
                    PotatoPoint((screenWidth * .5).toFloat(), (screenHeight * 0).toFloat(), screenWidth.toFloat(), screenHeight.toFloat()),
                    PotatoPoint((screenWidth * 1.15).toFloat(), (screenHeight * .4).toFloat(), screenWidth.toFloat(), screenHeight.toFloat()),
                    PotatoPoint((screenWidth * .5).toFloat(), (screenHeight * .8).toFloat(), screenWidth.toFloat(), screenHeight.toFloat()),
                    PotatoPoint((screenWidth * -0.15).toFloat(), (screenHeight * .425).toFloat(), screenWidth.toFloat(), screenHeight.toFloat())
            )
        }

        /**
         * The random offsets mean each call gives a different shape. Random.nextInt needs a
         * positive bound, so a view under 3 px wide or 5 px tall throws. Example, 900 x 600:
         * top-left x falls in 297..596 and y in -198..1, top-right x in 960..1079, bottom-left x
         * in -480..-361.
         */
        fun makeBackgroundPotato(viewWidth: Int, viewHeight: Int): List<PotatoPoint> {
            val buffer = .33

            val random = Random()
            val upperLeftX = random.nextInt(viewWidth / 3) + viewWidth * buffer
            val upperLeftY = random.nextInt(viewHeight / 3) - viewHeight * buffer

            // The right and left x values are scaled by the view height, not its width.
            val upperRightX = viewHeight * 1.6 + random.nextInt(viewHeight / 5)
            val upperRightY = random.nextInt(viewHeight / 4) - viewHeight * .2

            val lowerRightX = random.nextInt(viewWidth / 3) + viewWidth * buffer
            val lowerRightY = viewHeight * .9 + random.nextInt(viewHeight / 4)

            val lowerLeftX = -0.8 * viewHeight + random.nextInt(viewHeight / 5)
            val lowerLeftY = -0.2 * viewHeight + random.nextInt(viewHeight / 4)

            return listOf(
                    PotatoPoint(upperLeftX.toFloat(), upperLeftY.toFloat()),
                    PotatoPoint(upperRightX.toFloat(), upperRightY.toFloat()),
                    PotatoPoint(lowerRightX.toFloat(), lowerRightY.toFloat()),
                    PotatoPoint(lowerLeftX.toFloat(), lowerLeftY.toFloat())
            )
        }

        /**
         * Each corner sits 100 px outside the view, so a blob grown to these points covers every
         * edge.
         */
        fun makeFullBackgroundPotato(viewWidth: Int, viewHeight: Int): List<PotatoPoint> {
            val offset: Float = 100f
            return listOf(
                    PotatoPoint(-offset, -offset),
                    PotatoPoint(viewWidth + offset, -offset),
                    PotatoPoint(viewWidth + offset, viewHeight + offset),
                    PotatoPoint(-offset, viewHeight + offset)
            )
        }
    }
}
