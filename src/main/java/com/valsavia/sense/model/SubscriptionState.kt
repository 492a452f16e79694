/*
 * getState maps "subscribed" and "none" to states, and any other string, or null, gives UNKNOWN.
 */
package com.valsavia.sense.model

enum class SubscriptionState {
    FREE,
    SUBSCRIBER,
    UNKNOWN;

    companion object {
        fun getState(subscription: String?) = when(subscription) {
            "subscribed" -> SUBSCRIBER
            "none" -> FREE
            else -> UNKNOWN
        }
    }
}
