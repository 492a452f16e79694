/*
 * Logs any bundle stream error as a new Exception carrying only its message.
 */
package com.valsavia.sense.training.course

import com.valsavia.sense.utils.Logger

import io.reactivex.functions.Consumer

object ObserveBundlesErrorHandler : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Logger.logException(Exception(t.message))
    }
}
