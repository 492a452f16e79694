package com.valsavia.sense.content

import android.content.Intent
import android.view.View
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
import com.valsavia.sense.paywall.PaywallActivity
import com.valsavia.sense.session.activity.PlaySessionActivity
import com.valsavia.sense.view.NavItem
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LibraryTest {
    private fun MainActivity.startedForResult(): Pair<String, Int> =
        shadowOf(this).nextStartedActivityForResult.let { it.intent.component!!.className to it.requestCode }

    private fun MainActivity.lockOf(title: String) = (find(title).parent as View).findViewById<View>(
        if (shown() is PlaylistFragment) R.id.playlistSessionLockIcon else R.id.lockIcon)!!.visibility

    @Test
    fun libraryToCollectionToPlaylistToSessionAndPlay() {
        Sample.login("user-with-plan")
        val main = Sample.main()
        main.findViewById<NavItem>(R.id.navLibrary)!!.performClick()
        main.tap("Start Here")
        assertTrue(main.shown() is CollectionFragment)
        main.tap("Mindfulness Fundamentals")
        assertTrue(main.shown() is PlaylistFragment)

        // a free user on a paid session gets the paywall
        assertEquals(View.VISIBLE, main.lockOf("Staying"))
        main.tap("Staying")
        assertEquals(PaywallActivity::class.java.name to 38, main.startedForResult())

        main.tap("Arriving")
        assertTrue(main.shown() is SessionBundleFragment)
        main.tap(main.getString(R.string.start))
        assertEquals(PlaySessionActivity::class.java.name to MainActivity.PLAYLIST_REQUEST_CODE, main.startedForResult())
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

        Sample.users().document("user-with-plan").set(mapOf("subscription_state" to "subscribed"), SetOptions.merge())
        Sample.until { main.lockOf("Staying") == View.GONE }
        main.tap("Staying")
        assertTrue(main.shown() is SessionBundleFragment)
    }

    private fun <T> latest(stream: Observable<List<T>>): List<T>? {
        var value: List<T>? = null
        stream.subscribe { value = it }.dispose()
        return value
    }

    @Test
    fun playlistsAndBundlesFollowTheUsersAccess() {
        Sample.login("user-with-plan")
        val store = SenseApplication.collectionsStore
        // no access of its own counts as "all", which every sample item grants
        Sample.until { latest(store.sessionBundles)?.size == 3 }
        assertEquals(listOf("MindfulnessFundamentals"), latest(store.playlists)!!.map { it.id })

        Sample.users().document("user-with-plan").set(mapOf("access" to listOf("beta")), SetOptions.merge())
        Sample.until { latest(store.sessionBundles)!!.isEmpty() }
        assertEquals(0, latest(store.playlists)!!.size)
    }
}
