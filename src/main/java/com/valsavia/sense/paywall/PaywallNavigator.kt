/*
 * Actions the paywall screen asks its host activity to perform.
 */
package com.valsavia.sense.paywall

interface PaywallNavigator {
  fun showTermsOfService()
  fun showPrivacyPolicy()
  fun showPaymentPolicy()
  fun close()
  fun closeWithError()
}
