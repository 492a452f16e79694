/*
 * Keeps the app's picture of the current user in step across Firebase Auth, the local Room user
 * row, the GraphQL backend and RevenueCat purchases. refreshUser is the main entry point. It makes
 * sure a Firebase session exists, signing in anonymously if none does, then loads the stored user,
 * publishes it on userSubject and starts the FirebaseObserver, which feeds Firestore data into the
 * BehaviorSubjects that screens read through the public observables. currentUser is set only by
 * that DB read and cleared on sign-out. Most Firestore writes go through FirebaseHelper, keyed by
 * getFirebaseUserId, which prefers an anonymous Firebase UID over the stored one.
 */
package com.valsavia.sense.store

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.apollo.queries.FirebaseToken
import com.valsavia.sense.apollo.queries.RefreshUser
import com.valsavia.sense.database.User
import com.valsavia.sense.database.UserDao
import com.valsavia.sense.events.FirebaseEvent
import com.valsavia.sense.model.LoginUser
import com.valsavia.sense.model.Recommendation
import com.valsavia.sense.model.SessionHistory
import com.valsavia.sense.model.SubscriptionState
import com.valsavia.sense.training.TrainingItem
import com.valsavia.sense.utils.AdjustHelper
import com.valsavia.sense.utils.FirebaseHelper
import com.valsavia.sense.utils.FirebaseObserver
import com.valsavia.sense.utils.Logger
import com.valsavia.sense.utils.MLog
import com.revenuecat.purchases.PurchaserInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.identifyWith
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.SingleSubject
import java.util.Date

/**
 * ioThread runs the DAO insert and clear in handleCreateAccount and handleSignOut; it defaults to
 * the RxJava io scheduler, but a caller can pass a different one.
 */
class UserStore(internal val auth: FirebaseAuth, private val helper: FirebaseHelper, private val userDao: UserDao, private val sharedPrefs: SharedPrefs, private val ioThread: Scheduler = Schedulers.io()) {

    companion object {
        const val LOGIN_TAG = "LoginSignup"
    }

    /**
     * Set only by a successful userDao.getUser() read in refreshUser and reset to null in
     * handleSignOut. isLoggedIn tests only this field, so a Firebase session on its own, anonymous
     * or not, does not count as logged in.
     */
    var currentUser: User? = null
        private set
    private val userSubject = BehaviorSubject.create<User>()
    /**
     * The BehaviorSubject replays its latest User to each new subscriber, and distinctUntilChanged
     * drops a User that equals the one just sent, as judged by User's equals.
     */
    val userObservable = userSubject.distinctUntilChanged()

    private val mindfulDaysSubject = BehaviorSubject.create<Long>()
    val mindfulDaysObservable = mindfulDaysSubject.distinctUntilChanged()

    private val mindfulMinutesSubject = BehaviorSubject.create<Int>()
    val mindfulMinutesObservable = mindfulMinutesSubject.distinctUntilChanged()

    private val reasonSubject = BehaviorSubject.create<ArrayList<Long>>()
    val reasonObservable = reasonSubject.distinctUntilChanged()

    private val historySubject = BehaviorSubject.create<ArrayList<SessionHistory>>()
    val historyObservable = historySubject.distinctUntilChanged()

    private val todaysSessionsSubject = BehaviorSubject.create<ArrayList<String>>()
    val todaysSessionsObservable = todaysSessionsSubject.distinctUntilChanged()

    private val recommendationsSubject = BehaviorSubject.create<List<Recommendation>>()
    val recommendationsObservable = recommendationsSubject.distinctUntilChanged()

    private val onboardingSubject = BehaviorSubject.create<Boolean>()
    /**
     * Onboarding, admin, training plan, subscription, expiry and trial streams are exposed without
     * distinctUntilChanged, so a repeated value still reaches subscribers.
     */
    val onboardingObservable: Observable<Boolean> = onboardingSubject

    private val adminSubject = BehaviorSubject.create<Boolean>()
    val adminObservable: Observable<Boolean> = adminSubject

    private val trainingPlanSubject = BehaviorSubject.create<List<TrainingItem>>()
    val trainingPlanObservable: Observable<List<TrainingItem>> = trainingPlanSubject

    private val subscriptionSubject = BehaviorSubject.create<SubscriptionState>()
    val subscriptionObservable: Observable<SubscriptionState> = subscriptionSubject

    private val subscriptionExpSubject = BehaviorSubject.create<Timestamp>()
    val subscriptionExpObservable: Observable<Timestamp> = subscriptionExpSubject

