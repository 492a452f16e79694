package com.valsavia.sense.utils

import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.valsavia.sense.model.Recommendation
import com.valsavia.sense.model.SessionHistory
import com.valsavia.sense.model.SubscriptionState
import com.valsavia.sense.store.UserStore
import com.valsavia.sense.training.TrainingItem
import com.valsavia.sense.training.TrainingItemFactory
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.SingleSubject

/**
 * Listens to the user's documents under daylight_1/app/users/{uid}, the ones FirebaseHelper
 * writes, and pushes their values into the UserStore subjects. A missing document or field gives
 * the empty value (no reasons, onboarding not done, trial eligible...), so each subject emits as
 * soon as its listener reports. Listener callbacks arrive on the main thread.
 */
class FirebaseObserver(
    private val store: FirebaseFirestore,
    private val userStore: UserStore,
    private val mindfulDays: BehaviorSubject<Long>,
    private val mindfulMinutes: BehaviorSubject<Int>,
    private val history: BehaviorSubject<ArrayList<SessionHistory>>,
    private val todaysSessions: BehaviorSubject<ArrayList<String>>,
    private val reasons: BehaviorSubject<ArrayList<Long>>,
    private val recommendations: BehaviorSubject<List<Recommendation>>,
    private val onboarding: BehaviorSubject<Boolean>,
    private val admin: BehaviorSubject<Boolean>,
    private val trainingPlan: BehaviorSubject<List<TrainingItem>>,
    private val subscription: BehaviorSubject<SubscriptionState>,
    private val subscriptionExp: BehaviorSubject<Timestamp>,
    private val trialEligible: BehaviorSubject<Boolean>,
    private val coppa: BehaviorSubject<Boolean>
) {

    private val userRef by lazy {
        store.collection("daylight_1").document("app")
            .collection("users")
    }

    /**
     * One registration per name: observing again, e.g. under the account uid after the anonymous
     * one, replaces the earlier listener instead of adding a second.
     */
    private val registrations = HashMap<String, ListenerRegistration>()

    /**
     * Everything for a stored (logged-in) user.
     */
    fun observe(uid: String?) {
        if (uid == null) return
        observeUserReasons(uid)
        observeOnboarding(uid)
        observeSubscriptionState(uid)

        val user = userRef.document(uid)
        listen("access", user.addSnapshotListener { snapshot, _ ->
            userStore.setUserAccess(snapshot?.get("access") as ArrayList<String>? ?: arrayListOf())
        })
        listen("stats", user.collection("stats").document("general").addSnapshotListener { snapshot, _ ->
            mindfulMinutes.onNext((snapshot?.getLong("mindful_minutes") ?: 0L).toInt())
            mindfulDays.onNext(snapshot?.getLong("mindful_days") ?: 0L)
        })
        listen("history", user.collection("stats").document("all_session_bundles_history")
            .collection("occurances").addSnapshotListener { snapshot, _ ->
                // Newest first.
                val sessions = ArrayList((snapshot?.documents ?: listOf())
                    .map { it.toObject(SessionHistory::class.java)!! }
                    .sortedByDescending { it.timestamp })
                history.onNext(sessions)
                todaysSessions.onNext(ArrayList(sessions
                    .filter { it.timestamp?.isToday() == true }
                    .map { it.session_bundle_id }
                    .distinct()))
            })
        listen("trainingPlan", user.collection("training_plan").addSnapshotListener { snapshot, _ ->
            trainingPlan.onNext(TrainingItemFactory.getTrainingItems(snapshot?.documents ?: listOf()))
        })
        listen("recommendations", user.collection("recommendations").addSnapshotListener { snapshot, _ ->
            recommendations.onNext((snapshot?.documents ?: listOf()).map { document ->
                document.toObject(Recommendation::class.java)!!.also { it.id = document.id }
            })
        })
    }

    fun observeUserReasons(uid: String?) {
        if (uid == null) return
        listen("reasons", userRef.document(uid).collection("data").document("personalization")
            .addSnapshotListener { snapshot, _ ->
                reasons.onNext(snapshot?.get("reasons") as ArrayList<Long>? ?: arrayListOf())
            })
    }

    fun observeOnboarding(uid: String?) {
        if (uid == null) return
        listen("flags", userRef.document(uid).collection("flags").document("general")
            .addSnapshotListener { snapshot, _ ->
                onboarding.onNext(snapshot?.get("onboarding") as Boolean? ?: false)
                admin.onNext(snapshot?.get("admin") as Boolean? ?: false)
            })
    }

    /**
     * The state from the user document; the expiration and trial eligibility from
     * data/subscription. The expiration is the latest of the active products and is only emitted
     * when there is one.
     */
    fun observeSubscriptionState(uid: String?) {
        if (uid == null) return
        val user = userRef.document(uid)
        listen("subscriptionState", user.addSnapshotListener { snapshot, _ ->
            subscription.onNext(SubscriptionState.getState(snapshot?.get("subscription_state") as String?))
        })
        listen("subscriptionData", user.collection("data").document("subscription")
            .addSnapshotListener { snapshot, _ ->
                val products = snapshot?.get("active_products") as List<Map<String, Any?>>? ?: listOf()
                products.mapNotNull { it["expiration_date"] as Timestamp? }.maxOrNull()?.let {
                    subscriptionExp.onNext(it)
                }
                trialEligible.onNext(snapshot?.get("last_free_trial_purchase_date") == null)
            })
    }

    /**
     * FirebaseHelper.handleCoppaLockout writes date_of_birth_date on the user document only for
     * an underage birthdate, so its presence is the lockout.
     */
    fun observeCoppaSignup(uid: String) {
        listen("coppa", userRef.document(uid).addSnapshotListener { snapshot, _ ->
            coppa.onNext(snapshot?.get("date_of_birth_date") != null)
        })
    }

    /**
     * One read of users/{uid}.signup_platform; "" when the account has none yet (a new user).
     */
    fun checkSignupPlatform(uid: String, signupPlatform: SingleSubject<String>) {
        userRef.document(uid).get()
            .addOnSuccessListener { signupPlatform.onSuccess(it.get("signup_platform") as String? ?: "") }
            .addOnFailureListener { signupPlatform.onError(it) }
    }

    @Synchronized
    fun unlisten() {
        registrations.values.forEach { it.remove() }
        registrations.clear()
    }

    @Synchronized
    private fun listen(name: String, registration: ListenerRegistration) {
        registrations.put(name, registration)?.remove()
    }
}
