package com.valsavia.sense.store

import com.valsavia.sense.SenseApplication
import com.valsavia.sense.login.Accounts
import com.valsavia.sense.login.Accounts.until
import com.google.firebase.firestore.FirebaseFirestore
import com.valsavia.sense.utils.FirebaseHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class UserStoreTest {
    @Test
    fun onboardingAndReasonsWrittenThroughTheStoreReachItsSubjects() {
        Accounts.start() // the app's start runs UserStore.refreshUser: an anonymous session here
        val store = SenseApplication.userStore
        val onboarding = store.onboardingObservable.test()
        val reasons = store.reasonObservable.test()
        // A listener first posts the current state, so each observable emits one value before any
        // write: false and an empty list.
        until("the first values") { onboarding.valueCount() == 1 && reasons.valueCount() == 1 }
        assertEquals(false, onboarding.values()[0])
        assertEquals(listOf<Long>(), reasons.values()[0])

        store.updateUserReasons(arrayListOf(2L, 5L))
        store.setOnboardingComplete(true)
        until("the written values") { onboarding.values().last() && reasons.values().last() == listOf(2L, 5L) }
    }

    @Test
    fun aSessionKeepsItsBundlesLastCompletionDate() {
        Accounts.start()
        val store = SenseApplication.userStore
        store.markTrainingPlanComplete("plan-1", "bundle-1")
        store.saveSessionData(mutableMapOf("mindful_activity_seconds" to 60.0, "mindful_minutes" to 1L,
            "completed" to true, "session_bundle_id" to "bundle-1"))
        assertNotNull(Accounts.field(Accounts.uid(), "stats/session_bundles_history/occurances/bundle-1", "last_completion_date"))
    }

    @Test
    fun aUserDocumentWithoutNameOrEmailIsStoredAsTheUser() {
        Accounts.start()
        val uid = Accounts.uid()
        FirebaseHelper(FirebaseFirestore.getInstance(), SenseApplication.sharedPrefs)
            .updateUserData(null, null, uid, SenseApplication.appDatabase.userDao())
        until("the user row") { Accounts.userRow()?.firebaseId == uid }
        assertNull(Accounts.userRow()!!.name)
    }
}
