/*
 * Drives MainActivity through the library's screens on the sample content after
 * Sample.login("user-with-plan"). It asserts which fragment is shown, which sessions carry a lock
 * or checkmark, and which activity is started with which request code. The last two tests skip the
 * screens and read SenseApplication.collectionsStore's observables through latest(). They write
 * Firestore documents (a new bundle, or the user's access) and wait for the store to follow.
 * Changes to the user document use SetOptions.merge, so the rest of the sample user stays as it
 * was.
 */
package com.valsavia.sense.content

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.valsavia.sense.MainActivity
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.content.Sample.find
import com.valsavia.sense.content.Sample.shown
import com.valsavia.sense.content.Sample.tap
import com.valsavia.sense.library.CollectionFragment
import com.valsavia.sense.library.PlaylistFragment
import com.valsavia.sense.library.SessionBundleFragment
import com.valsavia.sense.model.Collection
import com.valsavia.sense.model.SessionBundle
import com.valsavia.sense.paywall.PaywallActivity
import com.valsavia.sense.potato.BackgroundPotato
import com.valsavia.sense.session.activity.PlaySessionActivity
import com.valsavia.sense.view.NavItem
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LibraryTest {
    /**
     * Robolectric hands out each activity started for result only once, so a second call sees only
     * a later start. The pair is the target class name and the request code.
     */
    private fun MainActivity.startedForResult(): Pair<String, Int> =
        shadowOf(this).nextStartedActivityForResult.let { it.intent.component!!.className to it.requestCode }

    /**
     * The title's parent row holds the lock icon, whose id differs between the playlist's rows and
     * the others. The result is its visibility, which these tests expect to be View.GONE when the
     * session is open.
     */
    private fun MainActivity.lockOf(title: String) = (find(title).parent as View).findViewById<View>(
        if (shown() is PlaylistFragment) R.id.playlistSessionLockIcon else R.id.lockIcon)!!.visibility

    @Test
    fun libraryToCollectionToPlaylistToSessionAndPlay() {
        Sample.login("user-with-plan")
        val main = Sample.main()
        // This occurrence of OnboardingCourse1_s1 in the user's history is what the 33% progress
        // and the checkmark on Arriving below are checked against.
        Sample.users().document("user-with-plan").collection("stats").document("all_session_bundles_history")
            .collection("occurances").document("1").set(mapOf("session_bundle_id" to "OnboardingCourse1_s1"))
        main.findViewById<NavItem>(R.id.navLibrary)!!.performClick()
        main.tap("Start Here")
        assertTrue(main.shown() is CollectionFragment)
        main.find("33%")
        main.tap("Mindfulness Fundamentals")
        assertTrue(main.shown() is PlaylistFragment)
        assertEquals(View.VISIBLE, (main.find("Arriving").parent as View).findViewById<View>(R.id.playlistSessionCheckmark)!!.visibility)

        // a free user on a paid session gets the paywall
        assertEquals(View.VISIBLE, main.lockOf("Staying"))
        main.tap("Staying")
        // The paywall is started for a result with request code 38, the same number
        // resultsComingBack in MainShellTest sends back as the paywall's result code.
        assertEquals(PaywallActivity::class.java.name to 38, main.startedForResult())

        main.tap("Arriving")
        assertTrue(main.shown() is SessionBundleFragment)
        main.tap(main.getString(R.string.start))
        assertEquals(PlaySessionActivity::class.java.name to MainActivity.PLAYLIST_REQUEST_CODE, main.startedForResult())
    }

    @Test
    fun aQuickTapOnACollectionCardLeavesItsShapeWhole() {
        Sample.login("user-with-plan")
        val main = Sample.main()
        main.findViewById<NavItem>(R.id.navLibrary)!!.performClick()
        var card = main.find("Start Here")
        // Climbs from the title to the view that is a direct child of the RecyclerView, which is
        // the whole card that takes the touch.
        while (card.parent !is RecyclerView) card = card.parent as View
        val potato = card.findViewById<BackgroundPotato>(R.id.potato)!!
        Sample.until { potato.potato != null }
        Sample.frames()
        // released before the first tick of the grow animation
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5f, 5f, 0))
        Sample.frames()
        // Every point of the shape must have finite coordinates after a press and release with no
        // frame between them.
        assertTrue(potato.potato!!.all { it.x.isFinite() && it.y.isFinite() })
    }

    @Test
    @Config(qualifiers = "w640dp")
    fun sessionDetailPlaysTheChosenDuration() {
        Sample.login("user-with-plan")
        val main = Sample.main()
        main.find("Mindfulness Fundamentals")
        main.goToSession(SessionBundle("OnboardingCourse1_s1", "Arriving",
            sessions = hashMapOf(5 to "Arriving_5", 10 to "Arriving_10", 20 to "Arriving_20")))
        // the second shortest unless another is chosen
        main.tap(main.getString(R.string.start))
        // The episode extra is the chosen session id with .json appended.
        assertEquals("Arriving_10.json", shadowOf(main).nextStartedActivity.getStringExtra(PlaySessionActivity.EPISODE_KEY))

        val selector = main.findViewById<ScrollView>(R.id.sessionSelectorScroll)!!
        // Scrolling the selector to the top and ending the touch there selects the first, shortest
        // duration, so Start now passes Arriving_5.
        selector.scrollTo(0, 0)
        selector.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        main.tap(main.getString(R.string.start))
        assertEquals("Arriving_5.json", shadowOf(main).nextStartedActivity.getStringExtra(PlaySessionActivity.EPISODE_KEY))
    }

    @Test
    fun paidSessionsAreLockedForFreeUsersOnly() {
        Sample.login("user-with-plan")
        val quick = Collection("quick_sessions", "Quick Sessions",
            session_bundle_ids = arrayListOf("OnboardingCourse1_s1", "OnboardingCourse1_s2", "OnboardingCourse1_s3"))
        val main = Sample.main(Intent(SenseApplication.appContext, MainActivity::class.java).putExtra("collectionId", quick))
        assertEquals(View.GONE, main.lockOf("Arriving"))
        assertEquals(View.VISIBLE, main.lockOf("Staying"))
        main.tap("Staying")
        assertEquals(PaywallActivity::class.java.name to 38, main.startedForResult())

        // Merging subscription_state into the user document is enough for the lock on Staying to
        // go, and the same tap then opens the bundle instead of the paywall.
        Sample.users().document("user-with-plan").set(mapOf("subscription_state" to "subscribed"), SetOptions.merge())
        Sample.until { main.lockOf("Staying") == View.GONE }
        main.tap("Staying")
        assertTrue(main.shown() is SessionBundleFragment)
    }

    /**
     * Takes what the stream emits during subscribe and disposes at once. The result is the last
     * list emitted synchronously, or null when nothing was, so callers wait on it with
     * Sample.until instead of trusting a first read.
     */
    private fun <T> latest(stream: Observable<List<T>>): List<T>? {
        var value: List<T>? = null
        stream.subscribe { value = it }.dispose()
        return value
    }

    @Test
    fun contentListenersFollowTheContent() {
        Sample.login("user-with-plan")
        val store = SenseApplication.collectionsStore
        Sample.until { latest(store.sessionBundles)?.size == 5 }
        assertEquals(listOf("start_here", "quick_sessions"), latest(store.orderedCollections)!!.map { it.id })
        assertEquals(mapOf(5 to "OnboardingCourse1_s1_5"), latest(store.sessionBundles)!!.single { it.id == "OnboardingCourse1_s1" }.sessions)

        // a session is published while the app runs
        val bundles = FirebaseFirestore.getInstance().collection("daylight_1/app/session_bundles")
        bundles.document("Evening").set(mapOf("title" to "Evening", "access" to listOf("all"), "is_free" to true))
        // The session document's ui_duration becomes the key in the bundle's sessions map. So this
        // gives 10 to Evening_10, and the bundle count goes from 5 to 6.
        bundles.document("Evening").collection("sessions").document("Evening_10").set(mapOf("ui_duration" to 10))
        Sample.until { latest(store.sessionBundles)!!.size == 6 }
        assertEquals(mapOf(10 to "Evening_10"), latest(store.sessionBundles)!!.single { it.id == "Evening" }.sessions)
    }

    @Test
    fun playlistsAndBundlesFollowTheUsersAccess() {
        Sample.login("user-with-plan")
        val store = SenseApplication.collectionsStore
        // no access of its own counts as "all", which every sample item grants
        Sample.until { latest(store.sessionBundles)?.size == 5 }
        assertEquals(listOf("MindfulnessFundamentals"), latest(store.playlists)!!.map { it.id })

        // None of the sample items grants beta, so with this as the user's access all five bundles
        // and the one playlist drop out.
        Sample.users().document("user-with-plan").set(mapOf("access" to listOf("beta")), SetOptions.merge())
        Sample.until { latest(store.sessionBundles)!!.isEmpty() }
        assertEquals(0, latest(store.playlists)!!.size)
    }
}
