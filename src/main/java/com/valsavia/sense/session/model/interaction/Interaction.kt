/*
 * Empty marker interface; implementers carry data only through their own fields.
 */
package com.valsavia.sense.session.model.interaction

interface Interaction
