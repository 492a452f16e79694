/*
 * Empty Interaction implementation; it carries no data beyond its class.
 */
package com.valsavia.sense.session.model.interaction

class DisplayScrubberInteraction: Interaction
