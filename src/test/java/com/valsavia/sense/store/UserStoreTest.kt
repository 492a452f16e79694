package com.valsavia.sense.store

import com.valsavia.sense.SenseApplication
import com.valsavia.sense.login.Accounts
import com.valsavia.sense.login.Accounts.until
import org.junit.Assert.assertEquals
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
        until("the first values") { onboarding.valueCount() == 1 && reasons.valueCount() == 1 }
        assertEquals(false, onboarding.values()[0])
        assertEquals(listOf<Long>(), reasons.values()[0])

        store.updateUserReasons(arrayListOf(2L, 5L))
        store.setOnboardingComplete(true)
        until("the written values") { onboarding.values().last() && reasons.values().last() == listOf(2L, 5L) }
    }
}
