/*
 * On each ON_START of the lifecycle it observes, sends an app_foregrounded Firebase event, then
 * asks the user store to refresh the subscription.
 */
package com.valsavia.sense.base

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.valsavia.sense.SenseApplication
import com.valsavia.sense.events.FirebaseEvent

class AppLifecycleObserver : LifecycleObserver {
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        FirebaseEvent.Builder("app_foregrounded").build().send()
        SenseApplication.getUserStore().refreshSubscription()
    }
}
