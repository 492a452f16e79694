/*
 * Wraps Segment Analytics for the app. It identifies the user by id, name or email, resets that
 * identity, and tracks events, with page views tracked under a prefixed name. Each tracked event
 * carries Amplitude options that use the current visit's creation time as its session id. Each
 * event is also logged and, when the shared preference allows, posted as a toast item through a
 * handler on the main looper, so the toast is shown on the UI thread whichever thread called
 * track.
 */
package com.valsavia.sense.events

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.model.ToastItem
import com.segment.analytics.Analytics
import com.segment.analytics.Options
import com.segment.analytics.Properties
import com.segment.analytics.Traits
import java.util.HashMap

class Events {
    companion object {
        private const val TAG = "SegmentEvents"
        const val PAGE_VIEW_PREFIX = "load_"
    }

    private var handler: Handler? = null

    init {
        initHandler()
    }

    fun updateUserId(userId: String?) {
        Log.d(TAG, "LoginSignup updateUserId() userId: $userId")

        // Null or empty ids are dropped, so identify is never called with them.
        if (userId == null || userId.isEmpty()) return

        Analytics.with(SenseApplication.getAppContext()).identify(userId)
    }

    fun updateUserName(name: String?) {
        Log.d(TAG, "updateUserName() name: $name")

        if (name == null || name.isEmpty()) return

        Analytics.with(SenseApplication.getAppContext()).identify(Traits().putName(name))
    }

    fun updateUserEmail(email: String?) {
        Log.d(TAG, "updateUserEmail() email: $email")

        if (email == null || email.isEmpty()) return

        Analytics.with(SenseApplication.getAppContext()).identify(Traits().putEmail(email))
    }

    fun reset() {
        Log.d(TAG, "LoginSignup reset()")
        Analytics.with(SenseApplication.getAppContext()).reset()
    }

    fun trackPageView(pageName: String, properties: Properties? = null) {
        // For example, pageName "home" is tracked as the event "load_home".
        track("$PAGE_VIEW_PREFIX$pageName", properties)
    }

    fun track(event: String, properties: Properties? = null) {
        Analytics.with(SenseApplication.getAppContext()).track(event, properties, options)
        toastEvent(event, properties)
    }

    /**
     * This is recomputed on every read, so each track call first refreshes stale visit data and
     * then sends the current visit's timestamp as Amplitude's session_id.
     */
    private val options: Options
        get() {
            SenseApplication.getVisitStore().updateVisitDataIfStale()
            val amplitudeProps = HashMap<String, Any?>()
            amplitudeProps.put("session_id", SenseApplication.getVisitStore().timeCreated)
            return Options().setIntegrationOptions("Amplitude", amplitudeProps)
        }

    private fun initHandler() {
        handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(inputMessage: Message) {
                // Only toastEvent posts here, always with a ToastItem. A failure while displaying
                // is logged and swallowed so it does not reach the main looper.
                val eventItem = inputMessage.obj as ToastItem
                try {
                    SenseApplication.getToastManager().displayToast(eventItem)
                } catch (e: Exception) {
                    Log.e(TAG, "Error toasting event " + e)
                }

            }
        }
    }

    private fun toastEvent(eventName: String, properties: Properties? = null) {
        val sb = StringBuilder()
        if (properties != null) {
            val keys = properties.keys
            if (keys != null) {
                for (property in keys) {
                    // Each property becomes one "key: value" line, so {screen=home} gives "screen:
                    // home\n".
                    sb.append(property + ": " + properties[property] + "\n")
                }
            }
        }
        var message = if (properties != null) eventName + "\n" + sb.toString() else eventName
        Log.d(TAG, "--")
        Log.d(TAG, message)

        if (SenseApplication.getSharedPrefs().shouldDisplayEvents()) {
            val toastItem = ToastItem(eventName, sb.toString())
            val handler = this.handler
            if (handler != null) {
                // obtainMessage binds the message to this handler, so sendToTarget delivers it to
                // handleMessage on the main thread.
                val msg = handler.obtainMessage(0, toastItem)
                msg?.sendToTarget()
            }
        }
    }
}
