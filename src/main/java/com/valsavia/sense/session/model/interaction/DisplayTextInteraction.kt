/*
 * Stateless Interaction marker; callers can only distinguish it by type.
 */
package com.valsavia.sense.session.model.interaction

class DisplayTextInteraction: Interaction
