/*
 * Field-less Interaction marker, recognisable solely through its class.
 */
package com.valsavia.sense.session.model.interaction

class EndEpisodeInteraction: Interaction
