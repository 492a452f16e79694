/*
 * Shows the redeem screen, takes the token from the launching intent, and hands it to a view model
 * created through RedeemTokenFactory. It then only reacts to the view model's state LiveData.
 * LOADING shows the progress view. SUCCESS opens the main screen on a cleared task. ERROR hides
 * the progress, shows a toast and returns to the launch screen after a delay. Other code enters
 * through redeem().
 */
package com.valsavia.sense.login.redeem

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.valsavia.sense.MainActivity
import com.valsavia.sense.R
import com.valsavia.sense.base.SenseActivity
import com.valsavia.sense.splash.LaunchActivity
import com.valsavia.sense.utils.showToast
import kotlinx.android.synthetic.main.redeem.*

class RedeemTokenActivity : SenseActivity() {
    companion object {
        const val TAG = "RedeemTokenActivity"
        private const val TOKEN_ARG = "tolkien"
        private const val FINISH_DELAY = 2000L

        /**
         * Puts the token under TOKEN_ARG, the same key onCreate reads it back from.
         */
        fun redeem(token: String, context: Context) = context.startActivity(
                Intent(context, RedeemTokenActivity::class.java).apply {
                    putExtra(TOKEN_ARG, token)
                })
    }

    private lateinit var viewModel: RedeemTokenViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.redeem)

        val token = intent.getStringExtra(TOKEN_ARG)
        // ViewModelProviders keeps one instance per activity across configuration changes, so a
        // rotation reuses the view model and its init does not redeem the token a second time.
        viewModel = ViewModelProviders.of(this, RedeemTokenFactory(token))
                .get(RedeemTokenViewModel::class.java)
        observe()
    }

    private fun observe() {
        viewModel.state.observe(this, Observer { newState ->
            when (newState) {
                RedeemTokenViewModel.RedeemState.SUCCESS -> {
                    MainActivity.startClearTask(this)
                    finish()
                }

                RedeemTokenViewModel.RedeemState.ERROR -> {
                    redeemProgress.visibility = View.GONE
                    showToast(R.string.something_wrong)
                    handleFail()
                }

                RedeemTokenViewModel.RedeemState.LOADING -> redeemProgress.visibility = View.VISIBLE
            }
        })
    }

    private fun handleFail() {
        // After FINISH_DELAY (2000 ms), with the error toast still showing, clears the task to the
        // launch screen and closes this activity.
        Handler().postDelayed({ LaunchActivity.startClearTask(this); finish() }, FINISH_DELAY)
    }

    override fun logTag(): String = TAG

}
