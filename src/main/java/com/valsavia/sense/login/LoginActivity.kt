/*
 * Hosts the login and signup screens in one container and answers their navigation requests by
 * swapping fragments, opening an email app or leaving for onboarding. Callers start it for a
 * result: finishing after signup returns RESULT_CODE_SIGNUP, and finishing after login returns
 * RESULT_CODE_LOGIN. Login waits for the user store's onboarding status, bounded by a 15-second
 * timeout. The loginHandled flag lets whichever of the two arrives first decide. The subscription
 * and the posted callbacks are torn down in onDestroy.
 */
package com.valsavia.sense.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.Toast

import com.valsavia.sense.MainActivity
import com.valsavia.sense.NavIcon
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.base.SenseActivity
import com.valsavia.sense.base.SenseFragment
import com.valsavia.sense.fragment.WebviewFragment
import com.valsavia.sense.login.email.OpenEmailFragment
import com.valsavia.sense.login.login.LoginFragment
import com.valsavia.sense.login.login.LoginNavigator
import com.valsavia.sense.login.password.ForgotPasswordFragment
import com.valsavia.sense.login.signup.SignUpFragment
import com.valsavia.sense.onboarding.OnboardingActivity
import com.valsavia.sense.utils.Logger
import com.valsavia.sense.utils.MLog

import io.reactivex.disposables.Disposable

class LoginActivity : SenseActivity(), LoginNavigator, SenseFragment.NavigationCallback {

    /**
     * Subscription to onboarding status, set by logIn. It is null before logIn runs and again
     * after destruction.
     */
    private var disposable: Disposable? = null
    /**
     * Bound to the looper of the thread that constructs the activity. It runs both the email
     * fallback and the login timeout.
     */
    private val handler = Handler()
    /**
     * Set by handleLogin, so whichever of the status update and the timeout comes second does
     * nothing.
     */
    private var loginHandled = false

    companion object {
        private const val TAG = "Login"
        private const val GOTO_CREATE_KEY = "go_to_create"
        const val LOGIN_REQUEST_CODE = 27
        const val RESULT_CODE_LOGIN = 1
        const val RESULT_CODE_SIGNUP = 2
        private const val ONBOARDING_TIMEOUT_MS = 15000L

        /**
         * Uses startActivityForResult, so the caller receives RESULT_CODE_LOGIN or
         * RESULT_CODE_SIGNUP. goToSignup picks the first screen.
         */
        fun start(context: Activity, goToSignup: Boolean = false) {
            val intent = Intent(context, LoginActivity::class.java)
            intent.putExtra(GOTO_CREATE_KEY, goToSignup)
            context.startActivityForResult(intent, LOGIN_REQUEST_CODE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.full_screen_container)

        // A signup request opens on the signup screen; on recreation the fragment manager restores
        // whatever screen the user had reached.
        val startOnCreate = this.intent.getBooleanExtra(GOTO_CREATE_KEY, false)
        MLog.d(TAG, "goToCreate: $startOnCreate")
        if (startOnCreate && savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, SignUpFragment.newInstance())
                .commit()
        } else if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, LoginFragment.newInstance(false, null))
                .commit()
        }
    }

    override fun goToSignUp() {
        // Signup runs through onboarding in a cleared task instead. This activity finishes without
        // setting a result, so the caller sees the default canceled result.
        OnboardingActivity.startClearTask(this)
        finish()
    }

    override fun showTermsAndConditions() {
        // This replace adds no back stack entry, so Back leaves the activity rather than returning
        // to the previous screen.
        supportFragmentManager.beginTransaction().replace(
            R.id.container,
                WebviewFragment.newTosInstance()
            ).commit()
    }

    /**
     * Added to the back stack so Back returns to the screen that asked for it. A newly created
     * fragment has no tag yet, so the entry is unnamed.
     */
    override fun goToAlreadyHaveAccount(showAlreadyMember: Boolean, email: String?) {
        val fragment = LoginFragment.newInstance(showAlreadyMember, email)
        supportFragmentManager.beginTransaction().replace(
            R.id.container,
            fragment
        ).addToBackStack(fragment.tag).commit()
    }

    override fun goToForgotPassword(email: String) {
        val fragment = ForgotPasswordFragment.newInstance(email)
        supportFragmentManager.beginTransaction().replace(
            R.id.container,
            fragment
        ).addToBackStack(fragment.tag).commit()
    }

    override fun goToCheckEmail() {
        val fragment = OpenEmailFragment.newInstance()
        supportFragmentManager.beginTransaction().replace(
            R.id.container,
                fragment
            ).addToBackStack(fragment.tag).commit()
    }

    override fun openEmail() {
        // ACTION_MAIN with CATEGORY_APP_EMAIL opens an email app's main screen rather than
        // composing a message. startActivity throws when no such app is installed.
        val emailIntent = Intent(Intent.ACTION_MAIN)
        emailIntent.addCategory(Intent.CATEGORY_APP_EMAIL)
        try {
            startActivity(emailIntent)
        } catch (e: Exception) {
            Logger.logException(Exception("Could not open email: ${e.message}"))
            Toast.makeText(this, R.string.no_email_app, Toast.LENGTH_LONG).show()
            // Waits 6000 ms so the toast can be read before returning to the login screen; left
            // out if the activity's state was saved meanwhile.
            handler.postDelayed({
                if (!supportFragmentManager.isStateSaved) goToAlreadyHaveAccount(false, null)
            }, 6000)
        }
    }

    override fun hideNav() {

    }

    override fun showNav() {

    }

    override fun refreshNavIcons(selectedIcon: NavIcon) {

    }

    override fun logTag(): String {
        return TAG
    }

    override fun goToApp() {
        setResult(RESULT_CODE_SIGNUP)
        finish()
    }

    override fun logIn() {
        // The subscription is kept so onDestroy can dispose it once the activity finishes. The
        // current value is the signed-out session's; the account's follows once its user row is
        // stored.
        disposable = SenseApplication.getUserStore().onboardingObservable.skip(1).subscribe { onboardingCompleted ->
            if (!loginHandled) {
                handleLogin(onboardingCompleted)
            }
        }

        // If no status arrives within 15 s, login proceeds as if onboarding were not completed, so
        // the screen does not wait indefinitely.
        handler.postDelayed({
            if (!loginHandled) {
                Logger.logException(Exception("Timeout ($ONBOARDING_TIMEOUT_MS ms) exceeded waiting for onboarding status"))
                handleLogin(false)
            }
        }, ONBOARDING_TIMEOUT_MS)
    }

    private fun handleLogin(onboardingCompleted: Boolean) {
        // Set first, so a late status update or the timeout cannot start a second navigation.
        loginHandled = true

        if (onboardingCompleted) {
            // With onboarding completed, the user goes straight to the main screen in a cleared
            // task. Otherwise only the result tells the caller what happened.
            MainActivity.startClearTask(this)
        }
        setResult(RESULT_CODE_LOGIN)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops onboarding updates and the posted callbacks from reaching a destroyed activity.
        disposable?.dispose()
        disposable = null
        // Passing null removes every callback and message this handler holds.
        handler.removeCallbacksAndMessages(null)
    }

}
