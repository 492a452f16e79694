/*
 * Holds session timing and progress values in a single process-wide mutable object.
 */
package com.valsavia.sense.session.model.session

object SessionInfo {

    var elapsedTime = 0L

    var absoluteProgress = 0.0
    var totalDuration: Long = 0
}
