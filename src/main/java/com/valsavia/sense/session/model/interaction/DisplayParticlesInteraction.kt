/*
 * Stateless Interaction marker with no fields, identified by type alone.
 */
package com.valsavia.sense.session.model.interaction

class DisplayParticlesInteraction : Interaction
