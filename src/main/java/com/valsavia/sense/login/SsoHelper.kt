package com.valsavia.sense.login

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.util.Log

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.apollo.queries.FirebaseToken
import com.valsavia.sense.apollo.queries.RefreshUser
import com.valsavia.sense.model.LoginUser
import com.valsavia.sense.store.SharedPrefs
import com.valsavia.sense.utils.Logger
import com.valsavia.sense.utils.SsoException
import com.segment.analytics.Properties

import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

/**
 * Handles single sign on (Lumosity cognitive app <-> Sense app).
 * Takes the token returned by Lumosity, queries GraphQL for user info and a Firebase token,
 * and signs into Firebase with it. Failures are emitted on [ssoObservable].
 */
class SsoHelper(
    private val firebaseAuth: FirebaseAuth,
    private val sharedPrefs: SharedPrefs,
    private val ioThread: Scheduler = Schedulers.io()
) {

    companion object {
        const val TAG = "SsoLoginSignup"

        const val INTENT_TIMEOUT_MS: Long = 30000
        const val REQUEST_CODE = 123

        private const val OAUTH_PACKAGE = "com.valsavia.lumosity"
        private const val OAUTH_ACTIVITY = "$OAUTH_PACKAGE.activity.OauthActivity"
        private const val OAUTH_INTENT_TYPE = "text/plain"
        private const val OAUTH_INTENT_KEY = "oauth_request"
        private const val OAUTH_INTENT_VALUE = "lumos_token"
        private const val INTENT_RESULT_TOKEN_KEY = "token"
    }

    /** caller should observe this to know when sso login fails */
    private val ssoSubject = PublishSubject.create<Boolean>()
    /**
     * Exposes only the read side; a failure reaches only those subscribed when it happens, so a
     * later attempt does not see an earlier one's.
     */
    val ssoObservable: Observable<Boolean> = ssoSubject

    // set from the GraphQL User and FirebaseToken responses
    var firstName = ""
    var email = ""
    var token = ""
    var firstAnonymousUid = ""

    /**
     * try to start SSO intent and return true if we succeeded
     */
    fun sendSsoIntent(context: Activity): Boolean {
        // don't offer SSO if the user manually signed out
        if (sharedPrefs.didManualSignOut()) {
            return false
        }
        val intent = Intent()
        intent.type = OAUTH_INTENT_TYPE
        intent.putExtra(OAUTH_INTENT_KEY, OAUTH_INTENT_VALUE)
        // An explicit component targets the cognitive app's activity directly, so only that app
        // can receive the request.
        intent.component = ComponentName(OAUTH_PACKAGE, OAUTH_ACTIVITY)
        intent.action = Intent.ACTION_SEND
        try {
            // check that the target activity actually exists
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivityForResult(intent, REQUEST_CODE)
                Log.d(TAG, "Sending SSO intent....")
            } else {
                return false
            }
        } catch (e: ActivityNotFoundException) {
            Log.d(TAG, "SSO activity not found: " + e.message + " (cognitive app not installed)")
            return false
        }
        SenseApplication.getEvents().track("sso_started")
        return true
    }

    /** if this returns true, a login process for the user is in progress */
    fun validTokenReturned(resultCode: Int, data: Intent?): Boolean {
        if (resultCode == Activity.RESULT_OK) {
            val token = data?.getStringExtra(INTENT_RESULT_TOKEN_KEY)
            // A blank token counts as a failure just like a missing one; any other result code
            // returns false without logging.
            if (!token.isNullOrBlank()) {
                Log.d(TAG, "token returned, start login process...")
                loginWithSsoToken(token)
                return true
            } else {
                logSsoError("blank/null token: $token")
            }
        }
        return false
    }

    /** will send GraphQL User query and log in to Firebase if all goes well */
    fun loginWithSsoToken(ssoToken: String) {
        // The token is stored, and becomes the access token the GraphQL requests carry, before
        // the query.
        sharedPrefs.userToken = ssoToken
        SenseApplication.accessToken = ssoToken
        RefreshUser().sendRequest()
            .subscribeOn(ioThread)
            .subscribe(
                {
                    val user = it.data()?.user()
                    if (user == null) {
                        logSsoError("GraphQL User query returned null user")
                        ssoSubject.onNext(false)
                    } else {
                        Log.d(TAG, "GraphQL User query returned user $user")
                        firstName = user.firstName()
                        email = user.emailAddress()
                        // Chains the next step only after firstName and email are set, because
                        // checkIfNewMfnUser passes them on.
                        getFirebaseToken()
                    }
                },
                {
                    logSsoError("GraphQL User query fail: " + it.message)
                    ssoSubject.onNext(false)
                }
            )
    }

    /** on success will call firebase login */
    private fun getFirebaseToken() {
        FirebaseToken().sendRequest().subscribeOn(ioThread).subscribe(
            {
                val firebaseToken = it.data()?.firebaseToken()
                if (firebaseToken != null) {
                    token = firebaseToken.token()
                    // firstAnonymousUid is used later as the uid for both the signup platform
                    // lookup and the login.
                    firstAnonymousUid = firebaseToken.firstAnonymousUid()
                    Log.d(TAG, "FirebaseToken response: firstAnonymousUid: $firstAnonymousUid")
                    signInWithToken()
                } else {
                    logSsoError("GraphQL FirebaseToken query fail")
                    ssoSubject.onNext(false)
                }
            },
            {
                logSsoError("GraphQL FirebaseToken query fail: " + it.message)
                ssoSubject.onNext(false)
            }
        )
    }

    private fun signInWithToken() {
        // Signs out any current Firebase user first so the custom token sign-in replaces that
        // session.
        firebaseAuth.signOut()
        firebaseAuth.signInWithCustomToken(token).addOnCompleteListener { task ->

            val user = if (task.isSuccessful) task.result?.user else null
            Log.d(TAG, "FirebaseAuth.signInWithCustomToken user id: ${user?.uid}")

            if (user != null) {
                checkIfNewMfnUser(user)
            } else {
                logSsoError("FirebaseAuth.signInWithCustomToken fail")
                ssoSubject.onNext(false)
            }
        }
    }

    /**
     * Looks up the signup platform of the signed-in user, then hands off to the user store
     * to either create the account (no signup platform) or log the user in.
     */
    private fun checkIfNewMfnUser(user: FirebaseUser) {
        // The lookup is started before subscribing; results are expected through the observable
        // below.
        SenseApplication.getUserStore().checkSignupPlatform(firstAnonymousUid)

        SenseApplication.getUserStore().signupPlatformObservable
            .subscribeOn(ioThread)
            .subscribe(
                {
                    Log.d(TAG, "SsoHelper: signupPlatform: $it")
                    // An empty signup platform is tracked as a signup and any other value as a
                    // login, both tagged as sso.
                    val name = if (it.isEmpty()) "signup" else "login"
                    val properties = Properties().putValue("type", "sso")
                    SenseApplication.getEvents().track(name, properties)

                    // an empty signup platform means a new user
                    if (it.isEmpty()) {
                        val loginUser = LoginUser(
                            user,
                            firstAnonymousUid,
                            SenseApplication.getAccessToken(),
                            true /* is a firebase newUser*/
                        )
                        SenseApplication.getUserStore().handleCreateAccount(
                            firstName,
                            email,
                            loginUser
                        )
                    } else {
                        SenseApplication.getUserStore().handleLogin(
                            firstName,
                            email,
                            firstAnonymousUid
                        )
                    }
                },
                {
                    // Only this failure path skips logSsoError, so it is neither tracked as
                    // sso_failed nor logged as an exception.
                    ssoSubject.onNext(false)
                    Log.d(TAG, it.message.orEmpty())
                }
            )
    }

    /**
     * Records each failure both as an analytics event and as a logged exception with the same
     * message.
     */
    fun logSsoError(message: String) {
        SenseApplication.getEvents().track("sso_failed", Properties().putValue("error", message))
        Logger.logException(SsoException(message))
    }
}
