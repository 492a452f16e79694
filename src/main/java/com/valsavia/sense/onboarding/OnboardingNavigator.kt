/*
 * Screen transitions that onboarding fragments ask their host activity to perform; login is the
 * default over signup.
 */
package com.valsavia.sense.onboarding

interface OnboardingNavigator {
  fun goToLoginActivity(goToSignup: Boolean = false)
  fun goToPreferences()
  fun goToRemindersOnboarding()
  fun goToConfirmation()
  fun goToBuildingTrainingPlan()
  fun goToMainActivity()
}
