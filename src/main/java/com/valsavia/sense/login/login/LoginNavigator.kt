/*
 * Navigation callbacks implemented by the activity hosting the login screens; its fragments cast
 * their context to this in onAttach.
 */
package com.valsavia.sense.login.login

interface LoginNavigator {
    fun goToApp()
    fun goToSignUp()
    fun goToForgotPassword(email: String)
    fun goToAlreadyHaveAccount(showAlreadyMember: Boolean, email: String?)
    fun goToCheckEmail()
    fun openEmail()
    fun logIn()
    fun showTermsAndConditions()
}
