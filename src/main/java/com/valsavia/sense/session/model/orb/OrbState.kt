/*
 * Orb states; DONE_TOUCHED marks a leg that finished while touched.
 */
package com.valsavia.sense.session.model.orb

enum class OrbState {
  TOUCHED,
  NOT_TOUCHED,
  DONE,
  DONE_TOUCHED
}
