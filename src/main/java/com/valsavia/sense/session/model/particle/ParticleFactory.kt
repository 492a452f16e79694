/*
 * Builds particles with a random lifetime, spawn delay, size, start and end points and peak alpha,
 * all fitted to a given screen width and height. It wraps 21 of them in a ParticleView.
 */
package com.valsavia.sense.session.model.particle

import android.content.Context
import com.valsavia.daylight.view.ParticleView
import java.util.Random

class ParticleFactory{
    companion object{

        @JvmStatic
        fun getRandomParticleView(context: Context, width: Int, height: Int): ParticleView {
            val particles = arrayListOf<Particle>()
            // 0..20 is inclusive, so 21 particles are made.
            for (x in 0..20) {
                particles.add(getRandomParticle(width, height))
            }
            return ParticleView(particles, context)
        }

        @JvmStatic
        fun getRandomParticle(width: Int, height: Int): Particle {
            val rand = Random()
            // Lifetime is 600 to 1199 ticks, and the age of -500 to -1 delays the spawn by up to
            // 500 ticks.
            val lifetime = rand.nextInt(600) + 600
            val initialAge = rand.nextInt(500) - 500

            val sizePercent = width * .02
            // For width 1080, sizePercent is 21.6 and the size is 5.4 plus 0 to 20; a width under
            // 50 makes the nextInt bound 0, which throws.
            val minSize: Float = (sizePercent.div(4) + rand.nextInt(sizePercent.toInt())).toFloat()

            // Start points stay 100 px inside each edge, and nextInt needs width and height above
            // 200.
            val startX: Float = (rand.nextInt(width - 200) + 100).toFloat()
            val startY: Float = (rand.nextInt(height - 200) + 100).toFloat()
            val spawnPoint: Pair<Float, Float> = Pair(startX, startY)


            val rangeX = width/4
            val rangeY = height/4

            // pick an end point within a range around the start point
            val xDiff: Float = rand.nextInt(rangeX) - (rangeX/2) + startX
            val yDiff: Float = rand.nextInt(rangeY) - (rangeY/2) + startY


            val endPoint: Pair<Float, Float> = Pair(xDiff, yDiff)


            // Peak alpha is 60 to 99.
            val maxOpacity = rand.nextInt(40) + 60

            return Particle(lifetime, initialAge, minSize, spawnPoint, endPoint, maxOpacity)
        }
    }
}
