/*
 * Runs the PasswordLogin GraphQL mutation on the io scheduler and turns its outcome into a
 * Single<LoginUser>. The SingleSubject is returned at once. A response with GraphQL errors or a
 * failed request sends an error to it. A response without errors passes the returned firebase
 * token, access token and anonymous uid, together with the subject, to
 * FirebaseLogInHelper.logInWithToken, which is left to complete the subject. The subscription is
 * observed on the main thread, and clear disposes it.
 */
package com.valsavia.sense.login.login

import android.util.Log
import com.valsavia.sense.apollo.mutations.PasswordLogin
import com.valsavia.sense.login.FirebaseLogInHelper
import com.valsavia.sense.model.LoginUser
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject

class LoginHelper(
        private val logInHelper: FirebaseLogInHelper
) {

    /**
     * Only the most recent signIn subscription is kept, and that is the one clear disposes.
     */
    private var disposable: Disposable? = null

    fun signIn(token: String, email: String, password: String): Single<LoginUser> {
        val userSubject = SingleSubject.create<LoginUser>()
        disposable = PasswordLogin(token, email, password).sendRequest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    // These values may be null when data is absent. They are read before the error
                    // check and passed on unchanged.
                    val firebaseToken = it.data()?.passwordLogin()?.firebaseToken()
                    val accessToken = it.data()?.passwordLogin()?.accessToken()
                    val uid = it.data()?.passwordLogin()?.firstAnonymousUid()
                    if (it.errors().isNotEmpty()) {
                        Log.d("LoginSignup", "GraphQL PasswordLogin mutation fail")
                        // Only the first GraphQL error's message goes into the exception.
                        userSubject.onError(Exception("PasswordLogin mutation error: ${it.errors()[0].message()}"))
                    } else {
                        Log.d("LoginSignup", "GraphQL PasswordLogin mutation success (uid: $uid)")
                        logInHelper.logInWithToken(firebaseToken, accessToken, uid, userSubject)
                    }

                }) {
                    Log.d("LoginSignup", "GraphQL PasswordLogin mutation fail")
                    userSubject.onError(it)
                }

        return userSubject
    }

    /**
     * If this runs before the response arrives, the subject gets no signal from this request, so
     * subscribers to the returned Single are never notified.
     */
    fun clear() {
        disposable?.dispose()
    }
}
