/*
 * Models one particle whose life is counted in ticks. Each tick raises its age, then works out a
 * lifecycle state from age against lifetime, and from that state an alpha and a position. That
 * order matters, because alpha and position read the state just set. A negative starting age keeps
 * the particle UNSPAWNED until the age climbs to zero. reset copies another particle's settings
 * into this one so the object can be reused, and clears the derived fields.
 */
package com.valsavia.sense.session.model.particle

class Particle(private var lifetime: Int,
               var age: Int,
               var size: Float,
               var startPosition: Pair<Float, Float>,
               private var endPosition: Pair<Float, Float>,
               var maxAlpha: Int) {

    var state = ParticleState.UNSPAWNED
    var alpha = 0
    var position: Pair<Float, Float> = Pair(0f,0f)

    fun tick() {
        age++
        setState()
        setAlpha()
        setPosition()
    }

    private fun setState() {
        // Example with lifetime 800: age 0 to 200 is FADING_IN, 201 to 600 is CHILLIN, 601 to 800
        // is FADING_OUT, and above 800 is DEAD.
        state = if (age < 0) ParticleState.UNSPAWNED
        else if (age > lifetime) ParticleState.DEAD
        else if (age > lifetime.times(0.75)) ParticleState.FADING_OUT
        else if (age > lifetime.times(0.25)) ParticleState.CHILLIN
        else ParticleState.FADING_IN
    }

    private fun setAlpha() {
        // this method calculates a (linear) transition from max alpha to 0 for the fade in and fade out.

        alpha = when (state){
            ParticleState.FADING_IN -> getFadingInAlpha()
            ParticleState.CHILLIN -> maxAlpha
            ParticleState.FADING_OUT -> getFadingOutAlpha()
            else -> 0
        }
    }

    private fun getFadingInAlpha(): Int {
        val particleFadeInDur: Double = lifetime.times(0.25)
        // Fade-in fraction is age over a quarter of the lifetime, e.g. lifetime 800, age 100,
        // maxAlpha 80 gives 100/200 = 0.5 and alpha 40.
        val updatedAlphaPercentage: Double = age.div(particleFadeInDur)
        val updatedAlpha = maxAlpha.times(updatedAlphaPercentage)
        return updatedAlpha.toInt()

    }

    private fun getFadingOutAlpha(): Int {
        val totalFadeDuration: Int = lifetime
        val fadeOutConst: Double = totalFadeDuration.times(0.75)
        val fadeOutDur: Double = age - fadeOutConst

        // Fraction of the last quarter already used, e.g. lifetime 800, age 700: (700 - 600) / 200
        // = 0.5, so alpha is 80 - 40 = 40 when maxAlpha is 80; at age 800 it reaches 0.
        val secondsSpentFading = fadeOutDur / (totalFadeDuration.times(0.25))
        val updatedAlpha = maxAlpha.minus(maxAlpha.times(secondsSpentFading))
        return updatedAlpha.toInt()
    }

    private fun setPosition() {
        // Position is left untouched while UNSPAWNED or DEAD, so a dead particle keeps its last
        // position and an unspawned one keeps (0,0).
        if (state != ParticleState.UNSPAWNED && state != ParticleState.DEAD) {
            // when calculating the difference in position, we want it to get larger as the particle gets older (i.e. closer to end
            // time).

            val ageDivByLT: Float = age.toFloat() / lifetime
            // The offset is start minus end scaled by age/lifetime, so it is zero at age 0 and
            // equals the full start-minus-end difference at age equal to lifetime.
            val updatedPosX: Float = startPosition.first + ((startPosition.first - endPosition.first) * ageDivByLT)
            val updatedPosY: Float = startPosition.second + ((startPosition.second - endPosition.second) * ageDivByLT)

            position = Pair(updatedPosX, updatedPosY)
        }
    }

    /**
     * Reads the other particle's private fields, which Kotlin allows within the same class.
     */
    fun reset(newParticle: Particle) {
        lifetime = newParticle.lifetime
        age = newParticle.age
        size = newParticle.size
        startPosition = newParticle.startPosition
        endPosition = newParticle.endPosition
        maxAlpha = newParticle.maxAlpha

        // Derived fields are cleared so nothing from the old life shows until the next tick
        // recomputes them.
        state = ParticleState.UNSPAWNED
        alpha = 0
        position = Pair(0f, 0f)
    }
}
