/*
 * Holds an event name and its JSON properties. The Builder adds string properties into one
 * JSONObject, which build passes to the event as is. Each send creates a new FirebaseEventSender.
 */
package com.valsavia.sense.events

import org.json.JSONObject

/**
 * A named analytics event with JSON properties, sent through [FirebaseEventSender].
 */
class FirebaseEvent(val name: String, val properties: JSONObject) {

    companion object {
        const val NEW_ID = "anonymous_id_creation"
        const val LAUNCH = "app_foregrounded"
        const val SESSION_FINISHED = "sequencer_finished"
        const val SESSION_CANCELED = "sequencer_cancel"
    }

    fun send() {
        FirebaseEventSender(this).send()
    }

    data class Builder(var name: String) {
        val properties = JSONObject()

        fun property(key: String, value: String) = apply { properties.put(key, value) }

        fun build() = FirebaseEvent(name, properties)
    }
}