    private val trialEligibleSubject = BehaviorSubject.create<Boolean>()
    val trialEligibleObservable: Observable<Boolean> = trialEligibleSubject

    /**
     * A SingleSubject delivers only its first value, so each check of the signup platform gets a
     * new one.
     */
    private var signupPlatformSubject = SingleSubject.create<String>()
    /**
     * The getter returns whichever subject is current at the time it is read. A caller must read
     * it after calling checkSignupPlatform, because a reference taken earlier points at the
     * replaced subject.
     */
    val signupPlatformObservable: Single<String> get() = signupPlatformSubject

    private val coppaSubject = BehaviorSubject.create<Boolean>()
    val coppaLockoutObservable = coppaSubject.distinctUntilChanged()

    /**
     * The observer receives this store and the subjects themselves, and Firestore listener results
     * arrive here through them. FirebaseFirestore.getInstance() runs when the field is
     * initialised, so the default Firebase app must exist before a UserStore is built.
     */
    private val firebaseObserver = FirebaseObserver(
            FirebaseFirestore.getInstance(),
            this,
            mindfulDaysSubject,
            mindfulMinutesSubject,
            historySubject,
            todaysSessionsSubject,
            reasonSubject,
            recommendationsSubject,
            onboardingSubject,
            adminSubject,
            trainingPlanSubject,
            subscriptionSubject,
            subscriptionExpSubject,
            trialEligibleSubject,
            coppaSubject)

    fun isLoggedIn(): Boolean {
        return (currentUser != null)
    }

    fun refreshUser() {
        refreshFirebaseToken()
        // refreshFirebaseToken only starts asynchronous auth work, so this DB read can finish
        // before or after the Firebase session and token are ready.
        userDao.getUser().subscribe({ user ->

            currentUser = user
            Log.d(LOGIN_TAG, "get DB user success")
            // Subscribers see the stored user only after currentUser is set, so any code they call
            // sees isLoggedIn() return true.
            userSubject.onNext(user)
            logUserData()

            // The subscription refresh runs only for a non-anonymous Firebase session. It also
            // needs currentUser, which was set just above.
            val lumosityUserId = getLumosityUserId()
            if (lumosityUserId != null) {
                SenseApplication.events.updateUserId(lumosityUserId)

                refreshSubscription()
            } else {
                Log.e(LOGIN_TAG, "lumosity user ID is not available")
            }

            SenseApplication.events.updateUserName(user.name)
            SenseApplication.events.updateUserEmail(user.email)

            Log.d("firebase uid", user.firebaseId.orEmpty())
            // The observer is keyed by the stored firebaseId, while the helper call two lines down
            // uses getFirebaseUserId. The two differ when the current Firebase session is
            // anonymous.
            firebaseObserver.observe(user.firebaseId)

            Logger.setUserId(user.firebaseId)
            helper.updateLastPlatform(getFirebaseUserId())
            OfferingsStore.fetchOfferings()
            // The backend check runs last, after the listeners are started, and it may replace the
            // Firebase session through resetFirebaseUid.
            verifyUserId()
        }, { _ ->
            /* No user could be read from the DB: fall back to an anonymous user */

            firebaseObserver.observeUserReasons(auth.getCurrentUser()?.getUid());
            // With no stored user, only reasons and onboarding are observed, under the current
            // Firebase UID. The UID is null if the anonymous sign-in started by
            // refreshFirebaseToken has not finished yet.
            firebaseObserver.observeOnboarding(auth.getCurrentUser()?.getUid());

            // This is the same placeholder that handleToken and handleSignOut publish. currentUser
            // is left unchanged here.
            val user = User(1, null, null, null, null, true)

            userSubject.onNext(user)
            Log.d(LOGIN_TAG, "get DB user fail, create anonUser: $user")
            logUserData()
        })
    }

