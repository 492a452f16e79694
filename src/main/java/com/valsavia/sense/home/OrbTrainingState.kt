package com.valsavia.sense.home

/**
 * Training states for orb fragment
 */
enum class OrbTrainingState {
    /**
     * Ordered from start through four training steps to completion.
     */
    START_TRAINING, TRAINING_1, TRAINING_2, TRAINING_3, TRAINING_4,
    COMPLETED,
    NO_TRAINING
}
