/*
 * Runs a full sign-out and a second log-in for one account. After log-in and completed onboarding,
 * the settings log-out must remove the local user, leave an anonymous Firebase session and set the
 * manual sign-out flag. A second log-in must then go straight to MainActivity. The visit_count in
 * the account's authed_visit document separates a log-in (count 2) from a new sign-up.
 */
package com.valsavia.sense.login

import android.view.View
import com.google.firebase.auth.FirebaseAuth
import com.valsavia.sense.MainActivity
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.login.Accounts.field
import com.valsavia.sense.login.Accounts.find
import com.valsavia.sense.login.Accounts.uid
import com.valsavia.sense.login.Accounts.until
import com.valsavia.sense.onboarding.OnboardingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SignOutTest {
    @Test
    fun signOutFromSettingsForgetsTheAccountAndLoggingBackInGoesStraightToTheApp() {
        val app = Accounts.start()
        Accounts.server.addAccount("ada@example.com", "engine1843", "Ada")
        Accounts.logIn("ada@example.com", "engine1843")
        val account = uid()
        // The first log-in counts as one authed visit.
        assertEquals(1L, field(account, "data/authed_visit", "visit_count"))
        SenseApplication.userStore.setOnboardingComplete(true) // as the end of onboarding does
        // Waits until the flag reaches the account's Firestore flags document, so the later log-in
        // can find onboarding finished.
        until("onboarding recorded") { field(account, "flags/general", "onboarding") == true }

        MainActivity.reloadFragment(app, "settings")
        // reloadFragment starts MainActivity through the application, so the intent is taken from
        // the application's shadow and launched.
        val main = Accounts.launch<MainActivity>(shadowOf(app).nextStartedActivity)
        main.find<View>(R.id.logOut).performClick()
        assertEquals(OnboardingActivity::class.java.name, Accounts.started(main)!!.component!!.className)
        // Both conditions must hold: the local row is gone and Firebase is back on an anonymous
        // user.
        until("signed out") { Accounts.userRow() == null && FirebaseAuth.getInstance().currentUser?.isAnonymous == true }
        assertFalse(SenseApplication.userStore.isLoggedIn())
        assertTrue(SenseApplication.sharedPrefs.didManualSignOut())
        // Drains every intent queued on main and on the application, so the check after the next
        // log-in sees only what that log-in starts.
        while (Accounts.started(main) != null) Unit // what the closed main screen started

        // the same account again: a log-in (one more authed visit, not a second sign-up) that goes
        // straight to the app, since the account has finished onboarding
        val login = Accounts.logIn("ada@example.com", "engine1843")
        assertEquals(MainActivity::class.java.name, Accounts.started(login)!!.component!!.className)
        // One more visit on the same document, so the account was logged in again rather than
        // created anew.
        assertEquals(2L, field(account, "data/authed_visit", "visit_count"))
    }
}
