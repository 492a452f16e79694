/*
 * Tests single sign-on from onboarding, where a token from a companion app logs the user in. Each
 * test registers the companion's OAuth activity with the shadow package manager, taps the
 * carousel's log-in link, and expects that activity to be started with an oauth_request extra. The
 * answer is then fed back through receiveResult. A known token must end on SsoFragment with the
 * account's user row under the current uid. A refused token falls back to LoginActivity, and
 * destroying onboarding during the request must keep anything further from starting.
 */
package com.valsavia.sense.login

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.valsavia.sense.R
import com.valsavia.sense.login.Accounts.find
import com.valsavia.sense.login.Accounts.uid
import com.valsavia.sense.login.Accounts.until
import com.valsavia.sense.onboarding.OnboardingActivity
import com.valsavia.sense.onboarding.SsoFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SsoTest {
    /** Onboarding's "I already have an account" with the companion app installed; returns its request. */
    private fun askTheCompanion(onboarding: OnboardingActivity): Intent {
        onboarding.find<View>(R.id.introCarouselLogin).performClick()
        // The tap must have started an activity; the !! fails the test right here otherwise.
        val request = Accounts.started(onboarding)!!
        assertEquals("lumos_token", request.getStringExtra("oauth_request"))
        return request
    }

    private fun onboardingWithTheCompanionInstalled(): OnboardingActivity {
        // Makes the companion's OAuth activity resolvable, as if that app were installed on the
        // device.
        shadowOf(Accounts.app.packageManager).addActivityIfNotPresent(
            ComponentName("com.valsavia.lumosity", "com.valsavia.lumosity.activity.OauthActivity"))
        return Accounts.launch(Intent(Accounts.app, OnboardingActivity::class.java))
    }

    private fun assertLoggedInAs(onboarding: OnboardingActivity, email: String) {
        // The waits run in order, first the SSO screen, then the user row, then the email on that
        // screen, because each one appears asynchronously.
        until("the SSO screen") { onboarding.supportFragmentManager.findFragmentById(R.id.container) is SsoFragment }
        until("the account's user row") { Accounts.userRow() != null }
        assertEquals(email, Accounts.userRow()!!.email)
        assertEquals(uid(), Accounts.userRow()!!.firebaseId)
        until("the account on the SSO screen") { onboarding.find<TextView>(R.id.ssoEmail).text.toString() == email }
        // After a successful log-in, nothing further has been launched.
        assertNull(Accounts.started(onboarding))
    }

    @Test
    fun theCompanionAppsTokenLogsTheAccountIn() {
        Accounts.start()
        val token = Accounts.server.addAccount("ada@example.com", "engine1843", "Ada")
        val onboarding = onboardingWithTheCompanionInstalled()
        val request = askTheCompanion(onboarding)
        assertEquals(ComponentName("com.valsavia.lumosity", "com.valsavia.lumosity.activity.OauthActivity"), request.component)

        // Returns the companion's answer as if its activity had finished with RESULT_OK and the
        // token the server issued.
        shadowOf(onboarding).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("token", token))
        assertLoggedInAs(onboarding, "ada@example.com")
    }

    @Test
    fun leavingOnboardingWhileTheCompanionIsAskedStartsNoLogInLater() {
        Accounts.start()
        shadowOf(Accounts.app.packageManager).addActivityIfNotPresent(
            ComponentName("com.valsavia.lumosity", "com.valsavia.lumosity.activity.OauthActivity"))
        val controller = Robolectric.buildActivity(OnboardingActivity::class.java, Intent(Accounts.app, OnboardingActivity::class.java)).setup()
        askTheCompanion(controller.get())
        controller.pause().stop().destroy()
        // Idles the main looper far past the moment of destruction, so any delayed work would
        // already have run.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS)
        assertNull(Accounts.started(controller.get()))
    }

    @Test
    fun aRefusedTokenFallsBackToLogInAndARetryStillLogsIn() {
        Accounts.start()
        val token = Accounts.server.addAccount("ada@example.com", "engine1843", "Ada")
        val onboarding = onboardingWithTheCompanionInstalled()
        // Sends back a token the server does not know, wrapped in an ordinary OK result.
        shadowOf(onboarding).receiveResult(askTheCompanion(onboarding), Activity.RESULT_OK, Intent().putExtra("token", "expired"))
        var next: Intent? = null
        // The fall-back starts asynchronously, so the check keeps polling until some intent
        // appears and then holds on to it for the assertion.
        until("the fall-back to log-in") { next = Accounts.started(onboarding); next != null }
        assertEquals(LoginActivity::class.java.name, next!!.component!!.className)
        onboarding.onBackPressed() // back from log-in, past the SSO screen, to the carousel
        // Flushes the back navigation so the carousel's log-in link is present for the retry.
        onboarding.supportFragmentManager.executePendingTransactions()

        // Even after a refusal, a second request must still reach the companion.
        val retry = askTheCompanion(onboarding)
        shadowOf(onboarding).receiveResult(retry, Activity.RESULT_OK, Intent().putExtra("token", token))
        assertLoggedInAs(onboarding, "ada@example.com")
    }
}
