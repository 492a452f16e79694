/*
 * Drives the app under Robolectric for users from the sample content. Each test logs in with
 * Sample, starts MainActivity and waits for text on screen. It then taps and checks which fragment
 * sits in the container and which activity is started. Some tests write to Firestore mid-test and
 * wait for the screen, or for the event log, to follow. Two tests build TrainingCourseViewModel on
 * BehaviorSubjects instead: one checks which rows it lists, the other that clearing its
 * ViewModelStore drops its subscription.
 */
package com.valsavia.sense.content

import android.view.View
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.valsavia.sense.Host
import com.valsavia.sense.MainActivity
import com.valsavia.sense.R
import com.valsavia.sense.content.Sample.find
import com.valsavia.sense.content.Sample.shown
import com.valsavia.sense.content.Sample.tap
import com.valsavia.sense.home.HomeOrbFragment
import com.valsavia.sense.library.SessionBundleFragment
import com.valsavia.sense.model.Playlist
import com.valsavia.sense.model.SessionBundle
import com.valsavia.sense.session.activity.PlaySessionActivity
import com.valsavia.sense.training.TrainingItem
import com.valsavia.sense.training.course.TrainingCourseFragment
import com.valsavia.sense.training.course.TrainingCourseViewModel
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class TrainingTest {
    /**
     * Fails if the container holds another fragment. It then waits until the title from the
     * fragment's "session" argument is on screen, so the bundle screen has rendered before the
     * caller checks it.
     */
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
        // Tapping the plan's day button opens that day's bundle. Its trainingPlan argument joins
        // the course and bundle ids with a hyphen.
        main.tap("Day 1")
        assertEquals("MindfulnessFundamentals-OnboardingCourse1_s1", main.bundleShown().arguments!!.getString("trainingPlan"))

        // Start opens the player for a result, on a bundled session read from assets.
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
        // The plan's image opens the course page; the test waits for a session title there before
        // checking the fragment.
        main.findViewById<View>(R.id.trainingPlanImage)!!.performClick()
        main.find("Noticing")
        assertTrue(main.shown() is TrainingCourseFragment)
        // The bottom navigation is hidden while the course page shows.
        assertEquals(View.GONE, main.findViewById<View>(R.id.navGroup)!!.visibility)
        // A later, still locked session's row takes no taps.
        assertFalse((main.find("Staying").parent as View).isClickable)

        // Tapping the first session opens its bundle with the same trainingPlan value as the
        // pager's Day 1.
        main.tap("Arriving")
        assertEquals("MindfulnessFundamentals-OnboardingCourse1_s1", main.bundleShown().arguments!!.getString("trainingPlan"))
    }

    @Test
    fun homeOrbRecommendsASessionToAUserWithoutPlans() {
        // This user has no plan, so the home orb shows a recommended session instead of the plan
        // pager.
        Sample.login("user-without-plan")
        val main = Sample.main()
        main.find("Noticing")
        assertTrue(main.shown() is HomeOrbFragment)

        main.tap("Noticing")
        main.bundleShown()
        // Back on the home orb, the recommendation card shows again.
        main.onBackPressed()

        // done today: the card says so
        Sample.users().document("user-without-plan").collection("stats").document("all_session_bundles_history")
            .collection("occurances").document("1").set(mapOf("session_bundle_id" to "OnboardingCourse1_s2", "timestamp" to Date()))
        // Writing a history entry for OnboardingCourse1_s2 with today's time turns the card into
        // its completed text. The app stays on the home orb.
        main.find(main.getString(R.string.recommendation_completed))
        assertTrue(main.shown() is HomeOrbFragment)
    }

    @Test
    fun planScreenTracksEachPlansUpdateOnceAfterACourse() {
        Sample.login("user-with-plan")
        val main = Sample.main()
        main.find("Mindfulness Fundamentals")
        main.findViewById<View>(R.id.trainingPlanImage)!!.performClick()
        main.find("Noticing")
        // Returns to the plan screen after a visit to the course page.
        main.onBackPressed()
        main.find("Mindfulness Fundamentals")
        // Counts the dashboard page-view events logged so far.
        fun pageViews() = ShadowLog.getLogsForTag("SegmentEvents").count { it.msg.startsWith("load_main_dashboard") }
        val before = pageViews()

        // the plans come again: their playlist is edited
        FirebaseFirestore.getInstance().collection("daylight_1/app/playlists").document("MindfulnessFundamentals")
            .set(mapOf("description" to "Edited"), SetOptions.merge())
        // The extra frames after the first new event give a second, duplicate event time to show
        // up before the count is checked.
        Sample.until { pageViews() > before }
        Sample.frames()
        assertEquals(before + 1, pageViews())
    }

    /**
     * Both items belong to "Plan", were available yesterday and are not completed. Only the
     * bundles given here count as loaded. The plans subject is returned so a test can check its
     * observers.
     */
    private fun courseModel(bundles: List<SessionBundle>): Pair<TrainingCourseViewModel, BehaviorSubject<List<TrainingItem>>> {
        val yesterday = Timestamp(Date(System.currentTimeMillis() - 86_400_000))
        val plans = BehaviorSubject.createDefault(listOf(
            TrainingItem(yesterday, null, 0L, "Plan", 0L, "First", 2L),
            TrainingItem(yesterday, null, 0L, "Plan", 1L, "Second", 2L)))
        val model = TrainingCourseViewModel("Plan", plans, BehaviorSubject.createDefault(bundles),
            BehaviorSubject.createDefault(listOf(Playlist("Plan", "A plan"))), Schedulers.trampoline(), Schedulers.trampoline(), Host.install())
        return model to plans
    }

    @Test
    fun courseListsTheSessionsWhoseBundlesAreLoaded() {
        // Only "Second" has a loaded bundle, so "First" is left out of the rows.
        val (model, _) = courseModel(listOf(SessionBundle("Second", "Second session")))
        assertEquals(listOf("Second session"), model.courseItems.value?.map { it.title })
    }

    @Test
    fun aClearedCourseModelLetsGoOfTheStores() {
        val (model, plans) = courseModel(listOf(SessionBundle("First", "First session")))
        val store = ViewModelStore()
        ViewModelProvider(store, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>) = model as T
        }).get(TrainingCourseViewModel::class.java)
        assertTrue(plans.hasObservers())
        store.clear()
        assertFalse(plans.hasObservers())
    }

    @Test
    fun homeOrbFollowsTheRecommendationPastAnUnknownBundle() {
        Sample.login("user-without-plan")
        val main = Sample.main()
        main.find("Noticing")
        val recommendation = Sample.users().document("user-without-plan").collection("recommendations").document("1")
        // The first recommendation points at a bundle that does not exist. The card must still
        // follow the second write to OnboardingCourse1_s3 and show its title.
        recommendation.set(mapOf("order" to 1L, "session_bundle_id" to "NotPublished", "session_id" to "NotPublished_5"))
        Sample.frames()
        recommendation.set(mapOf("order" to 1L, "session_bundle_id" to "OnboardingCourse1_s3", "session_id" to "OnboardingCourse1_s3_5"))
        main.find("Staying")
    }
}
