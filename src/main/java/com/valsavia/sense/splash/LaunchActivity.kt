/*
 * Splash screen that picks the first real screen. onCreate starts resolving a dynamic link and
 * subscribes to the onboarding flag. After a fixed delay it checks for a Firebase token. If the
 * token is missing it polls once a second up to a retry limit, then swaps in OhShootFragment. Once
 * a token appears, goToNextActivity routes to main, onboarding or login. The async callbacks write
 * deeplinkHandled and goToOnboarding, and routing reads them, so their values depend on what has
 * arrived by then.
 */
package com.valsavia.sense.splash

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ProgressBar
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.valsavia.sense.MainActivity
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.base.SenseActivity
import com.valsavia.sense.login.LoginActivity
import com.valsavia.sense.login.redeem.RedeemTokenActivity
import com.valsavia.sense.onboarding.OnboardingActivity
import com.valsavia.sense.utils.Logger
import io.reactivex.disposables.CompositeDisposable

class LaunchActivity : SenseActivity() {
    private var disposables: CompositeDisposable? = null
    /**
     * Created with no Looper argument, so it binds to the thread that builds the activity (the
     * main thread), and posted runnables may touch views.
     */
    private val handler = Handler()
    /**
     * Only blocks routing if the link resolves before goToNextActivity runs; after that the redeem
     * flow has already been started alongside the normal route.
     */
    private var deeplinkHandled = false

    private var numRetries: Int = 0

    /**
     * Defaults to true, so a logged-out user is sent to onboarding if the observable has not
     * emitted by routing time.
     */
    private var goToOnboarding = true

    override fun logTag(): String {
        return TAG
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it applies before any views are created.
        setTheme(R.style.AppTheme)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch_no_animation)

        handleDeeplink()

        disposables = CompositeDisposable()
        // The subscription is kept in disposables so that onDestroy can dispose of it.
        disposables!!.add(SenseApplication.userStore.onboardingObservable.subscribe({ hasSeenOnboarding ->
            goToOnboarding = !hasSeenOnboarding
        }))

        handler.postDelayed(object : Runnable {
            override fun run() {
                if (!hasValidToken()) {
                    retryForValidToken()
                } else {
                    goToNextActivity()
                }
            }
        }, STATIC_DELAY_MS)
    }

    private fun handleDeeplink() {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener(this, object : OnSuccessListener<PendingDynamicLinkData> {
                    override fun onSuccess(pendingDynamicLinkData: PendingDynamicLinkData?) {
                        if (pendingDynamicLinkData != null) {
                            val deeplink = pendingDynamicLinkData.link
                            val redeemToken = deeplink?.getQueryParameter("token")
                            // An empty token parameter is treated the same as a missing one.
                            if (redeemToken != null && redeemToken.isNotEmpty()) {
                                deeplinkHandled = true
                                RedeemTokenActivity.redeem(redeemToken, this@LaunchActivity)
                            }
                        }
                    }
                })
                .addOnFailureListener(this, object : OnFailureListener {
                    override fun onFailure(e: Exception) {
                        Logger.logException(e)
                    }
                })
    }

    private fun hasValidToken(): Boolean {
        // Only checks for presence: anything other than the empty string passes, and the token's
        // content is not examined.
        return SenseApplication.firebaseToken != ""
    }

    private fun retryForValidToken() {
        val progressBar = findViewById<ProgressBar>(R.id.launchLoading)
        progressBar.visibility = View.VISIBLE

        // Worked timing: the first check runs 1 s after this post, and each miss with numRetries
        // below 5 bumps it and reposts. Checks at 1–5 s raise numRetries from 0 to 5, and the
        // check at 6 s shows the error. That is about 9 s after launch with the 3 s static delay.
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (!hasValidToken()) {

                    if (numRetries < TOTAL_NUM_RETRIES) {
                        numRetries++
                        handler.postDelayed(this, RETRY_DELAY_MS)
                    } else {
                        val oopsContainer = findViewById<View>(R.id.oopsContainer)
                        oopsContainer?.visibility = View.GONE

                        val progressBar = findViewById<View>(R.id.launchLoading)
                        progressBar?.visibility = View.GONE

                        val fragment = OhShootFragment.newInstance()

                        val transaction = supportFragmentManager.beginTransaction()
                        transaction.replace(R.id.container, fragment)
                        // The screen may be in the background with its state saved.
                        transaction.commitAllowingStateLoss()
                    }
                } else {
                    goToNextActivity()
                }
            }
        }, RETRY_DELAY_MS)
    }

    private fun goToNextActivity() {
        if (deeplinkHandled) {
            return
        }

        if (SenseApplication.userStore.isLoggedIn()) {
            MainActivity.start(this)
        } else if (goToOnboarding) {
            OnboardingActivity.start(this)
        } else {
            LoginActivity.start(this)
        }
        // Finishing removes the splash from the back stack, so Back does not return here.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables?.dispose()
        disposables = null
        // Routing and token polling stop with the activity.
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        const val TAG = "LaunchActivity"

        private const val STATIC_DELAY_MS = 3000L
        private const val RETRY_DELAY_MS = 1000L
        private const val TOTAL_NUM_RETRIES = 5

        fun startClearTask(context: Context) {
            val startIntent = Intent(context, LaunchActivity::class.java)
            // CLEAR_TASK only takes effect together with NEW_TASK; it discards the existing task
            // so LaunchActivity starts as its root.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(startIntent)
        }
    }
}
