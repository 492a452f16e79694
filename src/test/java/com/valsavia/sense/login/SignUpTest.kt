/*
 * Drives LoginActivity's sign-up form through Robolectric and checks what each outcome leaves
 * behind: the activity's result, the account's user row, and Firestore fields under the device's
 * uid. Every test first calls Accounts.start(). The screen is opened with the go_to_create extra,
 * and signUp fills the form in a fixed order: the three text inputs, the birth date chosen in its
 * dialog, an idle of the main looper, then the sign-up tap. Results that depend on the backend
 * arrive asynchronously, so those checks wait through until before reading. The last two tests
 * build the activity with a controller so they can recreate or destroy it.
 */
package com.valsavia.sense.login

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.login.Accounts.field
import com.valsavia.sense.login.Accounts.find
import com.valsavia.sense.login.Accounts.uid
import com.valsavia.sense.login.Accounts.until
import com.valsavia.sense.login.login.LoginFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import io.reactivex.subjects.BehaviorSubject
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SignUpTest {
    /**
     * Casts a given activity to LoginActivity, or else launches a new one whose go_to_create extra
     * opens the sign-up form.
     */
    private fun signUpScreen(activity: Activity? = null): LoginActivity = activity as LoginActivity?
        ?: Accounts.launch(Intent(Accounts.app, LoginActivity::class.java).putExtra("go_to_create", true))

    /** Fills the form as a user does (the birth date through its picker) and taps sign up. */
    private fun signUp(screen: LoginActivity, name: String, email: String, password: String, birthYear: Int) {
        screen.find<EditText>(R.id.nameInput).setText(name)
        screen.find<EditText>(R.id.emailInput).setText(email)
        screen.find<EditText>(R.id.passwordInput).setText(password)
        // The birth date is not typed: clicking it opens a DatePickerDialog, which ShadowDialog
        // returns as the latest dialog.
        screen.find<View>(R.id.birthdateInput).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Month and day are fixed, so only the year differs between calls.
        picker.updateDate(birthYear, Calendar.JANUARY, 15)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Drains work that the positive button queued on the main looper, so the chosen date is in
        // the form before the sign-up tap reads it.
        shadowOf(Looper.getMainLooper()).idle()
        screen.find<View>(R.id.signUpButton).performClick()
    }

    @Test
    fun signUpCreatesTheAccountUnderTheDevicesUidAndGoesToTheApp() {
        Accounts.start()
        // Captured before sign-up; the firebaseId assertion shows the new account keeps this same
        // uid.
        val anonymousUid = uid()
        val screen = signUpScreen()
        signUp(screen, "Grace", "grace@example.com", "cobol59", 1990)

        // Sign-up ends by finishing the activity with RESULT_CODE_SIGNUP, but the user row is
        // written asynchronously, hence the second wait.
        until("sign up") { screen.isFinishing }
        assertEquals(LoginActivity.RESULT_CODE_SIGNUP, shadowOf(screen).resultCode)
        until("the account's user row") { Accounts.userRow() != null }
        val user = Accounts.userRow()!!
        assertEquals("grace@example.com", user.email)
        assertEquals("Grace", user.name)
        assertEquals(anonymousUid, user.firebaseId)
        assertEquals("Android", field(anonymousUid, "", "signup_platform"))
        // Compared as 1L because Firestore returns whole numbers as Long.
        assertEquals(1L, field(anonymousUid, "data/authed_visit", "visit_count"))
    }

    @Test
    fun fieldErrorsThenAnUnderageBirthDateLocksSignUpOut() {
        Accounts.start()
        val screen = signUpScreen()
        // With these inputs the email and password errors show while the name's stays hidden.
        signUp(screen, "Grace", "grace@example", "abc", 1990)
        assertEquals(View.GONE, screen.find<View>(R.id.nameError).visibility)
        assertEquals(View.VISIBLE, screen.find<View>(R.id.emailError).visibility)
        assertEquals(View.VISIBLE, screen.find<View>(R.id.passwordError).visibility)

        // The year is computed from today's, so this birth date stays ten years back whenever the
        // test runs and always triggers the lockout view.
        signUp(screen, "Grace", "grace@example.com", "cobol59", Calendar.getInstance().get(Calendar.YEAR) - 10)
        assertEquals(View.VISIBLE, screen.find<View>(R.id.coppaLockoutView).visibility)
        // The lockout is also recorded remotely, in a signup_attempt_date under data/coppa and a
        // date_of_birth_date on the user, so the test waits for those writes.
        until("the lockout documents") { field(uid(), "data/coppa", "signup_attempt_date") != null }
        assertNotNull(field(uid(), "", "date_of_birth_date"))

        // the lockout holds for a later attempt with an adult birth date
        signUp(screen, "Grace", "grace@example.com", "cobol59", 1990)
        // A hidden progress bar and an unfinished activity show that the adult retry does not go
        // through.
        assertEquals(View.VISIBLE, screen.find<View>(R.id.coppaLockoutView).visibility)
        assertEquals(View.GONE, screen.find<View>(R.id.progressBar).visibility)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun aTakenAddressGoesToLogInWithAWrongPasswordAndLogsInWithTheRightOne() {
        Accounts.start()
        // Registers the address first, so the sign-up below meets an existing account.
        Accounts.server.addAccount("ada@example.com", "engine1843", "Ada")
        val first = signUpScreen()
        signUp(first, "Ada", "ada@example.com", "babbage1", 1990)
        // A taken address with the wrong password swaps the container to LoginFragment instead of
        // finishing.
        until("the log-in screen") { first.supportFragmentManager.findFragmentById(R.id.container) is LoginFragment }
        // Flushes the fragment transaction so the LoginFragment's header and prefilled email exist
        // for the checks.
        first.supportFragmentManager.executePendingTransactions()
        assertEquals(first.getString(R.string.sign_in_looks_like), first.find<TextView>(R.id.signInHeader).text.toString())
        assertEquals("ada@example.com", first.find<EditText>(R.id.loginEmailInput).text.toString())

        // A fresh screen with the account's real password; this time the activity finishes and the
        // user row belongs to the current uid.
        val second = signUpScreen()
        signUp(second, "Ada", "ada@example.com", "engine1843", 1990)
        until("log in") { second.isFinishing }
        until("the account's user row") { Accounts.userRow() != null }
        assertEquals("ada@example.com", Accounts.userRow()!!.email)
        assertEquals(uid(), Accounts.userRow()!!.firebaseId)
    }

    @Test
    fun aRecreatedSignUpScreenKeepsTheLogInScreenTheUserOpened() {
        Accounts.start()
        // Built with a controller rather than signUpScreen so the test can recreate it.
        val controller = Robolectric.buildActivity(LoginActivity::class.java,
            Intent(Accounts.app, LoginActivity::class.java).putExtra("go_to_create", true)).setup()
        controller.get().find<View>(R.id.logIn).performClick()
        controller.get().supportFragmentManager.executePendingTransactions()
        // Recreation restores saved fragment state: the log-in fragment the user opened must
        // survive, even though the intent still carries go_to_create.
        controller.recreate()
        controller.get().supportFragmentManager.executePendingTransactions()
        assertTrue(controller.get().supportFragmentManager.findFragmentById(R.id.container) is LoginFragment)
    }

    @Test
    fun leavingTheSignUpScreenEndsItsStoreSubscription() {
        Accounts.start()
        val controller = Robolectric.buildActivity(LoginActivity::class.java,
            Intent(Accounts.app, LoginActivity::class.java).putExtra("go_to_create", true)).setup()
        // Reads the private coppaSubject by reflection; its observers show whether the screen is
        // still subscribed.
        val coppa = ReflectionHelpers.getField<BehaviorSubject<Boolean>>(SenseApplication.userStore, "coppaSubject")
        assertTrue(coppa.hasObservers())
        // Driving the lifecycle through destroy must release the screen's subscription, leaving
        // the subject with no observers.
        controller.pause().stop().destroy()
        assertFalse(coppa.hasObservers())
    }
}
