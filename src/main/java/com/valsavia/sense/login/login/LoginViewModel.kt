/*
 * Drives sign-in as a chain of three asynchronous steps and reports progress through loginState;
 * each step subscribes on ioThread and is observed on mainThread. signIn asks the helper for a
 * LoginUser. handleFirebaseAuth stores that user's access token and fetches the account with
 * RefreshUser. handleGetUser then asks userStore for the signup platform, which decides between
 * creating an account and logging in. A failure at any step ends in ERROR through handleError. The
 * one exception is a sign-in error whose text holds the bad-password phrase, which ends in
 * BAD_CREDENTIALS and is not logged.
 */
package com.valsavia.sense.login.login

import android.util.Log

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.firebase.auth.FirebaseAuth
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.apollo.queries.RefreshUser
import com.valsavia.sense.login.FirebaseLogInHelper
import com.valsavia.sense.model.LoginUser
import com.valsavia.sense.store.UserStore
import com.valsavia.sense.utils.Logger
import com.valsavia.sense.utils.LoginException

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The schedulers and store have defaults, so other schedulers or another UserStore can be passed
 * in place of the io thread, the Android main thread and the application-wide store.
 */
class LoginViewModel constructor(
    private val ioThread: Scheduler = Schedulers.io(),
    private val mainThread: Scheduler = AndroidSchedulers.mainThread(),
    private val userStore: UserStore = SenseApplication.userStore
) : ViewModel() {

    enum class LoginState {
        LOADING, SUCCESS, ERROR, BAD_CREDENTIALS
    }

    /**
     * Every write here assigns value, which LiveData accepts only on the main thread, so each
     * callback that sets it is observed on mainThread.
     */
    val loginState = MutableLiveData<LoginState>()

    private var disposable: Disposable? = null

    protected var helper: LoginHelper = LoginHelper(FirebaseLogInHelper(FirebaseAuth.getInstance()))

    fun signIn(token: String, email: String, password: String) {
        loginState.value = LoginState.LOADING
        // Only this first subscription is stored in disposable; the RefreshUser and
        // signup-platform steps subscribe without keeping theirs.
        disposable = helper.signIn(token, email, password)
            .subscribeOn(ioThread)
            .observeOn(mainThread)
            .subscribe({
                handleFirebaseAuth(it)
            }, {
                // The match runs on toString, so it checks the exception class name as well as the
                // message; any error whose text lacks the phrase goes through handleError and
                // becomes ERROR.
                if (it.toString().contains("failed to password login")) {
                    loginState.value = LoginState.BAD_CREDENTIALS
                } else {
                    handleError(it)
                }
            })
    }

    private fun handleFirebaseAuth(loginUser: LoginUser) {
        // pull account info and set up login state
        SenseApplication.accessToken = loginUser.accessToken
        // The visit count is kept per uid and is bumped before the account query, so it changes
        // even if that query later fails.
        userStore.incrementAuthedVisitCount(loginUser.uid)
        RefreshUser().sendRequest()
            .subscribeOn(ioThread)
            .observeOn(mainThread)
            .subscribe({
                Log.d("LoginSignup", "GraphQL User query success: ${it.data()?.user()}")
                // A missing response, data or user gives empty strings rather than null, so
                // handleGetUser always receives non-null name and email.
                val name = it?.data()?.user()?.firstName() ?: ""
                val email = it?.data()?.user()?.emailAddress() ?: ""
                handleGetUser(name, email, loginUser)
            }, {
                handleError(it)
            })
    }

    private fun handleGetUser(name: String, email: String, loginUser: LoginUser) {
        // This starts the lookup for this uid, and the answer is read from
        // signupPlatformObservable below.
        userStore.checkSignupPlatform(loginUser.uid)
        userStore.signupPlatformObservable
            .subscribeOn(ioThread)
            .observeOn(mainThread)
            .subscribe({
                Log.d("LoginSignup", "LoginViewModel: signupPlatform: $it")
                // no recorded signup platform means this is a new account
                if (it.isEmpty()) {
                    userStore.handleCreateAccount(name, email, loginUser)

                    SenseApplication.events.track("signup")
                    Logger.logSignUpEvent(success = true)
                } else {
                    userStore.handleLogin(name, email, loginUser.uid)

                    SenseApplication.events.track("login")
                    Logger.logLoginEvent(success = true)
                }
                // SUCCESS is set only after one of the two branches has run, whether it created an
                // account or logged in.
                loginState.value = LoginState.SUCCESS
            }, {
                handleError(it)
            })
    }

    /**
     * ERROR is set first so the UI updates, then the failure is recorded as both an exception and
     * a failed login event.
     */
    private fun handleError(throwable: Throwable) {
        loginState.value = LoginState.ERROR
        Logger.logException(LoginException(throwable.message.orEmpty()))
        Logger.logLoginEvent(success = false)
    }

    override fun onCleared() {
        super.onCleared()
        disposable?.dispose()
        helper.clear()
    }
}
