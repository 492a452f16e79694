/*
 * Turns a custom token into a Firebase sign-in and reports the outcome through a SingleSubject the
 * caller owns, so login and signup flows can wait on one success-or-error result.
 */
package com.valsavia.sense.login

import android.util.Log

import com.google.firebase.auth.FirebaseAuth
import com.valsavia.sense.model.LoginUser

import io.reactivex.subjects.SingleSubject

class FirebaseLogInHelper(private val auth: FirebaseAuth) {

    /**
     * Signs into Firebase with the given token, uid and access token. On success [userSubject]
     * emits a [LoginUser] carrying [isNewUser]; on failure it emits an error.
     */
    fun logInWithToken(
        firebaseToken: String?,
        accessToken: String?,
        uid: String?,
        userSubject: SingleSubject<LoginUser>,
        isNewUser: Boolean = false
    ) {
        // All three values must be non-null; if any is missing, the call fails at once without
        // contacting Firebase.
        if (firebaseToken != null && uid != null && accessToken != null) {
            auth.signInWithCustomToken(firebaseToken)
                .addOnCompleteListener { task ->
                    val user = if (task.isSuccessful) task.result?.user else null
                    if (user != null) {
                        Log.d("LoginSignup", "FirebaseAuth.signInWithCustomToken success")
                        // The LoginUser carries the uid and access token the caller passed in, not
                        // values read from the Firebase user.
                        userSubject.onSuccess(LoginUser(user, uid, accessToken, isNewUser))
                    } else {
                        Log.d("LoginSignup", "FirebaseAuth.signInWithCustomToken fail")
                        // A SingleSubject that has already terminated ignores further events, so
                        // each attempt needs a fresh subject.
                        userSubject.onError(Exception())
                    }
                }
        } else {
            Log.d("LoginSignup", "FirebaseLogInHelper.logInWithToken() fail: missing token or uid")
            userSubject.onError(Throwable())
        }
    }
}
