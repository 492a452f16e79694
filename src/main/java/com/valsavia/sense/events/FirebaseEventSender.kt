/*
 * Turns one FirebaseEvent into a JSON payload and posts it asynchronously with OkHttp to the app's
 * analytics endpoint. The constructor does all the building in order: it refreshes stale visit
 * data, gathers app, client and visit metadata, then merges the event properties with that
 * metadata under event.properties beside the event name. send only serializes the prebuilt
 * eventJSON, enqueues the request and logs the response or failure; nothing is retried.
 */
package com.valsavia.sense.events

import com.valsavia.sense.SenseApplication
import com.valsavia.sense.utils.MLog
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Responsible for sending Firebase events
 */
class FirebaseEventSender(val event: FirebaseEvent) {
    companion object {
        const val APP_NAME = "Daylight Android"
        const val TAG = "FirebaseEventSender"
        const val JSON_MEDIA_TYPE = "application/json; charset=utf-8"
    }
    private val metaData = JSONObject()
    protected val eventJSON = JSONObject()

    init {
        // This must run before constructMetaData so that the visit id and timestamp read there are
        // current.
        SenseApplication.getVisitStore().updateVisitDataIfStale()
        constructMetaData()
        createJSON()
    }

    private fun constructMetaData() {
        val clientId = SenseApplication.getSharedPrefs().clientId
        metaData.put("app_name", APP_NAME)
        metaData.put("app_version", SenseApplication.getPackageInfo().versionName)
        // This is set when the sender is constructed, not when send is called.
        metaData.put("time_stamp", System.currentTimeMillis())
        metaData.put("client_timestamp", SenseApplication.getSharedPrefs().clientTimestamp)

        val visitObject = JSONObject()
        visitObject.put("id", SenseApplication.getVisitStore().visitId)
        visitObject.put("timestamp", SenseApplication.getVisitStore().timeCreated)
        metaData.put("visit", visitObject)

        val clientObject = JSONObject()
        clientObject.put("id", clientId)
        clientObject.put("timestamp", SenseApplication.getSharedPrefs().clientTimestamp)
        metaData.put("client", clientObject)
    }

    private fun createJSON() {
        val properties = JSONObject()
        for (key in event.properties.keys()) {
            properties.put(key, event.properties[key])
        }

        // Metadata is copied after the event properties, so an event property with a metadata key
        // such as app_name is overwritten.
        for (key in metaData.keys()) {
            properties.put(key, metaData[key])
        }

        val jsonObject = JSONObject()
        jsonObject.put("name", event.name)
        jsonObject.put("properties", properties)
        eventJSON.put("event", jsonObject)
    }

    fun send() {
        MLog.d(TAG, "Raw event:\n\n" + event.name + "\n" + event.properties.toString(4))
        val body = RequestBody.create(MediaType.parse(JSON_MEDIA_TYPE), eventJSON.toString())

        val firebaseEndPoint = SenseApplication.firebaseAnalyticUrl()
        val request: Request = Request.Builder().url(firebaseEndPoint).post(body).build()

        val callback: Callback = object : Callback {
            override fun onResponse(call: Call?, response: Response) {
                // Reading the body consumes it. Both success and error codes are only logged.
                MLog.i(TAG, "response: ${response.body()?.string()}")
                MLog.i(TAG, "response code: ${response.code()}")
            }

            override fun onFailure(call: Call?, e: IOException?) {
                MLog.e(TAG, "exception: $e")
            }
        }
        MLog.d(TAG, "Sending event:\n ${eventJSON.toString(4)}")
        SenseApplication.getOkHttpClient().newCall(request).enqueue(callback)
    }
}
