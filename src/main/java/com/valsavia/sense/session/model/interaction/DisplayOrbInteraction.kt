/*
 * Stateless marker implementing Interaction, told apart only by its type.
 */
package com.valsavia.sense.session.model.interaction

class DisplayOrbInteraction: Interaction
