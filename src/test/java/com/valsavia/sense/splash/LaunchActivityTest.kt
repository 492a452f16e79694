/*
 * Starts LaunchActivity under Robolectric and checks where it routes. One test launches it from
 * the package's launcher intent, idles the main looper, and expects a stored Firebase token and a
 * started OnboardingActivity. The other destroys the activity before the looper runs and expects
 * nothing to start afterwards.
 */
package com.valsavia.sense.splash

import android.content.Intent
import com.valsavia.sense.Host
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.onboarding.OnboardingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LaunchActivityTest {
    @Test
    fun freshInstallSignsInAnonymouslyAndRoutesToOnboarding() {
        val app = Host.install()
        // The launcher intent is resolved from the manifest, so the next assertion checks that
        // LaunchActivity is the declared entry point.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LaunchActivity::class.java.name, launch.component!!.className)

        val activity = Robolectric.buildActivity(LaunchActivity::class.java, launch).setup().get()
        // Idling runs the main-thread callbacks, including Task results; until then no token is
        // stored and no activity is started.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)

        assertNotEquals("", SenseApplication.firebaseToken)
        val next: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun leavingTheSplashBeforeItRoutesStartsNothingLater() {
        Host.install()
        val controller = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        controller.pause().stop().destroy()
        // Ten seconds of idling lets any delayed callback fire after destroy, and none of them may
        // start an activity.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }
}