    /**
     * Verify local user matches Lumosity user and backend firebase user.
     */
    private fun verifyUserId() {
        RefreshUser()
                .sendRequest()
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    val firebaseId = getFirebaseUserId()
                    // Subscription state is observed before the response is checked, so it starts
                    // even when the premium list below is missing.
                    firebaseObserver.observeSubscriptionState(firebaseId)

                    val user = response.data()?.user()
                    Log.d(LOGIN_TAG, "GraphQL User query success: $user (verifyUserId())")
                    logUserData()

                    // If the response has no user or no premium list, the exception ends this
                    // handler before the override rails are written and before the ID check runs.
                    val premiumItems: List<String> = user?.hasPremiumAccessTo()
                            ?: throw TypeCastException("null cannot be cast to non-null type kotlin.collections.List<kotlin.String>")
                    helper.updateSubscriptionOverrideRails(firebaseId, premiumItems)

                    // Verify the GraphQL user's ID matches the current user's Firebase UID.
                    val userId = user.id().toString()
                    val authId = auth.currentUser?.uid
                    // userId is never null here, so a missing Firebase user (authId null) always
                    // counts as a mismatch and leads to a session reset.
                    if (userId != authId) {
                        // The IDs don't match: refresh the Firebase session with a new custom token.
                        Log.w(LOGIN_TAG, "userId ($userId) != authId ($authId) " +
                                "resetFirebaseUid...")
                        resetFirebaseUid()
                    }
                }, { e ->
                    Log.d(LOGIN_TAG, "GraphQL User query fail: $e (verifyUserId())")
                    logUserData()
                    Logger.logException(Exception(e.message))
                })
    }

    /**
     * Fetches a new Firebase token and signs in again with it:
     * - FirebaseAuth.signOut()
     * - FirebaseAuth.signInWithCustomToken(<JWT>)
     */
    private fun resetFirebaseUid() {
        FirebaseToken()
                .sendRequest()
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->
                    Log.d(LOGIN_TAG, "GraphQL FirebaseToken query success")

                    // The session is replaced only when the backend returns a token; a null token
                    // leaves the current Firebase user in place.
                    val token = response.data()?.firebaseToken()?.token()
                    if (token != null) {
                        Log.d(LOGIN_TAG, "FirebaseAuth.signOut()")
                        Log.d(LOGIN_TAG, "FirebaseAuth.signInWithCustomToken()")
                        // signOut must come before signInWithCustomToken. The sign-in task is not
                        // awaited, so the logUserData call that follows may still show no Firebase
                        // user.
                        auth.signOut()
                        auth.signInWithCustomToken(token)
                        logUserData()
                    }
                }, { e ->
                    Log.d(LOGIN_TAG, "GraphQL FirebaseToken query fail: $e")
                    logUserData()
                    Logger.logException(Exception(e.message))
                })
    }

    fun refreshSubscription() {
        val user = currentUser

        if (user != null) {
            val lumosityUserId: String? = getLumosityUserId()
            if (lumosityUserId != null) {
                // The error callback is empty, so a failed identify leaves the Firestore
                // subscription flags untouched. The captured user.firebaseId is used as the key
                // instead of getFirebaseUserId.
                Purchases.sharedInstance.identifyWith(lumosityUserId, { }, { purchaserInfo ->
                    if (purchaserInfo.activeEntitlements.isNotEmpty()) {
                        markUserSubscriber(user.firebaseId)
                    } else {
                        markUserFree(user.firebaseId)
                    }
                    setActiveEntitlements(user.firebaseId, purchaserInfo)
                })
            }
        }
    }

    fun updateUserReasons(reasons: ArrayList<Long>) {
        helper.updateUserReasons(getFirebaseUserId(), reasons)
    }

    /**
     * There are two paths. With no Firebase user, the code signs in anonymously, fetches a token
     * and runs handleInitialLaunch. With an existing user, it fetches a token and runs
     * handleLaunch. getAccessToken(false) does not force a refresh, so a cached token that is
     * still valid can be returned.
     */
    private fun refreshFirebaseToken() {
        val currentFirebaseUser = this.auth.currentUser
        Log.d(LOGIN_TAG, "refreshFirebaseToken()")
        logUserData()

        /* Skip the first login routine if the current user is already signed in */
        if (currentFirebaseUser == null) {
            auth.signInAnonymously().addOnSuccessListener {
                Log.d(LOGIN_TAG, "FirebaseAuth.signInAnonymously success")
                logUserData()

                MLog.i("token", "auth result success")

                auth.getAccessToken(false).addOnSuccessListener {
                    Log.d(LOGIN_TAG, "FirebaseAuth.getAccessToken success")
                    logUserData()
                    MLog.i("token", "token received")
                    // A missing token is passed as an empty string, so handleToken still stores it
                    // and runs its not-logged-in setup.
                    handleToken(it.token ?: "")
                    Logger.logFirebaseTokenEvent(true)
                }.addOnFailureListener {
                    Log.d(LOGIN_TAG, "FirebaseAuth.getAccessToken fail: $it")
                    logUserData()
                    MLog.i("token", "token failed")
                    Logger.logFirebaseTokenEvent(false)
                }

                // handleInitialLaunch runs as soon as the anonymous sign-in succeeds and does not
                // wait for the token request.
                handleInitialLaunch()
            }.addOnFailureListener { e ->
                Log.d(LOGIN_TAG, "FirebaseAuth.signInAnonymously fail: $e")
                logUserData()
                MLog.i("token", "anonymous login failed")
                Logger.logException(e)
                Logger.logFirebaseTokenEvent(false)
            }
        } else {
            auth.getAccessToken(false).addOnSuccessListener {
                handleToken(it.token ?: "")
                Log.d(LOGIN_TAG, "FirebaseAuth.getAccessToken success 2")
                logUserData()
                handleLaunch()
            }.addOnFailureListener {
                Logger.logException(it)
                Log.d(LOGIN_TAG, "FirebaseAuth.getAccessToken fail 2: $it")
                logUserData()
            }
        }
    }

    /**
     * The token is stored app-wide. While no DB user is loaded, Firestore listeners start under
     * the current Firebase UID, or "" when there is no Firebase user, and the placeholder user is
     * published.
     */
    internal fun handleToken(tokenNullable: String?) {
        tokenNullable?.let { token ->
            SenseApplication.setFirebaseToken(token)

            if (!this.isLoggedIn()) {
                val uid = auth.currentUser?.getUid() ?: ""
                firebaseObserver.observeCoppaSignup(uid)
                firebaseObserver.observeSubscriptionState(uid)
                firebaseObserver.observeUserReasons(uid)
                // Room emits nothing when there is no user row, so the anonymous path publishes
                // the onboarding flag and the placeholder user itself.
                firebaseObserver.observeOnboarding(uid)
                userSubject.onNext(User(1, null, null, null, null, true))
            }
        }
    }

    /**
     * A fresh SingleSubject is made for each check, so every caller can receive its own single
     * result.
     */
    fun checkSignupPlatform(uid: String) {
        signupPlatformSubject = SingleSubject.create()
        firebaseObserver.checkSignupPlatform(uid, signupPlatformSubject)
    }

    /**
     * Runs only after a new anonymous session is created. It counts one visit and sends the
     * anonymous_id_creation event.
     */
    internal fun handleInitialLaunch() {
        helper.handleInitialLaunch(getFirebaseUserId())
        incrementVisitCount()
        FirebaseEvent.Builder("anonymous_id_creation").build().send()
    }

    private fun handleLaunch() {
        incrementVisitCount()
        // isLoggedIn reflects currentUser at the moment the token callback runs, which depends on
        // whether refreshUser's DB read has already finished.
        if (isLoggedIn()) {
            incrementAuthedVisitCount()
        }
    }

    /**
     * The explicit user.uid is passed to the helper and the visit counter, so these writes do not
     * depend on getFirebaseUserId. currentUser is not set here.
     */
    fun handleCreateAccount(name: String, email: String, user: LoginUser) {
        Log.d(LOGIN_TAG, "handleCreateAccount() uid: ${user.uid}")
        SenseApplication.accessToken = user.accessToken
        helper.handleCreateAccount(name, email, user.uid)
        incrementAuthedVisitCount(user.uid)
        AdjustHelper.sendRegEvent(user.firebaseUser.uid, sharedPrefs.clientId)

        // The stored row uses id 1 and the Firebase token that handleToken saved in
        // SenseApplication. The insert runs on ioThread, and a failure is only logged.
        Single.just(userDao).subscribeOn(ioThread).subscribe({ db ->
            db.insert(User(1, email, name, SenseApplication.getFirebaseToken(), user.uid, false, arrayListOf()))
        }, { e ->
            Logger.logException(Exception(e.message))
        })
    }

    fun handleLogin(name: String, email: String, uid: String) {
        helper.updateUserData(name, email, uid, userDao)
    }

    fun handleSignInAttempt(birthday: Date) {
        // The COPPA check is keyed by the current Firebase UID, which is null if there is no
        // Firebase session.
        helper.handleCoppaLockout(auth.currentUser?.uid, birthday)
    }

    fun handleSignIn(loginUser: LoginUser) {
        val firebaseUid = loginUser.firebaseUser.uid

        Log.d(LOGIN_TAG, "handleSignIn() firebaseUser.uid: $firebaseUid, uid: ${loginUser.uid}")
        SenseApplication.accessToken = loginUser.accessToken

        // updateUser is asynchronous, so the authed visit below is counted before the backend
        // profile is written to the DB.
        updateUser(loginUser.uid)

        incrementAuthedVisitCount(loginUser.uid)

    }

    private fun updateUser(userId: String) {
        RefreshUser()
                .sendRequest()
                .subscribeOn(Schedulers.io())
                .subscribe({ response ->

                    Log.d(LOGIN_TAG, "GraphQL User query success (updateUser($userId))")
                    val user = response.data()?.user()
                    // firstName and email stay null if the response has no user, and they are
                    // passed to the helper as they are.
                    val firstName = user?.firstName()
                    val email = user?.emailAddress()

                    helper.updateUserData(firstName, email, userId, userDao)
                    logUserData()
                }, { e ->
                    Log.d(LOGIN_TAG, "GraphQL User query fail: $e (updateUser($userId))")
                    logUserData()
                    Logger.logException(Exception(e.message))
                })
    }

    fun handleSignOut() {
        auth.signOut()

        // The placeholder user and the empty reason and training lists are published straight
        // away, so screens clear before the asynchronous DB clear finishes.
        userSubject.onNext(User(1, null, null, null, null, true))
        reasonSubject.onNext(arrayListOf())
        trainingPlanSubject.onNext(arrayListOf())

        firebaseObserver.unlisten()

        Single.just(userDao).subscribeOn(ioThread).subscribe({ db ->
            db.clear()
        }, { e ->
            Logger.logException(Exception(e.message))
        })

        // currentUser must be null before refreshFirebaseToken runs. That call then finds no
        // Firebase user, signs in anonymously and runs handleInitialLaunch, and handleToken treats
        // the new session as not logged in.
        currentUser = null

        refreshFirebaseToken()

        SenseApplication.events.reset()
        clearSharedPrefs()
        logUserData()

        Purchases.sharedInstance.reset()
        sharedPrefs.manualSignOut()
    }

    private fun clearSharedPrefs() {
        sharedPrefs.clearReminderData()
        sharedPrefs.clearLastMindfulDay()
        sharedPrefs.clearRateUsCtaClicked()
        // The stored user token is reset to an empty string, not removed.
        sharedPrefs.userToken = ""
    }

    fun saveSessionData(sessionData: MutableMap<String, Any>) {
        helper.updateSessionHistory(getFirebaseUserId(), sessionData)
        // The adjust check reads the mindful-days value already held by its subject; it does not
        // wait for the session write above.
        sendAdjustEventIfNecessary()
    }

    private fun sendAdjustEventIfNecessary() {
        var disposable: Disposable? = null

        // This is a one-shot read. The BehaviorSubject replays its latest value, or the
        // subscription waits for the first one, and the handler disposes itself after that first
        // item.
        disposable = mindfulDaysSubject.subscribeOn(Schedulers.io())
                .subscribe({
                    // A count of 0 mindful days is taken to mean this is the first completed
                    // session. The event is sent only for a non-anonymous user.
                    if (it != null && it == 0L) {
                        val lumosityUserId = getLumosityUserId()
                        if (lumosityUserId != null) {
                            AdjustHelper.sendFirstSessionCompletedEvent(lumosityUserId, sharedPrefs.clientId)
                        }
                    }

                    disposable!!.dispose()
                }, { e ->
                    Logger.logException(Exception(e.message))
                })

    }

    fun setUserAccess(newAccess: ArrayList<String>) {
        currentUser?.run {
            // ArrayList equality compares elements in order, so the same items in a different
            // order still trigger a write. Only the DB row is updated; currentUser keeps its old
            // access list.
            if (newAccess != this.access) {
                Single.just(userDao).subscribeOn(Schedulers.io()).subscribe({ db ->
                    db.update(this.withNewAccess(newAccess))
                }, { e ->
                    Logger.logException(Exception(e.message))
                })
            }
        }
    }

    fun setOnboardingComplete(isCompleted: Boolean) {
        helper.setOnboardingComplete(getFirebaseUserId(), isCompleted)
    }

    fun setInitialMindfulMinutesValue(mindfulMinutes: Int) {
        helper.setInitialMindfulMinutesValue(getFirebaseUserId(), mindfulMinutes)
    }

    fun incrementVisitCount(uid: String? = null) {
        Log.d(LOGIN_TAG, "incrementVisitCount($uid)")
        // An explicit uid takes precedence. Otherwise getFirebaseUserId is used, which can return
        // null.
        helper.updateVisit(uid ?: getFirebaseUserId())
    }

    fun incrementAuthedVisitCount(uid: String? = null) {
        Log.d(LOGIN_TAG, "incrementAuthedVisitCount($uid)")
        helper.updateAuthVisit(uid ?: getFirebaseUserId())
    }

    /**
     * Example: the stored firebaseId is "A" and the Firebase session is anonymous with uid "B", so
     * the result is "B". With a non-anonymous session the result is "A". With no stored user and a
     * non-anonymous session the result is null, and an error is logged.
     */
    private fun getFirebaseUserId(): String? {
        var firebaseUserId = currentUser?.firebaseId

        // Always prioritize the anonymous user first.
        if (auth.currentUser?.isAnonymous == true) {
            firebaseUserId = auth.currentUser?.uid
        }

        if (firebaseUserId == null) {
            Log.e(LOGIN_TAG, "getFirebaseUserId() firebaseUserId is NULL")
        }

        return firebaseUserId
    }

    /**
     * Unlike getFirebaseUserId, this reads only the Firebase session and never currentUser, so it
     * can return a value before the DB user has loaded.
     */
    private fun getLumosityUserId(): String? {
        val firebaseUser = auth.currentUser

        // An anonymous user has a Firebase UID, but it is not a Lumosity
        // user ID, so no ID is returned for it.
        val lumosityUserId: String? =
                if (firebaseUser != null && !firebaseUser.isAnonymous) {
                    firebaseUser.uid
                } else {
                    null
                }

        return lumosityUserId
    }

    /**
     * Writes a debug snapshot of both identities, the Firebase session and the DB row, framed by
     * "." lines. The snapshot includes the email and display name.
     */
    internal fun logUserData() {
        val firebaseUser: FirebaseUser? = auth.currentUser

        val firAuthUserData: String =
                if (firebaseUser != null) {
                    "uid=" + firebaseUser.uid + ", " +
                            "email=" + firebaseUser.email + ", " +
                            "name=" + firebaseUser.displayName + ", " +
                            "isAnonymous=" + firebaseUser.isAnonymous
                } else {
                    "null"
                }

        Log.d(LOGIN_TAG, ".")
        Log.d(LOGIN_TAG, "... FirebaseAuth.currentUser: $firAuthUserData")
        Log.d(LOGIN_TAG, "... currentUser (DB): ${currentUser?.toStringShort()}")
        Log.d(LOGIN_TAG, ".")
    }

    fun markTrainingPlanComplete(trainingPlanId: String, sessionBundleId: String) {
        val firebaseUserId = getFirebaseUserId()
        // One Timestamp is used for both writes, so the plan completion and the bundle's
        // last-completed time match exactly.
        val date = Timestamp.now()
        helper.markTrainingPlanComplete(firebaseUserId, trainingPlanId, date)
        helper.markSessionBundleLastCompleted(firebaseUserId, sessionBundleId, date)
    }

    private fun markUserFree(uid: String? = null) {
        val userId = uid ?: getFirebaseUserId()

        helper.markUserAsFree(userId)
    }

    /**
     * The order is: mark as subscriber, record expiries, mark the trial as started. A null uid
     * falls back to getFirebaseUserId in each step.
     */
    fun setFreeTrialStart(uid: String? = null, purchaserInfo: PurchaserInfo) {
        markUserSubscriber(uid)
        setActiveEntitlements(uid, purchaserInfo)
        setFreeTrialStarted(uid)
    }

    private fun markUserSubscriber(uid: String? = null) {
        val userId = uid ?: getFirebaseUserId()
        helper.markUserAsSubscriber(userId)
    }

    private fun setActiveEntitlements(uid: String? = null, purchaserInfo: PurchaserInfo) {
        val userId = uid ?: getFirebaseUserId()

        // Keys are SKUs from activeSubscriptions, and any SKU without an expiration date is left
        // out. For example, active SKUs "m" and "y" where only "m" has a date give {"m": that
        // date}.
        val dateByEntitlement: MutableMap<String, Date> = mutableMapOf()
        purchaserInfo.activeSubscriptions.forEach { sku ->
            purchaserInfo.getExpirationDateForSku(sku)?.let {
                dateByEntitlement[sku] = it
            }
        }

        helper.setActiveEntitlements(userId, dateByEntitlement)
    }

    private fun setFreeTrialStarted(uid: String? = null) {
        val userId = uid ?: getFirebaseUserId()
        helper.setFreeTrialStarted(userId)
    }
}
