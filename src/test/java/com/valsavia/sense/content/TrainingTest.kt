package com.valsavia.sense.content

import android.view.View
import com.valsavia.sense.MainActivity
import com.valsavia.sense.R
import com.valsavia.sense.content.Sample.find
import com.valsavia.sense.content.Sample.shown
import com.valsavia.sense.content.Sample.tap
import com.valsavia.sense.home.HomeOrbFragment
import com.valsavia.sense.library.SessionBundleFragment
import com.valsavia.sense.model.SessionBundle
import com.valsavia.sense.session.activity.PlaySessionActivity
import com.valsavia.sense.training.course.TrainingCourseFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class TrainingTest {
    private fun MainActivity.bundleShown(): SessionBundleFragment {
        val fragment = shown() as SessionBundleFragment
        find(fragment.arguments!!.getParcelable<SessionBundle>("session")!!.title)
        return fragment
    }

    @Test
    fun planPagerStartsTheNextSession() {
        Sample.login("user-with-plan")
        val main = Sample.main()
        main.find("Welcome, Sam")
        main.find("Course 1 · 3 days")
        main.tap("Day 1")
        assertEquals("MindfulnessFundamentals-OnboardingCourse1_s1", main.bundleShown().arguments!!.getString("trainingPlan"))

        main.tap(main.getString(R.string.start))
        val play = shadowOf(main).nextStartedActivityForResult
        assertEquals(PlaySessionActivity::class.java.name, play.intent.component!!.className)
        assertEquals(MainActivity.HOME_REQUEST_CODE, play.requestCode)
        assertEquals("asset:///sessions/OnboardingCourse1_s1/", play.intent.getStringExtra("directory_key"))
        assertEquals("OnboardingCourse1_s1_5.json", play.intent.getStringExtra(PlaySessionActivity.EPISODE_KEY))
        assertEquals("MindfulnessFundamentals-OnboardingCourse1_s1", play.intent.getStringExtra("trainingId"))
    }

    @Test
    fun coursePageListsTheSessionsAndOpensTheNext() {
        Sample.login("user-with-plan")
        val main = Sample.main()
        main.find("Mindfulness Fundamentals")
        main.findViewById<View>(R.id.trainingPlanImage)!!.performClick()
        main.find("Noticing")
        assertTrue(main.shown() is TrainingCourseFragment)
        assertEquals(View.GONE, main.findViewById<View>(R.id.navGroup)!!.visibility)
        assertFalse((main.find("Staying").parent as View).isClickable)

        main.tap("Arriving")
        assertEquals("MindfulnessFundamentals-OnboardingCourse1_s1", main.bundleShown().arguments!!.getString("trainingPlan"))
    }

    @Test
    fun homeOrbRecommendsASessionToAUserWithoutPlans() {
        Sample.login("user-without-plan")
        val main = Sample.main()
        main.find("Noticing")
        assertTrue(main.shown() is HomeOrbFragment)

        main.tap("Noticing")
        main.bundleShown()
        main.onBackPressed()

        // done today: the card says so
        Sample.users().document("user-without-plan").collection("stats").document("all_session_bundles_history")
            .collection("occurances").document("1").set(mapOf("session_bundle_id" to "OnboardingCourse1_s2", "timestamp" to Date()))
        main.find(main.getString(R.string.recommendation_completed))
        assertTrue(main.shown() is HomeOrbFragment)
    }
}
