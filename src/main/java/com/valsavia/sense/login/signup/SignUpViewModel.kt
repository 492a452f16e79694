/*
 * Runs the sign-up screen's logic and reports each outcome through the signUpState and
 * invalidFields LiveData. signUp first validates the form, then checks an under-age lockout, and
 * only then runs the helper's registration on the io scheduler. The lockout flag is kept current
 * by a subscription opened in init on the user store's lockout observable. After registration
 * succeeds, the user's signup platform decides between creating a new account and logging in to an
 * existing one. The init and registration subscriptions are held in one CompositeDisposable that
 * is disposed in onCleared.
 */
package com.valsavia.sense.login.signup

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.auth.FirebaseAuth
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.login.FirebaseLogInHelper
import com.valsavia.sense.store.UserStore
import com.valsavia.sense.utils.Logger
import com.valsavia.sense.utils.isUnderage
import com.valsavia.sense.utils.isValidEmail
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Date

/**
 * Schedulers and the store are constructor parameters with defaults, so other schedulers or a
 * different UserStore can be passed in place of the io/main-thread pair and
 * SenseApplication.userStore.
 */
class SignUpViewModel(val ioThread: Scheduler = Schedulers.io(),
                      val mainThread: Scheduler = AndroidSchedulers.mainThread(),
                      val userStore: UserStore = SenseApplication.userStore): ViewModel() {
  enum class SignUpState {
    INVALID_DATA,
    LOADING,
    SUCCESS_NEW_USER,
    SUCCESS_LOG_IN,
    WRONG_PASSWORD,
    COPPA_LOCKOUT,
    ERROR
  }

  enum class InvalidField {
    NAME, EMAIL, PASSWORD
  }

  private val disposables = CompositeDisposable()

  val signUpState = MutableLiveData<SignUpState>()

  val invalidFields = MutableLiveData<List<InvalidField>>()

  protected var helper: SignUpHelper

  private var isLockedOut = false

  init {
    // The helper is wired to the shared FirebaseAuth instance through FirebaseLogInHelper, and it
    // is the only path signUp uses to register.
    val firebaseAuth = FirebaseAuth.getInstance()
    val loginHelper = FirebaseLogInHelper(firebaseAuth)
    helper = SignUpHelper(loginHelper)

    // isLockedOut is written on the main thread, where signUp reads it, so the check in signUp
    // sees the latest value the store has emitted.
    disposables.add(userStore.coppaLockoutObservable.observeOn(mainThread).subscribe ({
      isLockedOut = it
    }))
  }

  /**
   * token is not validated here; it is passed straight to the helper's registration call.
   */
  fun signUp(token: String, email: String, password: String, name: String, birthdate: Date) {
    // validate inputs
    val invalidList = ArrayList<InvalidField>()

    if (name.isEmpty()) {
      invalidList.add(InvalidField.NAME)
    }

    if (!email.isValidEmail()) {
      invalidList.add(InvalidField.EMAIL)
    }

    // Passwords shorter than five characters are rejected, e.g. "abcd" (length 4) fails, while
    // "abcde" passes.
    if (password.length < 5) {
      invalidList.add(InvalidField.PASSWORD)
    }

    // All failing fields are reported together, e.g. an empty name with a four-character password
    // yields [NAME, PASSWORD]. The lockout checks below are not reached until the form is valid.
    if (invalidList.isNotEmpty()) {
      invalidFields.value = invalidList
      signUpState.value = SignUpState.INVALID_DATA
      return
    }

    if (isLockedOut) {
      signUpState.value = SignUpState.COPPA_LOCKOUT
      return
    }

    // An under-age birthdate shows the lockout and also passes the birthdate to the store's
    // handleSignInAttempt.
    if (birthdate.isUnderage()) {
      signUpState.value = SignUpState.COPPA_LOCKOUT
      userStore.handleSignInAttempt(birthdate)
      return
    }

    // sign up for app
    signUpState.value = SignUpState.LOADING
    // LOADING is set before the call, and the result is observed on the main thread because
    // LiveData.value may only be set there.
    disposables.add(helper.validateEmailAndReg(token, email, password, name, birthdate)
        .subscribeOn(ioThread)
        .observeOn(mainThread)
        .subscribe({ loginUser ->
            Log.d("LoginSignup", "SignUpViewModel: loginUser.isNewUser? ${loginUser.isNewUser}")
              // an empty signup platform means a new account,
              // otherwise the user is logging in to an existing one
              userStore.checkSignupPlatform(loginUser.uid)
              userStore.signupPlatformObservable
                  .subscribeOn(ioThread)
                  .observeOn(mainThread)
                  .subscribe({ platform ->
                    Log.d("LoginSignup", "SignUpViewModel: signupPlatform: $platform")
                    // An empty platform string means no account exists yet, so one is created; any
                    // other value is treated as a login.
                    if (platform.isEmpty()) {
                      // create new user
                      userStore.handleCreateAccount(name, email, loginUser)

                      SenseApplication.events.track("signup")
                      Logger.logSignUpEvent(true)
                      signUpState.value = SignUpState.SUCCESS_NEW_USER
                    } else {
                      userStore.handleLogin(name, email, loginUser.uid)

                      SenseApplication.events.track("login")
                      Logger.logLoginEvent(true)
                      signUpState.value = SignUpState.SUCCESS_LOG_IN
                    }
                  }, { e ->
                    val errorMessage = "SignUpViewModel error subscribing to newUserSingle: ${e.message}"
                    Logger.logException(Exception(errorMessage))
                    Logger.logSignUpEvent(false)
                    signUpState.value = SignUpState.ERROR
                  })
        }, { e ->
          Logger.logException(Exception(e.message))

          // Only the helper's wrong-password exception maps to WRONG_PASSWORD. Every other failure
          // becomes ERROR, and both cases log a failed sign-up.
          if (e is SignUpHelper.WrongPasswordSignUpException) {
            signUpState.value = SignUpState.WRONG_PASSWORD
          } else {
            signUpState.value = SignUpState.ERROR
          }

          Logger.logSignUpEvent(false)
        }))
  }

  override fun onCleared() {
    super.onCleared()
    disposables.dispose()
  }
}
