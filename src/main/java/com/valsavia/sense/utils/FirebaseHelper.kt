/*
 * Records a signed-in user's profile, visit counters, subscription state and session statistics in
 * Firestore under daylight_1/app/users/{uid}, and copies the stored profile back into the local
 * UserDao. Each write is started without waiting for its result, except in updateUserData, which
 * chains a read and a local insert once its write succeeds. Writes with SetOptions.merge() keep a
 * document's other fields, plain set() replaces the whole document, and update() needs the
 * document to exist already. handleCreateAccount therefore creates the empty visit, authed_visit
 * and stats/general documents that updateVisit, updateAuthVisit and updateSessionHistory later
 * increment. Most public methods take a nullable uid and return at once, logging, when it is null.
 */
package com.valsavia.sense.utils

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.database.User
import com.valsavia.sense.database.UserDao
import com.valsavia.sense.store.SharedPrefs
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

class FirebaseHelper(
    private val store: FirebaseFirestore,
    private val prefs: SharedPrefs,
    internal val ioThread: Scheduler = Schedulers.io()
) {

    /**
     * Built on first use and shared by all methods. Each user is one document keyed by uid, with
     * data, stats, flags and training_plan subcollections beneath it.
     */
    private val userRef by lazy {
        store.collection("daylight_1").document("app")
            .collection("users")
    }

    /**
     * Does nothing for a null uid, and logs nothing. The user document is written without merge,
     * so all its existing fields are dropped and only date_of_birth_date remains. The coppa
     * document is likewise replaced and holds only the time of this attempt.
     */
    fun handleCoppaLockout(uid: String?, birthday: Date) {
        if (uid == null) return

        //lockout (set date of birth)
        val userData = mapOf("date_of_birth_date" to birthday)
        userRef.document(uid).set(userData)

        //special nomerge node "coppa"
        userRef
            .document(uid).collection("data")
            .document("coppa")
            .set(mapOf("signup_attempt_date" to Date()))
    }


    /**
     * Merges login markers into the user document. last_login_date comes from the device clock,
     * while last_login is filled in by the server, so the two can differ when the device clock is
     * off.
     */
    fun handleInitialLaunch(uid: String?) {
        if (uid == null) {
            Log.e("LoginSignup FirebHelper", "handleLaunch() uid is null")
            return
        }

        val userData = mapOf(
            "last_login_date" to Date(),
            "last_login" to FieldValue.serverTimestamp(),
            "unauthed_uuid" to prefs.unauthedUuid,
            "gmt_offset_seconds" to getOffset()
        )
        userRef.document(uid).set(userData, SetOptions.merge())
        Log.i("LoginSignup FirebHelper", "SET User $uid: $userData")
    }

    /**
     * Uses the default time zone's raw offset, which leaves out daylight saving time. For
     * UTC+05:30 the raw offset of 19,800,000 ms converts to 19,800 seconds; zones west of
     * Greenwich give negative values.
     */
    private fun getOffset(): Long {
        val gmtTz = GregorianCalendar().timeZone
        val gmtOffsetMs = gmtTz.rawOffset
        return TimeUnit.SECONDS.convert(gmtOffsetMs.toLong(), TimeUnit.MILLISECONDS)
    }

    /**
     * update() only succeeds if data/visit already exists, which createData arranges with an empty
     * merge. FieldValue.increment then counts up from a missing field as if it were 0. The merge
     * of last_visit_date that follows creates the document either way, and the two writes run
     * independently.
     */
    fun updateVisit(uid: String?) {
        if (uid == null) {
            Log.e("LoginSignup FirebHelper", "updateVisit() uid is null")
            return
        }

        userRef.document(uid).collection("data").document("visit").update("visit_count", FieldValue.increment(1L))
        Log.i("LoginSignup FirebHelper", "INCREMENT User $uid > data > visit > visit_count by 1")

        val subNodeData = mapOf(
            "last_visit_date" to Date()
        )
        userRef.document(uid).collection("data").document("visit").set(subNodeData, SetOptions.merge())
        Log.i("LoginSignup FirebHelper", "SET User $uid > data > visit: $subNodeData")
    }

    /**
     * Follows the same counting rule as updateVisit, but for data/authed_visit and without a visit
     * date.
     */
    fun updateAuthVisit(uid: String?) {
        if (uid == null) {
            Log.e("LoginSignup FirebHelper", "updateAuthVisit() uid is null")
            return
        }

        userRef.document(uid).collection("data").document("authed_visit").update("visit_count", FieldValue.increment(1L))
        Log.i("LoginSignup FirebHelper", "INCREMENT User $uid > data > authed_visit > visit_count by 1")
    }

    /**
     * The writes are only issued in this order: the profile first, then the data documents, then
     * stats/general. None of them waits for the one before it to finish.
     */
    fun handleCreateAccount(name: String, email: String, uid: String) {
        setUserData(name, email, uid)
        createData(uid)
        createStats(uid)
    }

    private fun setUserData(name: String, email: String, uid: String) {
        val userData = mapOf(
            "first_name" to name,
            "email" to email,
            "last_login_date" to Date(),
            "last_login" to FieldValue.serverTimestamp(),
            "unauthed_uuid" to prefs.unauthedUuid,
            "signup_platform" to "Android",
            "gmt_offset_seconds" to getOffset(),
            "subscription_state" to "none"
        )
        userRef.document(uid).set(userData, SetOptions.merge())
        Log.i("LoginSignup FirebHelper", "SET User $uid: $userData")
    }

    /**
     * The coppa document is replaced, not merged, so it keeps only this signup time. The empty
     * merges on authed_visit and visit create those documents if absent without touching any
     * existing counts.
     */
    private fun createData(uid: String) {
        //special nomerge node "coppa"
        val coppaData = mapOf("signup_attempt_date" to Date())
        userRef
            .document(uid).collection("data")
            .document("coppa")
            .set(coppaData)

        Log.i("LoginSignup FirebHelper", "SET NO MERGE User $uid > data > coppa: $coppaData")

        //authed visit node, must be created so increment can work from 0
        userRef.document(uid).collection("data")
            .document("authed_visit").set(mapOf<String, Any>(), SetOptions.merge())
        Log.i("LoginSignup FirebHelper", "SET User $uid > data > authed_visit: <> (needed for increment to work)")

        //visit node, must be created so increment can work from 0
        userRef.document(uid).collection("data")
            .document("visit").set(mapOf<String, Any>(), SetOptions.merge())
        Log.i("LoginSignup FirebHelper", "SET User $uid > data > visit: <> (needed for increment to work)")
    }

    /**
     * Makes sure stats/general exists so the update() calls in updateGeneralStats and
     * incrementGeneralStat can increment it.
     */
    private fun createStats(uid: String) {
        //stats
        userRef.document(uid)
            .collection("stats").document("general")
            .set(mapOf<String, Any>(), SetOptions.merge())
        Log.i("LoginSignup FirebHelper", "SET User $uid > stats > general: <>")
    }

    /**
     * The flag is true only when the list holds the exact, case-sensitive entry "Mindfulness". For
     * ["mindfulness"] or an empty list it is written as false, overwriting an earlier true.
     */
    fun updateSubscriptionOverrideRails(uid: String?, premiumAccessList: List<String>) {
        Log.d("LoginSignup FirebHelper", "updateSubscriptionOverrideRails() uid: $uid, premiumAccessList: $premiumAccessList")
        if (uid == null) {
            Log.e("LoginSignup FirebHelper", "updateSubscriptionOverrideRails() uid is null")
            return
        }

        val userData = mapOf(
            "subscription_override_rails" to premiumAccessList.contains("Mindfulness")
        )
        userRef.document(uid).set(userData, SetOptions.merge())
        Log.i("LoginSignup FirebHelper", "SET User $uid: $userData")
    }

    /**
     * Unlike the other methods, this one waits for the merge to succeed and then reloads the
     * stored document into the local database; a failed write leaves the local user untouched. The
     * log lines below run right away, before the write finishes.
     */
    fun updateUserData(name: String?, email: String?, id: String, userDao: UserDao) {
        val data = mutableMapOf<String, Any>()
        data["last_login_date"] = Date()
        data["last_login"] = FieldValue.serverTimestamp()
        data["unauthed_uuid"] = prefs.unauthedUuid
        data["gmt_offset_seconds"] = getOffset()
        // A null name or email is left out of the map rather than written, so the merge keeps
        // whatever value Firestore already holds.
        name?.let { data["first_name"] = it }
        email?.let { data["email"] = it }

        userRef.document(id)
            .set(data, SetOptions.merge())
            .addOnSuccessListener {
                updateUserFromFirebase(userDao, id)
            }

        Log.i("LoginSignup FirebHelper", "SET User $id: $data")
        Log.d("LoginSignup", "Set/Update Firebase user $id: $data")
    }

    /**
     * Reads the whole user document, so fields written earlier from elsewhere are picked up too.
     * Single.just emits on subscription, so subscribeOn moves the User construction and dao.insert
     * onto ioThread, off the listener's thread. A missing email or first_name becomes null and a
     * missing access field becomes an empty list, while a value of another type makes a cast throw
     * inside the subscriber.
     */
    private fun updateUserFromFirebase(userDao: UserDao, uid: String) {
        userRef
            .document(uid)
            .get()
            .addOnSuccessListener { snapshot ->
                Single.just(userDao)
                    .subscribeOn(ioThread)
                    .subscribe { dao ->
                        val user = User(
                            email = snapshot["email"] as String?,
                            name = snapshot["first_name"] as String?,
                            firebaseToken = SenseApplication.firebaseToken,
                            firebaseId = uid,
                            isAnonymous = false,
                            access = snapshot["access"] as ArrayList<String>? ?: arrayListOf()
                        )
                        dao.insert(user)
                        Log.d("LoginSignup", "DB user: update from Firebase: ${user.toStringShort()}")
                    }
            }
    }

    /**
     * Written without merge, so the personalization document ends up holding only reasons, and
     * earlier reasons are replaced rather than added to.
     */
    fun updateUserReasons(uid: String?, reasons: ArrayList<Long>) {
        if (uid == null) {
            Log.e("LoginSignup FirebHelper", "updateUserReasons() uid is null")
            return
        }

        val personalizationRef = userRef.document(uid).collection("data").document("personalization")

        val personalizationData = mapOf(
            "reasons" to reasons
        )
        personalizationRef.set(personalizationData)
        Log.i("LoginSignup FirebHelper", "SET NO MERGE User $uid > data > personalization: $personalizationData")
    }

    /**
     * Merges only last_launch_platform, which is always "Android".
     */
    fun updateLastPlatform(uid: String?) {
        if (uid == null) {
            Log.e("LoginSignup FirebHelper", "updateLastPlatform() uid is null")
            return
        }

        val userData = mapOf(
            "last_launch_platform" to "Android"
        )
        userRef.document(uid).set(userData, SetOptions.merge())
        Log.i("LoginSignup FirebHelper", "SET User $uid: $userData")
    }

    /**
     * Returns true at most once per local calendar day. The first call stores today's yyyy-MM-dd
     * in prefs and returns true, and later calls that day see the same string and return false.
     * Because it writes prefs, any extra call uses up that day's true result.
     */
    private fun shouldUpdateMindfulDays(): Boolean {

        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val todayYMD = dateFormat.format(Date())

        return if (prefs.lastMindfulDayYmd == todayYMD) {
            false
        } else {
            prefs.setLastMindfulDay(todayYMD)
            true
        }
    }

    /**
     * Expects dataMap to hold mindful_activity_seconds as Double, mindful_minutes as Long,
     * completed as Boolean and session_bundle_id as String; a missing key or another type makes a
     * cast throw. The caller's map is changed in place: mindful_minutes is removed and timestamp
     * is added.
     */
    fun updateSessionHistory(uid: String?, dataMap: MutableMap<String, Any>) {
        if (uid == null || dataMap.isEmpty()) {
            Log.e("LoginSignup FirebHelper", "updateSessionHistory() uid is null")
            return
        }

        // Must run before the removal below, because updateGeneralStats reads mindful_minutes from
        // the same map.
        updateGeneralStats(uid, dataMap)

        // Remove for history node
        dataMap.remove("mindful_minutes")
        dataMap["timestamp"] = FieldValue.serverTimestamp()
        // A random UUID names the full history entry, so each session gets its own document, and
        // the bundle entry below links to it through this id.
        val occurancesId = UUID.randomUUID().toString()

        // full history node
        userRef.document(uid).collection("stats").document("all_session_bundles_history")
            .collection("occurances").document(occurancesId).set(dataMap)
        Log.i("LoginSignup FirebHelper", "SET NO MERGE User $uid > stats > all_session_bundles_history > occurances > $occurancesId: $dataMap")

        // session bundle node
        val dataMapLite = mapOf(
            "completed" to (dataMap["completed"] as Boolean),
            "mindful_activity_seconds" to (dataMap["mindful_activity_seconds"] as Double),
            "session_bundle_doc" to occurancesId
        )

        // Each session bundle has one document under session_bundles_history, and every session in
        // it is added as an auto-named document in that document's occurances subcollection. The
        // empty merge creates the bundle document if needed while keeping the last_completion_date
        // written by markSessionBundleLastCompleted.
        val sessionBundleDoc = dataMap["session_bundle_id"] as String
        val sessionBundleRef = userRef.document(uid).collection("stats").document("session_bundles_history")
            .collection("occurances").document(sessionBundleDoc)

        // Set up the session bundle subdoc, keeping its fields (last_completion_date)
        sessionBundleRef.set(mapOf<String, Any>(), SetOptions.merge())
        // Add a new session array to the session bundle
        sessionBundleRef.collection("occurances").add(dataMapLite)
        Log.i("LoginSignup FirebHelper", "SET NO MERGE User $uid > stats > session_bundles_history > occurances > $sessionBundleDoc > occurances : $dataMapLite")
    }

    /**
     * Adds this session's minutes and seconds to the running totals in stats/general, and adds one
     * to mindful_days for the first session of each local day. For example, with mindful_minutes 5
     * and mindful_activity_seconds 312.5, totals of 40 and 2400.0 become 45 and 2712.5. All
     * increments use update(), so they need stats/general to exist.
     */
    private fun updateGeneralStats(uid: String, dataMap: MutableMap<String, Any>) {
        val elapsedSeconds = dataMap["mindful_activity_seconds"] as Double
        val mindfulMinutes = dataMap["mindful_minutes"] as Long

        MLog.d("updateMindfulSeconds", "elapsedSeconds: $elapsedSeconds")

        //update mindfulness total
        incrementGeneralStat(uid, "mindful_minutes", mindfulMinutes)
        userRef.document(uid).collection("stats").document("general")
            .update("mindful_activity_seconds", FieldValue.increment(elapsedSeconds))
        Log.i("LoginSignup FirebHelper", "INCREMENT User $uid > stats > general > mindful_activity_seconds by $elapsedSeconds")

        //MINDFUL DAYS
        if (shouldUpdateMindfulDays()) {
            incrementGeneralStat(uid, "mindful_days", 1L)
        }
    }

    /**
     * Adds incrementBy to one numeric field of stats/general on the server, so increments from
     * several devices add up rather than overwrite each other.
     */
    private fun incrementGeneralStat(uid: String, field: String, incrementBy: Long) {
        userRef
            .document(uid)
            .collection("stats").document("general")
            .update(field, FieldValue.increment(incrementBy))
        Log.i("LoginSignup FirebHelper", "INCREMENT User $uid > stats > general > $field by $incrementBy")
    }

    //stats pre-existing
    fun setInitialMindfulMinutesValue(uid: String?, mindfulMinutes: Int) {
        if (uid == null) {
            Log.e("LoginSignup FirebHelper", "setInitialMindfulMinutesValue() uid is null")
            return
        }

        // Sets mindful_minutes to the given value, replacing any earlier total, while the merge
        // keeps the other stats fields.
        val statsData = mapOf(
            "mindful_minutes" to mindfulMinutes
        )
        userRef.document(uid).collection("stats").document("general").set(statsData, SetOptions.merge())
        Log.i("LoginSignup FirebHelper", "SET User $uid > stats > general: $statsData")
    }

    /**
     * Stores the onboarding flag in flags/general, and the merge leaves other flags in that
     * document as they are.
     */
    fun setOnboardingComplete(uid: String?, isCompleted: Boolean) {
        if (uid == null) {
            Log.e("LoginSignup FirebHelper", "setOnboardingComplete() uid is null")
            return
        }

        val completedData = mapOf(
            "onboarding" to isCompleted
        )
        userRef
            .document(uid).collection("flags")
            .document("general")
            .set(completedData, SetOptions.merge())
        Log.i("LoginSignup FirebHelper", "SET User $uid > flags > general: $completedData")
    }

    /**
     * Merges the completion time into training_plan/{trainingPlanId}, creating that document if it
     * does not exist.
     */
    fun markTrainingPlanComplete(uid: String?, trainingPlanId: String, timestamp: Timestamp) {
        if (uid == null) {
            Log.e("LoginSignup FirebHelper", "markTrainingPlanComplete() uid is null")
            return
        }

        val updateMap = mapOf(
            "completion_date" to timestamp
        )

        userRef
            .document(uid)
            .collection("training_plan")
            .document(trainingPlanId)
            .set(updateMap, SetOptions.merge())
    }

    /**
     * Writes to the same bundle document that updateSessionHistory prepares. Either may run first,
     * since both merge.
     */
    fun markSessionBundleLastCompleted(uid: String?, sessionBundleId: String, timestamp: Timestamp) {
        if (uid == null) {
            Log.e("LoginSignup FirebHelper", "markSessionBundleLastCompleted() uid is null")
            return
        }
        val data = mapOf(
            "last_completion_date" to timestamp
        )

        userRef
            .document(uid)
            .collection("stats")
            .document("session_bundles_history")
            .collection("occurances")
            .document(sessionBundleId)
            .set(data, SetOptions.merge())
    }

    /**
     * Both this method and markUserAsFree merge only subscription_state, as "subscribed" or
     * "none". "none" is also the value setUserData gives new accounts.
     */
    fun markUserAsSubscriber(uid: String?) {
        if (uid == null) {
            Log.e("LoginSignup FirebHelper", "markUserAsSubscriber() uid is null")
            return
        }
        val data = mapOf(
            "subscription_state" to "subscribed"
        )
        userRef.document(uid).set(data, SetOptions.merge())
    }

    fun markUserAsFree(uid: String?) {
        if (uid == null) {
            Log.e("LoginSignup FirebHelper", "markUserAsSubscriber() uid is null")
            return
        }
        val data = mapOf(
            "subscription_state" to "none"
        )
        userRef.document(uid).set(data, SetOptions.merge())
    }

    /**
     * Each map entry becomes one object with product_id and an expiration_date converted to a
     * Firestore Timestamp. The merge replaces the whole active_products array rather than joining
     * it with stored entries, so an empty map clears the list.
     */
    fun setActiveEntitlements(uid: String?, products: Map<String, Date>) {
        if (uid == null) {
            Log.e("LoginSignup FirebHelper", "markUserAsSubscriber() uid is null")
            return
        }
        val entitlementData = products.map {
            mapOf("product_id" to it.key, "expiration_date" to Timestamp(it.value))
        }
        val subscriptionData = mapOf(
            "active_products" to entitlementData.toList()
        )
        userRef
            .document(uid)
            .collection("data")
            .document("subscription")
            .set(subscriptionData, SetOptions.merge())
    }

    /**
     * Both dates come from the device clock and are merged into data/subscription, leaving
     * active_products in place.
     */
    fun setFreeTrialStarted(uid: String?) {
        if (uid == null) {
            Log.e("LoginSignup FirebHelper", "setFreeTrialStarted() uid is null")
            return
        }
        val firebaseData = mapOf(
            "last_free_trial_purchase_date" to Date(),
            "android_last_free_trial_purchase_date" to Date()
        )

        userRef
            .document(uid)
            .collection("data")
            .document("subscription")
            .set(firebaseData, SetOptions.merge())
    }

    companion object {

    }


}
