/*
 * Hosts the paywall in a full-screen container: it starts with PaywallFragment and swaps in the
 * terms, privacy and payment policy web pages on the back stack. Callers launch it with
 * startForResult and read the outcome in onActivityResult. close() finishes with RESULT_OK, and
 * closeWithError() finishes with PAYWALL_FAIL_RESULT_CODE. The navigation-bar callbacks are left
 * empty.
 */
package com.valsavia.sense.paywall

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.valsavia.sense.NavIcon
import com.valsavia.sense.R
import com.valsavia.sense.base.SenseActivity
import com.valsavia.sense.base.SenseFragment
import com.valsavia.sense.fragment.WebviewFragment

class PaywallActivity : SenseActivity(), PaywallNavigator, SenseFragment.NavigationCallback {
  companion object {
    const val TAG = "PaywallActivity"
    const val PAYWALL_REQUEST_CODE = 38
    const val PAYWALL_FAIL_RESULT_CODE = 38

    fun startForResult(context: Activity) {
      val intent = Intent(context, PaywallActivity::class.java)
      context.startActivityForResult(intent, PAYWALL_REQUEST_CODE)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.full_screen_container)
    // On recreation the fragment manager restores the existing fragment, so replacing it again
    // would discard that restored state.
    if (savedInstanceState == null) {
      supportFragmentManager.beginTransaction().replace(R.id.container, PaywallFragment()).commit()
    }
  }

  override fun showTermsOfService() {
    // Back returns to the paywall instead of closing the activity.
    supportFragmentManager.beginTransaction()
      .replace(R.id.container, WebviewFragment.newTosInstance())
      .addToBackStack(null)
      .commit()
  }

  override fun showPrivacyPolicy() {
    supportFragmentManager.beginTransaction()
      .replace(R.id.container, WebviewFragment.newPrivacyPolicyInstance())
      .addToBackStack(null)
      .commit()
  }

  override fun showPaymentPolicy() {
    supportFragmentManager.beginTransaction()
      .replace(R.id.container, WebviewFragment.newPaymentPolicyInstance())
      .addToBackStack(null)
      .commit()
  }

  override fun close() {
    setResult(Activity.RESULT_OK)
    finish()
  }

  override fun closeWithError() {
    setResult(PAYWALL_FAIL_RESULT_CODE)
    finish()
  }

  override fun hideNav() {}

  override fun logTag(): String {
    return TAG
  }

  override fun refreshNavIcons(selectedIcon: NavIcon) {}

  override fun showNav() {}
}
