/*
 * Checks what the app posts as analytics events. Each server test starts a StandInServer, then
 * calls Host.install: the application is created lazily, so this brings it up after the singletons
 * are reset. SenseApplication.analyticsUrl is then pointed at the server before anything is sent.
 * Events are read back as the JSON bodies the server received, and the visit id in their
 * properties is compared across sends. The toast test needs no server and only checks what the
 * debug switch shows.
 */
package com.valsavia.sense.content

import android.content.Context
import android.widget.TextView
import com.segment.analytics.Properties
import com.valsavia.sense.Host
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.events.FirebaseEvent
import com.valsavia.sense.splash.LaunchActivity
import com.valsavia.sense.store.VisitStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.server.StandInServer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AnalyticsTest {
    /**
     * count is only a lower bound. Sample.until is given the condition that at least count bodies
     * have arrived, and then every body received so far is returned, each unwrapped to its "event"
     * object.
     */
    private fun posted(server: StandInServer, count: Int): List<JSONObject> {
        Sample.until { server.receivedEvents().size >= count }
        return server.receivedEvents().map { JSONObject(it).getJSONObject("event") }
    }

    /**
     * org.json throws if properties or visit is missing, so an event without a visit fails the
     * test here instead of comparing null.
     */
    private fun JSONObject.visit() = getJSONObject("properties").getJSONObject("visit").getString("id")

    @Test
    fun theLaunchPostsItsEventsWithTheVisitAndClient() {
        val server = StandInServer.start()
        Host.install()
        SenseApplication.analyticsUrl = server.eventsUrl
        Robolectric.buildActivity(LaunchActivity::class.java).setup()

        val events = posted(server, 2)
        // Compared as a set, so a repeated name does not fail this, but a third distinct name
        // does; the loop below then checks every event received.
        assertEquals(setOf("anonymous_id_creation", "app_foregrounded"), events.map { it.getString("name") }.toSet())
        for (event in events) {
            val properties = event.getJSONObject("properties")
            assertEquals(VisitStore.visitId, event.visit())
            assertEquals(SenseApplication.sharedPrefs.clientId, properties.getJSONObject("client").getString("id"))
            assertEquals(SenseApplication.packageInfo.versionName, properties.getString("app_version"))
        }
        server.stop()
    }

    @Test
    fun aVisitEndsAfterTwentyQuietMinutes() {
        val server = StandInServer.start()
        val app = Host.install()
        SenseApplication.analyticsUrl = server.eventsUrl
        ShadowLooper.idleMainLooper()
        // commit() writes synchronously, so the next send already reads the backdated timestamp.
        fun lastEventMinutesAgo(minutes: Long) = app.getSharedPreferences("LumosMFN", Context.MODE_PRIVATE).edit()
            .putLong("TIMESTAMP_LAST_EVENT_SENT", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(minutes)).commit()

        // 19 minutes is inside the twenty-minute window, so "first" must keep the visit the
        // startup events opened. The timestamp is then set to 21 minutes ago, so "second" must
        // start a new one.
        lastEventMinutesAgo(19)
        FirebaseEvent.Builder("first").build().send()
        lastEventMinutesAgo(21)
        FirebaseEvent.Builder("second").build().send()
        val visits = posted(server, 3).associate { it.getString("name") to it.visit() }
        assertEquals(visits["anonymous_id_creation"], visits["first"])
        assertNotEquals(visits["first"], visits["second"])
        server.stop()
    }

    @Test
    fun withTheDebugSwitchOnEventsShowAsToasts() {
        Host.install()
        SenseApplication.events.trackPageView("discovery_library")
        ShadowLooper.idleMainLooper()
        assertEquals(0, ShadowToast.shownToastCount())

        SenseApplication.sharedPrefs.setDisplayEvents(true)
        // With the switch on, each property becomes a "key: value" line, so this one-property
        // event gives a body of one line ending in a newline.
        SenseApplication.events.track("session_ready_to_play", Properties().putValue("bundle", "OnboardingCourse1_s1"))
        ShadowLooper.idleMainLooper()
        val toast = ShadowToast.getLatestToast().view!!
        assertEquals("session_ready_to_play", toast.findViewById<TextView>(R.id.toastTitle1)!!.text)
        assertEquals("bundle: OnboardingCourse1_s1\n", toast.findViewById<TextView>(R.id.toastBody1)!!.text)
    }
}
