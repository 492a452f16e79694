/*
 * Covers the forgot-password flow of LoginActivity against the account server that Accounts.start
 * brings up. The address typed on the log-in screen carries over, sending the link moves to the
 * open-e-mail screen, and the open-e-mail button either starts an e-mail app or shows a toast when
 * none is installed. forgotPasswordScreen launches log-in, types the address, taps Forgot password
 * and waits for ForgotPasswordFragment to fill the container. The server records the link tokens
 * it sent, so a test can tell whether a request reached it.
 */
package com.valsavia.sense.login

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.valsavia.sense.R
import com.valsavia.sense.login.Accounts.find
import com.valsavia.sense.login.Accounts.until
import com.valsavia.sense.login.email.OpenEmailFragment
import com.valsavia.sense.login.password.ForgotPasswordFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ForgotPasswordTest {
    private fun forgotPasswordScreen(email: String): LoginActivity {
        val login = Accounts.launch<LoginActivity>(Intent(Accounts.app, LoginActivity::class.java))
        login.find<EditText>(R.id.loginEmailInput).setText(email)
        login.find<View>(R.id.forgotPassword).performClick()
        until("the forgot-password screen") { login.supportFragmentManager.findFragmentById(R.id.container) is ForgotPasswordFragment }
        return login
    }

    @Test
    fun forgotPasswordSendsALinkThenOpensTheEmailApp() {
        Accounts.start()
        Accounts.server.addAccount("ada@example.com", "engine1843", "Ada")
        // The leading space in the typed address must be gone once the address is copied into the
        // forgot-password field.
        val login = forgotPasswordScreen(" ada@example.com")
        assertEquals("ada@example.com", login.find<EditText>(R.id.emailInput).text.toString())

        login.find<View>(R.id.sendLink).performClick()
        until("the check-your-email screen") { login.supportFragmentManager.findFragmentById(R.id.container) is OpenEmailFragment }
        assertNotNull(Accounts.server.sentLinkLoginToken("ada@example.com"))

        login.find<View>(R.id.openEmail).performClick()
        // Accounts.started checks the activity's own starts first, then the application's.
        val email = Accounts.started(login)!!
        assertEquals(Intent.ACTION_MAIN, email.action)
        assertTrue(email.hasCategory(Intent.CATEGORY_APP_EMAIL))
    }

    @Test
    fun withNoEmailAppTheScreenCanBeLeftBeforeItGoesBackToLogIn() {
        Accounts.start()
        Accounts.server.addAccount("ada@example.com", "engine1843", "Ada")
        // With checkActivities on, starting an intent that no installed activity resolves fails,
        // so the e-mail intent has no handler here.
        shadowOf(Accounts.app).checkActivities(true) // no e-mail app
        val controller = Robolectric.buildActivity(LoginActivity::class.java, Intent(Accounts.app, LoginActivity::class.java)).setup()
        val login = controller.get()
        login.find<EditText>(R.id.loginEmailInput).setText("ada@example.com")
        login.find<View>(R.id.forgotPassword).performClick()
        until("the forgot-password screen") { login.supportFragmentManager.findFragmentById(R.id.container) is ForgotPasswordFragment }
        login.find<View>(R.id.sendLink).performClick()
        until("the check-your-email screen") { login.supportFragmentManager.findFragmentById(R.id.container) is OpenEmailFragment }

        login.find<View>(R.id.openEmail).performClick()
        assertEquals(login.getString(R.string.no_email_app), ShadowToast.getTextOfLatestToast())
        // The looper clock moves seven seconds while the activity is stopped; after it resumes,
        // the open-e-mail screen must still be shown rather than log-in.
        controller.pause().stop() // the user goes to the home screen
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS)
        controller.start().resume()
        assertTrue(login.supportFragmentManager.findFragmentById(R.id.container) is OpenEmailFragment)
    }

    @Test
    fun anInvalidOrUnknownAddressStaysOnTheScreen() {
        Accounts.start()
        // ada@ fails the address check on the device, so a toast is the only expected result.
        val login = forgotPasswordScreen("ada@")
        login.find<View>(R.id.sendLink).performClick()
        until("invalid email toast") { Accounts.toast().contains(login.getString(R.string.enter_valid_email)) }

        login.find<EditText>(R.id.emailInput).setText("nobody@example.com")
        login.find<View>(R.id.sendLink).performClick()
        until("the failed request") { login.find<View>(R.id.sendLink).isEnabled }
        assertEquals(View.GONE, login.find<View>(R.id.progressBar).visibility)
        assertTrue(login.supportFragmentManager.findFragmentById(R.id.container) is ForgotPasswordFragment)
        assertNull(Accounts.server.sentLinkLoginToken("nobody@example.com"))
    }
}
