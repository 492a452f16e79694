/*
 * Holds an episode's duration, three display flags and two Double-keyed maps of Interaction lists.
 */
package com.valsavia.sense.session.model.interaction

data class EpisodeData(
  val duration: Int,
  val showOrb: Boolean,
  val showPotato: Boolean,
  val showScrubber: Boolean,
  val markerMap: Map<Double, List<Interaction>>,
  val interactionMap: Map<Double, List<Interaction>>
)
