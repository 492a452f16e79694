/*
 * Interaction holding an audio file name and a Double duration, fixed at construction.
 */
package com.valsavia.sense.session.model.interaction

class PlayAudioInteraction(val audioFile: String, val duration: Double): Interaction
