/*
 * Lifecycle stages a Particle passes through, in this order, as its age grows.
 */
package com.valsavia.sense.session.model.particle

enum class ParticleState {
    UNSPAWNED, FADING_IN, CHILLIN, FADING_OUT, DEAD
}
