/*
 * Sends custom analytics events, handled exceptions, breadcrumbs and a user id to the New Relic
 * agent, and mirrors recorded events to Logcat. Every call first checks NewRelic.isStarted(), so
 * calls made before the agent starts are dropped rather than queued. Boolean outcomes become a
 * "result" attribute holding a success or failure string.
 */
package com.valsavia.sense.utils

import android.util.Log
import com.newrelic.agent.android.NewRelic

object Logger {

    private val TAG = "Logger"

    private val SIGN_UP_EVENT = "LLSignUp"
    private val LOGIN_EVENT = "LLLogin"
    private val SESSION_STARTED_EVENT = "LLSessionStarted"
    private val ELAPSED_EVENT = "LLSessionElapsed"
    private val OH_SHOOT_EVENT = "LLShoot"

    private val ATTR_TIME = "elapsed"
    private val ATTR_TITLE = "title"
    private val ATTR_RESULT = "result"

    private val VALUE_SUCCESS = "success"
    private val VALUE_FAILURE = "failure"

    /**
     * Central gate for custom events: when the agent is not started the event is lost and only an
     * error is logged.
     */
    private fun recordEvent(eventType: String, eventName: String?, attrs: Map<String, Any>) {
        if (NewRelic.isStarted()) {
            NewRelic.recordCustomEvent(eventType, eventName, attrs)
            Log.d(TAG, "recordEvent: $eventType - $eventName - $attrs")
        } else {
            Log.e(TAG, "NewRelic not started! Could not recordEvent: $eventType")
        }
    }

    fun logElapsedEvent(elapsedTime: String) {
        recordEvent(ELAPSED_EVENT, null, mapOf(ATTR_TIME to elapsedTime))
    }

    fun logSessionStartedEvent(title: String?) {
        // A null title skips the event entirely, with nothing logged.
        if (title == null) {
            return
        }

        recordEvent(SESSION_STARTED_EVENT, null, mapOf(ATTR_TITLE to title))
    }

    fun logFirebaseTokenEvent(success: Boolean) {
        recordEvent(SIGN_UP_EVENT, null, mapOf(ATTR_RESULT to propString(success)))
    }

    fun logSignUpEvent(success: Boolean) {
        recordEvent(SIGN_UP_EVENT, null, mapOf(ATTR_RESULT to propString(success)))
    }

    fun setUserId(id: String?) {
        // A null id is ignored silently, even when the agent is running.
        if (NewRelic.isStarted() && id != null) {
            NewRelic.setUserId(id)
        }
    }

    fun logLoginEvent(success: Boolean) {
        recordEvent(LOGIN_EVENT, null, mapOf(ATTR_RESULT to propString(success)))
    }

    fun logException(e: Exception) {
        if (NewRelic.isStarted()) {
            NewRelic.recordHandledException(e)
            Log.w(TAG, "recordHandledException: $e")
        } else {
            Log.e(TAG, "NewRelic not started! Could not recordHandledException: $e")
        }

        // The message also becomes a breadcrumb; a null message adds none.
        log(e.message)
    }

    fun log(breadcrumb: String?) {
        // the breadcrumb may be null; in that case nothing is recorded.
        if (NewRelic.isStarted() && breadcrumb != null) {
            NewRelic.recordBreadcrumb(breadcrumb)
        }
    }

    fun logOhShootEvent() {
        recordEvent(OH_SHOOT_EVENT, null, emptyMap())
    }

    /**
     * For example, true maps to "success" and false to "failure".
     */
    private fun propString(success: Boolean): String = if (success) VALUE_SUCCESS else VALUE_FAILURE
}
