/*
 * Redeems a link login token as soon as the view model is constructed and reports progress through
 * state. The RedeemToken request runs on ioThread, and its result is handled on mainThread. If the
 * response carries an access token, a Firebase token and a uid, the access token is stored
 * app-wide and signUpHelper signs in. Otherwise state becomes ERROR. State moves from LOADING to
 * SUCCESS or ERROR. Both subscriptions share one CompositeDisposable that is released in
 * onCleared. The helpers and schedulers are constructor parameters with defaults, so they can be
 * replaced.
 */
package com.valsavia.sense.login.redeem

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.auth.FirebaseAuth
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.apollo.mutations.RedeemToken
import com.valsavia.sense.login.FirebaseLogInHelper
import com.valsavia.sense.login.signup.SignUpHelper
import com.valsavia.sense.store.UserStore
import com.valsavia.sense.utils.Logger
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class RedeemTokenViewModel(private val redeemToken: String,
                           private val signUpHelper: SignUpHelper = SignUpHelper(FirebaseLogInHelper(FirebaseAuth.getInstance())),
                           private val userStore: UserStore = SenseApplication.userStore,
                           private val ioThread: Scheduler = Schedulers.io(),
                           private val mainThread: Scheduler = AndroidSchedulers.mainThread()
) : ViewModel() {
    /**
     * setValue must run on the main thread. LOADING is set during construction, and later values
     * come from callbacks placed on mainThread by observeOn.
     */
    val state = MutableLiveData<RedeemState>()
    private var disposables = CompositeDisposable()

    enum class RedeemState {
        LOADING, SUCCESS, ERROR
    }

    init {
        redeemToken()
    }

    private fun redeemToken() {
        state.value = RedeemState.LOADING
        disposables.add(RedeemToken(redeemToken)
                .sendRequest()
                .subscribeOn(ioThread)
                .observeOn(mainThread)
                .subscribe({
                    val accessToken = it.data()?.redeemLinkLoginToken()?.accessToken()
                    val firebaseToken = it.data()?.redeemLinkLoginToken()?.firebaseToken()
                    // The account's uid (its Firestore key) comes from the response, as in the
                    // other log-in flows.
                    val uid = it.data()?.redeemLinkLoginToken()?.firstAnonymousUid()
                    when {
                        // If any one value is missing, for example a null firstAnonymousUid, state
                        // becomes ERROR and sign-in is never attempted.
                        accessToken != null && firebaseToken != null && uid != null -> {
                            // The access token is stored app-wide before sign-in starts, and it
                            // stays stored even if sign-in later fails.
                            SenseApplication.setAccessToken(accessToken)
                            signIn(accessToken, firebaseToken, uid)
                        }

                        else -> state.value = RedeemState.ERROR
                    }
                }, {
                    state.value = RedeemState.ERROR
                    // Only the message of the failure is kept, wrapped in a new Exception.
                    Logger.logException(Exception(it.message))
                }))
    }

    private fun signIn(accessToken: String,
                       firebaseToken: String,
                       uid: String) {
        disposables.add(signUpHelper
                .signInWithToken(accessToken, firebaseToken, uid)
                .subscribeOn(ioThread)
                .observeOn(mainThread)
                .subscribe({
                    // Active observers receive SUCCESS synchronously, before
                    // userStore.handleSignIn(it) runs.
                    state.value = RedeemState.SUCCESS
                    userStore.handleSignIn(it)
                }, {
                    state.value = RedeemState.ERROR
                    Logger.logException(Exception(it.message))
                }))
    }

    override fun onCleared() {
        super.onCleared()
        // Disposing cancels any request or sign-in still running, so no state is set after the
        // owner is gone.
        disposables.dispose()
    }
}
