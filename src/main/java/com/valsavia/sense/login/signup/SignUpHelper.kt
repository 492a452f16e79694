/*
 * Registers a user by email and password, or signs in with tokens. Each result is returned at once
 * as a Single<LoginUser> backed by a SingleSubject that later Rx callbacks complete.
 * validateEmailAndReg checks the address with ValidateEmail and then calls signUp. signUp sends
 * CreateUserAndLogIn and passes the returned tokens and uid to firebaseLogInHelper.
 * signInWithToken goes straight to that last step. Both requests subscribe on the io scheduler and
 * observe on the main thread. Each new request replaces the handle in the single disposable field.
 */
package com.valsavia.sense.login.signup

import android.util.Log
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.apollo.mutations.CreateUserAndLogIn
import com.valsavia.sense.apollo.queries.ValidateEmail
import com.valsavia.sense.login.FirebaseLogInHelper
import com.valsavia.sense.model.LoginUser
import com.valsavia.sense.store.UserStore
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject
import java.util.Date

class SignUpHelper(private val firebaseLogInHelper: FirebaseLogInHelper,
                   private val userStore: UserStore = SenseApplication.userStore) {

    private var disposable: Disposable? = null

    /**
     * A SingleSubject keeps its terminal event, so a caller that subscribes after it has finished
     * still receives the user or the error.
     */
    fun validateEmailAndReg(token: String, email: String, password: String, name: String, birthdate: Date): Single<LoginUser> {
        val userSubject = SingleSubject.create<LoginUser>()

        disposable = ValidateEmail(email)
                .sendRequest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->

                    val success = response.data()?.validateEmailAddress()?.valid() == true
                    if (success) {
                        signUp(token, email, password, name, false, userSubject, birthdate)
                        Log.d("LoginSignup", "GraphQL ValidateEmailAddress query success (email not taken)")
                    } else {
                        val validationFailureCode = response.data()?.validateEmailAddress()?.validationFailureCode()
                        // A taken address still goes on to signUp, but with failIfExists true, so
                        // a BAD_CREDENTIALS error there ends in WrongPasswordSignUpException. Any
                        // other code, including null, fails the subject.
                        if (validationFailureCode == ALREADY_TAKEN) {
                            signUp(token, email, password, name, true, userSubject, birthdate)
                            Log.d("LoginSignup", "GraphQL ValidateEmailAddress query success (email taken)")
                        } else {
                            val err = "ValidateEmail mutation error: $validationFailureCode"
                            Log.d("LoginSignup", "GraphQL ValidateEmailAddress query fail ($validationFailureCode)")
                            userSubject.onError(Exception(err))
                        }
                    }
                }, {
                    userSubject.onError(it)
                    Log.d("LoginSignup", "GraphQL ValidateEmailAddress query fail ($it)")
                })

        return userSubject
    }

    private fun signUp(anonymousToken: String, email: String, password: String,
                       name: String, failIfExists: Boolean,
                       userSubject: SingleSubject<LoginUser>,
                       birthday: Date): Single<LoginUser> {
        // The birthday is sent as whole seconds since the epoch. For example, 1,000,000,500 ms
        // becomes 1000000 by integer division, then 1000000.0.
        disposable = CreateUserAndLogIn(anonymousToken, email, name, password, (birthday.time / 1000).toDouble())
                .sendRequest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (!it.errors().isEmpty()) {
                        it.errors().forEach {
                            // Only a BAD_CREDENTIALS error while failIfExists is set stops the
                            // flow, and return@subscribe leaves the whole callback. Other errors
                            // are only logged, and the code goes on to read data, which may give
                            // null tokens.
                            if (failIfExists && it.message() == BAD_CREDENTIALS) {
                                userSubject.onError(WrongPasswordSignUpException())
                                Log.d("LoginSignup", "GraphQL CreateUserAndLogin mutation fail (bad credentials)")
                                return@subscribe
                            } else {
                                Log.d("LoginSignup", "GraphQL CreateUserAndLogin mutation fail: ${it.message()}")
                            }
                        }
                    }

                    val firebaseToken = it.data()?.passwordLogin()?.firebaseToken()
                    val accessToken = it.data()?.passwordLogin()?.accessToken()
                    val uid = it.data()?.passwordLogin()?.firstAnonymousUid()
                    Log.d("LoginSignup", "GraphQL CreateUserAndLogin mutation success (uid: $uid)")

                    // The last argument is true only when the address was not already taken
                    // (failIfExists false).
                    firebaseLogInHelper.logInWithToken(firebaseToken, accessToken, uid, userSubject, !failIfExists)
                }, {
                    userSubject.onError(it)
                })

        return userSubject
    }

    fun signInWithToken(accessToken: String?,
                        firebaseToken: String?,
                        uid: String?): Single<LoginUser> {
        val userSubject = SingleSubject.create<LoginUser>()
        // This method never completes userSubject itself. It only hands the subject, together with
        // the possibly null values, to logInWithToken.
        firebaseLogInHelper.logInWithToken(firebaseToken, accessToken, uid, userSubject)
        return userSubject
    }

    class WrongPasswordSignUpException : Exception()

    /**
     * Both constants are compared for exact equality: ALREADY_TAKEN with validationFailureCode,
     * and BAD_CREDENTIALS with a GraphQL error message.
     */
    companion object {
        const val ALREADY_TAKEN = "ADDRESS_ALREADY_TAKEN"
        const val BAD_CREDENTIALS = "failed to password login"
    }
}
