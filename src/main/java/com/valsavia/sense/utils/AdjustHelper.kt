package com.valsavia.sense.utils

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent

/**
 * Attribution events sent through the Adjust SDK. Adjust drops them, with its own log line, until
 * the application has started it.
 */
object AdjustHelper {
    // Event tokens of the app's Adjust dashboard.
    private const val REGISTRATION_EVENT_TOKEN = "reg001"
    private const val FIRST_SESSION_COMPLETED_EVENT_TOKEN = "fsc001"

    private const val PARAM_FIREBASE_UID = "firebase_uid"
    private const val PARAM_USER_ID = "user_id"
    private const val PARAM_CLIENT_ID = "client_id"

    fun sendRegEvent(firebaseUid: String, clientId: String) {
        Adjust.trackEvent(AdjustEvent(REGISTRATION_EVENT_TOKEN).apply {
            addCallbackParameter(PARAM_FIREBASE_UID, firebaseUid)
            addCallbackParameter(PARAM_CLIENT_ID, clientId)
        })
    }

    fun sendFirstSessionCompletedEvent(userId: String, clientId: String) {
        Adjust.trackEvent(AdjustEvent(FIRST_SESSION_COMPLETED_EVENT_TOKEN).apply {
            addCallbackParameter(PARAM_USER_ID, userId)
            addCallbackParameter(PARAM_CLIENT_ID, clientId)
        })
    }
}
