/*
 * Checks how training items become plan pager pages and course page rows, without logging in or
 * using the network. A fixed list of items is built with dates relative to now. For the pager it
 * goes through TrainingPlanFactory and TrainingPlanAdapter. For the course page it goes into
 * TrainingCourseViewModel, fed by single-emission observables on trampoline schedulers, so the
 * view model's LiveData values can be read right after it is built.
 */
package com.valsavia.sense.content

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.google.firebase.Timestamp
import com.valsavia.sense.Host
import com.valsavia.sense.R
import com.valsavia.sense.model.Playlist
import com.valsavia.sense.model.SessionBundle
import com.valsavia.sense.training.TrainingItem
import com.valsavia.sense.training.course.TrainingCourseViewModel
import com.valsavia.sense.training.plan.PlanClickListener
import com.valsavia.sense.training.plan.TrainingPlan
import com.valsavia.sense.training.plan.TrainingPlanAdapter
import com.valsavia.sense.training.plan.TrainingPlanFactory
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import java.util.Date

/** The states the plan pager and the course page show: available, done for today, locked, tomorrow. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class TrainingRulesTest {
    /**
     * Resolved on first use, which is the first call to pages or course in a test.
     */
    private val app by lazy { Host.install() }
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private val day = 24 * 3600 * 1000L
    /**
     * A whole number of days from now, so -3 is three days ago and 1 is tomorrow.
     */
    private fun daysFromNow(days: Int) = Date(System.currentTimeMillis() + days * day)
    /**
     * The available and completed arguments are day offsets from now, and a null completed leaves
     * the item not done. The 0L and 3L arguments are the same for every item.
     */
    private fun item(course: String, index: Long, bundle: String, available: Int, completed: Int? = null) =
        TrainingItem(Timestamp(daysFromNow(available)), completed?.let { Timestamp(daysFromNow(it)) }, 0L, course, index, bundle, 3L)

    /**
     * The position in this list is the course index passed to item and the id passed to course:
     * A=0, B=1, C=2.
     */
    private val courses = listOf("MindfulnessFundamentals", "CultivatingFocus", "FindingBalance")
    private val playlists = courses.map { Playlist(it, it) }
    /**
     * Each bundle's id doubles as its title.
     */
    private val bundles = listOf("a1", "a2", "a3", "b1", "c1").map { SessionBundle(it, it) }

    /** Course A on day 2 (done today when [doneToday]), B after it (locked), C starting tomorrow. */
    private fun items(doneToday: Boolean) = listOf(
        item(courses[0], 0, "a1", -3, -2), item(courses[0], 0, "a2", -1, if (doneToday) 0 else null), item(courses[0], 0, "a3", -1),
        item(courses[1], 1, "b1", -1), item(courses[2], 2, "c1", 1))

    /**
     * Sorting by the first session's playlistIndex puts the pages in course order A, B, C,
     * whatever order the factory returns. The !! fails the test if the factory returns null.
     */
    private fun pages(items: List<TrainingItem>): List<View> {
        val plans = TrainingPlanFactory.getTrainingPlans(items, playlists)!!.sortedBy { it.sessions[0].playlistIndex }
        val adapter = TrainingPlanAdapter(plans, object : PlanClickListener {
            override fun onViewCourseClick(courseId: String) {}
            override fun onTrainingPlanClick(plan: TrainingPlan) {}
        })
        // A throwaway parent that instantiateItem adds each page into.
        val pager = FrameLayout(app)
        return plans.indices.map { adapter.instantiateItem(pager, it) as View }
    }

    /**
     * Fails the test with a null pointer if the page has no view with that id.
     */
    private fun View.button(id: Int) = findViewById<Button>(id)!!

    /**
     * Builds the view model for courses[id] on trampoline schedulers, so each emission is handled
     * on the calling thread before the constructor returns.
     */
    private fun course(id: Int, items: List<TrainingItem>) = TrainingCourseViewModel(courses[id], Observable.just(items),
        Observable.just(bundles), Observable.just(playlists), Schedulers.trampoline(), Schedulers.trampoline(), app)

    @Test
    fun pagerStates() {
        // A's next session is a2, since a1 was done two days ago. B stays locked because A is
        // unfinished, and C only starts tomorrow.
        val (a, b, c) = pages(items(doneToday = false))
        assertTrue(a.button(R.id.trainingPlanButton).isEnabled)
        assertEquals("Day 2", a.button(R.id.trainingPlanButton).text)
        for (locked in listOf(b, c)) {
            assertEquals(View.GONE, locked.button(R.id.trainingPlanButton).visibility)
            assertEquals(View.VISIBLE, locked.button(R.id.viewCourseButton).visibility)
        }

        // With a2 completed today (offset 0), A's button is disabled and already names the next
        // day, a3.
        val doneToday = pages(items(doneToday = true))[0]
        assertFalse(doneToday.button(R.id.trainingPlanButton).isEnabled)
        assertEquals("Day 3", doneToday.button(R.id.trainingPlanButton).text)
    }

    @Test
    fun courseRowsAndWarnings() {
        val available = course(0, items(doneToday = false))
        // Rows are (completed, active) per session: a1 is done, a2 is the one to play, and a3 is
        // neither.
        assertEquals(listOf(true to false, false to true, false to false), available.courseItems.value!!.map { it.completed to it.active })
        assertEquals("", available.warningText.value)

        // Once today's session is done, no row is playable.
        assertTrue(course(0, items(doneToday = true)).courseItems.value!!.none { it.active })

        // B's only session is locked behind A, so its row is inactive and the warning asks for the
        // previous course first.
        val locked = course(1, items(doneToday = false))
        assertEquals(app.getString(R.string.must_complete_previous), locked.warningText.value)
        assertFalse(locked.courseItems.value!!.single().active)

        // C's first session is available only tomorrow, so the warning asks the user to come back.
        assertEquals(app.getString(R.string.come_back_next_session), course(2, items(doneToday = false)).warningText.value)
    }
}
