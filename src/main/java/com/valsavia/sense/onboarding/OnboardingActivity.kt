/*
 * Hosts every onboarding screen in one container and acts as the OnboardingNavigator that those
 * fragments call to move on. It opens on either the intro carousel or the preferences screen. It
 * also runs an SSO attempt in which three outcomes race: a timeout, a loaded user, and a failure
 * signal from the SSO helper. The ssoInProgress flag makes sure only the first of these acts.
 * Results from the login, SSO and paywall activities arrive in onActivityResult, which chooses the
 * next fragment. The disposables and the timeout handler are released in onDestroy.
 */
package com.valsavia.sense.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import com.valsavia.sense.MainActivity
import com.valsavia.sense.NavIcon
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.base.SenseActivity
import com.valsavia.sense.base.SenseFragment
import com.valsavia.sense.fragment.PreferencesFragment
import com.valsavia.sense.login.LoginActivity
import com.valsavia.sense.login.SsoHelper
import com.valsavia.sense.paywall.PaywallActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class OnboardingActivity : SenseActivity(), SenseFragment.NavigationCallback, OnboardingNavigator {
  /**
   * Created in onCreate and nulled in onDestroy, so the non-null assertions below rely on being
   * called between those two.
   */
  private var disposables: CompositeDisposable? = null
  /**
   * Timeout callbacks are posted here; every success or failure path clears all of them with
   * removeCallbacksAndMessages(null).
   */
  private var ssoTimeoutHandler = Handler()
  /**
   * Set only by a login or signup result, and read by onBackPressed.
   */
  private var accountCreated = false
  /**
   * True from the start of an SSO attempt until the first success or failure handles it, so
   * LoginActivity starts at most once per attempt.
   */
  private var ssoInProgress = false
  /**
   * Passed to LoginActivity when SSO fails, so the fallback opens on signup or login as the caller
   * asked.
   */
  private var ssoGoToSignupOnFail = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.full_screen_container)

    disposables = CompositeDisposable()

    // After recreation the fragment manager restores the current fragment itself, and replacing it
    // again would throw that state away.
    if (savedInstanceState == null) {
      // With no extras or no flag this falls back to false, which shows the carousel.
      val showPreferences = intent.extras?.getBoolean(EXTRA_GO_TO_PREFS) ?: false
      val initialFragment = if (showPreferences) PreferencesFragment.newInstance(true)
      else IntroCarouselFragment.newInstance()

      // The first fragment is not put on the back stack, so pressing back on it leaves the
      // activity.
      supportFragmentManager.beginTransaction()
          .replace(R.id.container, initialFragment)
          .commit()
    }
  }

  override fun goToLoginActivity(goToSignup: Boolean) {
    Log.d("SsoLoginSignup", "goToLoginActivity() goToSignup: $goToSignup")

    // Both flags are set before the intent is sent because the immediate failure branch below
    // reads them.
    ssoGoToSignupOnFail = goToSignup
    ssoInProgress = true
    // If the SSO intent cannot be sent, the code goes straight to the login fallback without
    // arming the timeout.
    if (SenseApplication.ssoHelper.sendSsoIntent(this)) {
      waitForSsoLogin()
    } else {
      handleSsoFailed()
    }
  }

  private fun handleSsoFailed() {
    Log.d("SsoLoginSignup", "handleSsoFailed() ssoInProgress: $ssoInProgress")

    // Don't let both the failure callback and the timeout start up login activity
    if (ssoInProgress) {
      LoginActivity.start(this, ssoGoToSignupOnFail)
      ssoInProgress = false
    }
  }

  private fun waitForSsoLogin() {
    // Unless a success or failure removes it first, this fires after the helper's timeout and
    // falls back to login.
    ssoTimeoutHandler.postDelayed({
      SenseApplication.ssoHelper.logSsoError("failed to complete in 30000 ms")
      handleSsoFailed()
    }, SsoHelper.INTENT_TIMEOUT_MS)

    // Once a user is loaded, clear the timeout
    disposables!!.add(SenseApplication.appDatabase.userDao().getUser().subscribe { user ->
      ssoTimeoutHandler.removeCallbacksAndMessages(null)

      // Track the success event only while SSO is in progress, once: SSO is over
      if (ssoInProgress) {
        // The user subscription may emit again later; the cleared flag keeps this event from being
        // tracked twice.
        SenseApplication.events.track("sso_succeeded")
        ssoInProgress = false
      }
    })

    // If this SSO app fails to log us in, clear the timeout and start up login activity
    disposables!!.add(SenseApplication.ssoHelper.ssoObservable.subscribe { success ->
      if (!success) {
        // Clearing the timeout first stops it from calling handleSsoFailed a second time, though
        // the flag would also block that.
        ssoTimeoutHandler.removeCallbacksAndMessages(null)
        handleSsoFailed()
      }
    })
  }

  override fun goToPreferences() {
    loadFragment(PreferencesFragment.newInstance(true))
  }

  override fun goToRemindersOnboarding() {
    loadFragment(RemindersOnboardingFragment.newInstance())
  }

  override fun goToConfirmation() {
    loadFragment(ConfirmationFragment.newInstance())
  }

  override fun goToBuildingTrainingPlan() {
    // This is the only transition that skips the slide animation.
    loadFragment(GenerateTrainingPlanFragment.newInstance(), false)
  }

  override fun goToMainActivity() {
    MainActivity.start(this)
    // Finishing means back from the main screen does not return to onboarding.
    finish()
  }

  /**
   * Each call replaces the container and pushes the old screen on the back stack, so back returns
   * to it; the tag is the fragment's log tag.
   */
  private fun loadFragment(fragment: SenseFragment, animate: Boolean = true) {
    val transaction = supportFragmentManager.beginTransaction()
    if (animate) {
      transaction
      .setCustomAnimations(R.anim.right_to_left_enter, R.anim.right_to_left_exit,
          R.anim.left_to_right_enter, R.anim.left_to_right_exit)
    }
    transaction.replace(R.id.container, fragment, fragment.logTag())
        .addToBackStack("")
        .commit()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    when (requestCode) {
      SsoHelper.REQUEST_CODE -> {
        // SSO activity has returned, check for new session
        val validTokenReturned = SenseApplication.ssoHelper.validTokenReturned(resultCode, data)
        if (!validTokenReturned) {
          // Couldn't do sso, fall back to login
          ssoTimeoutHandler.removeCallbacksAndMessages(null)
          handleSsoFailed()
        } else {
          // Valid token returned, lets go!
          loadFragment(SsoFragment.newInstance(), false)
        }
      }
      // Result codes 1 and 2 both mark an account as created; 1 then picks the next screen from
      // the stored reasons, once: a later change of the reasons (e.g. saved on the preferences
      // screen) must not navigate again.
      LoginActivity.LOGIN_REQUEST_CODE -> {
        when (resultCode) {
          LoginActivity.RESULT_CODE_LOGIN -> {
            accountCreated = true
            disposables!!.add(SenseApplication.userStore.reasonObservable
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                  // An empty reasons value means none were chosen, so the user is sent to
                  // preferences to pick them; otherwise preferences are skipped.
                  if (it.isEmpty()) {
                    goToPreferences()
                  } else {
                    goToRemindersOnboarding()
                  }
                })
          }
          LoginActivity.RESULT_CODE_SIGNUP -> {
            accountCreated = true
            goToRemindersOnboarding()
          }
        }
      }
      // The next screen is the same whatever result code the paywall returns.
      PaywallActivity.PAYWALL_REQUEST_CODE -> goToRemindersOnboarding()
    }
  }

  override fun onBackPressed() {
    val fragment = supportFragmentManager.findFragmentById(R.id.container)
    // Once an account exists, back on the preferences screen closes onboarding instead of popping
    // to an earlier screen such as the carousel.
    if (accountCreated && fragment is PreferencesFragment) {
      finish()
    } else {
      super.onBackPressed()
    }
  }

  override fun onDestroy() {
    super.onDestroy()

    disposables?.dispose()
    disposables = null
    // This stops a pending timeout from starting LoginActivity after the activity is gone.
    ssoTimeoutHandler.removeCallbacksAndMessages(null)
  }

  override fun hideNav() {
    // no op
  }

  override fun showNav() {
    // no op
  }

  override fun refreshNavIcons(selectedIcon: NavIcon) {
    // no op
  }

  override fun logTag(): String {
    return TAG
  }

  companion object {
    private const val TAG = "onboarding"

    private const val EXTRA_GO_TO_PREFS = "go_to_prefs"

    fun start(context: Context) {
      context.startActivity(Intent(context, OnboardingActivity::class.java))
    }

    /**
     * The clear-task flag makes onboarding the only activity in the task, so back cannot reach
     * earlier screens.
     */
    fun startClearTask(context: Context) {
      val intent = Intent(context, OnboardingActivity::class.java)
          .apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK) }
      context.startActivity(intent)
    }

    /**
     * Opens this activity directly on the preferences page.
     */
    fun updatePreferencesForUser(context: Context) {
      context.startActivity(Intent(context, OnboardingActivity::class.java)
          .apply { putExtra(EXTRA_GO_TO_PREFS, true) })
    }
  }
}
