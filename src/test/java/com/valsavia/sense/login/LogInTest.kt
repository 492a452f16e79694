package com.valsavia.sense.login

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.login.Accounts.find
import com.valsavia.sense.login.Accounts.uid
import com.valsavia.sense.login.Accounts.until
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
class LogInTest {
    @Test
    fun logInWithEmailAndPasswordStoresTheAccountAndReturnsToTheCaller() {
        Accounts.start()
        // a password may begin or end with a space: sign-up keeps it as typed
        Accounts.server.addAccount("ada@example.com", "engine 1843 ", "Ada")
        // The address is padded with spaces and must still match the account, while the password's
        // spaces are part of it.
        val login = Accounts.logIn(" ada@example.com ", "engine 1843 ")

        assertEquals(LoginActivity.RESULT_CODE_LOGIN, shadowOf(login).resultCode)
        // The row with id 1; its firebaseId must equal the signed-in Firebase uid and it must not
        // be anonymous.
        val user = Accounts.userRow()!!
        assertEquals("Ada", user.name)
        assertEquals(uid(), user.firebaseId)
        assertFalse(user.isAnonymous)
    }

    @Test
    fun invalidEmailEmptyPasswordAndBadCredentialsKeepTheUserOnTheScreen() {
        val app = Accounts.start()
        Accounts.server.addAccount("ada@example.com", "engine1843", "Ada")
        val login = Accounts.launch<LoginActivity>(Intent(app, LoginActivity::class.java))
        val email = login.find<EditText>(R.id.loginEmailInput)
        val password = login.find<EditText>(R.id.loginPasswordInput)
        val button = login.find<View>(R.id.logInButton)

        email.setText("ada@example")
        // The button is disabled while the password is empty; once a password is typed, the tap
        // must be rejected for the address with a toast.
        assertFalse(button.isEnabled)
        password.setText("engine1843")
        button.performClick()
        until("invalid email toast") { Accounts.toast().contains(app.getString(R.string.enter_valid_email)) }

        email.setText("ada@example.com")
        // Differs from the stored password by one digit.
        password.setText("engine1842")
        button.performClick()
        until("bad credentials toast") { Accounts.toast().contains(app.getString(R.string.invalid_credentials)) }
        // After the rejection the button is usable again, the spinner is hidden, the activity
        // stays open and no user is logged in.
        assertTrue(button.isEnabled)
        assertEquals(View.GONE, login.find<View>(R.id.loginProgressBar).visibility)
        assertFalse(login.isFinishing)
        assertFalse(SenseApplication.userStore.isLoggedIn())
    }
}
