/*
 * Drives the profile and settings screens of MainActivity under Robolectric, each test starting on
 * a device where a new random account already logged in. openProfile seeds that account's
 * Firestore documents (the onboarding flag, stats and one history entry), launches MainActivity
 * and taps the profile tab. The tests then read views, tap rows and pop the back stack between
 * checks. Waits go through Device.waitFor because the stats and history arrive through background
 * work that posts back to the main looper.
 */
package com.valsavia.sense.fragment

import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.valsavia.sense.MainActivity
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.debug.DebugFragment
import com.valsavia.sense.fragment.Device.click
import com.valsavia.sense.fragment.Device.texts
import com.valsavia.sense.library.SessionBundleFragment
import com.valsavia.sense.onboarding.OnboardingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import java.util.Calendar
import java.util.Date
import kotlin.reflect.KClass

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ProfileFragmentTest {
    @After
    fun closeActivities() = Device.closeAll()

    /**
     * The fragment now shown in R.id.container; the !! makes a check throw instead of passing on
     * null when nothing is shown.
     */
    private fun current(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.container)!!

    /**
     * The map + puts a caller's flags over the onboarding flag, so a key of the same name replaces
     * it; for example, admin=true is added next to onboarding=true.
     */
    private fun openProfile(flags: Map<String, Any> = mapOf()): MainActivity {
        // The seeded 42 and 3 are the values the minute and day counters are compared with, and
        // the single history document is why the adapter must hold exactly one item.
        Device.signedIn(docs = mapOf(
            "flags/general" to mapOf("onboarding" to true) + flags,
            "stats/general" to mapOf("mindful_minutes" to 42L, "mindful_days" to 3L),
            "stats/all_session_bundles_history/occurances/h1" to mapOf("session_bundle_id" to "OnboardingCourse1_s1", "timestamp" to Date())))
        // click idles the main looper after the tap, so the profile fragment is attached when this
        // returns, though its data may still be loading.
        return Device.launch(MainActivity::class.java).also { click(it, R.id.navProfile) }
    }

    @Test
    fun profileShowsMinutesDaysCalendarAndHistoryAndOpensDebugForAdmins() {
        val main = openProfile(mapOf("admin" to true))
        // Only the history row is waited for; the stats checks below rely on the stats having
        // arrived by the same point.
        Device.waitFor("the stats and history") { main.findViewById<View>(R.id.historyItem) != null }
        assertEquals(1, main.findViewById<RecyclerView>(R.id.historyRecyclerView)!!.adapter!!.itemCount)
        assertEquals("42", main.findViewById<TextView>(R.id.minuteCount)!!.text.toString())
        assertEquals("3", main.findViewById<TextView>(R.id.dayCount)!!.text.toString())
        val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH).toString()
        // Today's cell is found by its day-of-month text among the calendar's TextView children
        // (on the 7th, the cell reading "7"); first throws if no cell matches. The seeded history
        // entry is timestamped now, which is why that cell must carry a background.
        val dayCell = main.findViewById<ConstraintLayout>(R.id.calendarDays)!!.children.first { it is TextView && it.text == today }
        assertNotNull(dayCell.background)
        // a history row opens its session bundle
        click(main, R.id.historyItem)
        Device.waitFor("the session bundle") { current(main) is SessionBundleFragment }
        // Pops back to the profile so the touches below go to its root view, not the bundle's.
        main.supportFragmentManager.popBackStackImmediate()

        // four taps on the screen open the debug menu for an admin
        val root = current(main).requireView()
        // Each tap is a lone ACTION_DOWN with no matching UP, at a point off the view's visible
        // area.
        repeat(4) { root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -1f, -1f, 0)) }
        Device.waitFor("the debug menu") { current(main) is DebugFragment }
        main.supportFragmentManager.popBackStackImmediate()
        // settingsLink is tapped after the debug menu is popped; because click idles the looper,
        // the type check needs no wait.
        click(main, R.id.settingsLink)
        assertTrue(current(main) is SettingsFragment)
    }

    @Test
    fun aHistoryRowOpensItsBundleOnlyWhenTapped() {
        val main = openProfile()
        Device.waitFor("the history") { main.findViewById<View>(R.id.historyItem) != null }
        click(main, R.id.historyItem)
        Device.waitFor("the session bundle") { current(main) is SessionBundleFragment }
        main.supportFragmentManager.popBackStackImmediate()

        // the bundles are published again later: the profile stays
        var title: String? = null
        // Records the bundle's title on each emission. An early emission may still carry the old
        // title, so the wait below keys on the new one.
        val seen = SenseApplication.collectionsStore.sessionBundles.subscribe { list -> title = list.firstOrNull { it.id == "OnboardingCourse1_s1" }?.title }
        // A merge write changes only the title and keeps the bundle's other fields.
        FirebaseFirestore.getInstance().collection("daylight_1/app/session_bundles").document("OnboardingCourse1_s1")
            .set(mapOf("title" to "Arriving again"), SetOptions.merge())
        Device.waitFor("the edited bundle") { title == "Arriving again" }
        // The subscription is dropped and the looper drained so any navigation the republish
        // caused has run before the fragment check.
        seen.dispose()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(current(main) is ProfileFragment)
    }

    @Test
    fun settingsShowsVersionOpensEachRowSwitchesThemeAndLogsOut() {
        val main = openProfile()
        click(main, R.id.settingsLink)
        // texts collects only visible TextViews, so "1.0" must be on screen, not just present in a
        // hidden view.
        assertTrue(texts(main.window.decorView).contains("1.0"))
        // Three legal rows share WebviewFragment, so each check confirms only the fragment type,
        // not which page loaded.
        val rows: Map<Int, KClass<*>> = mapOf(R.id.reminders to RemindersFragment::class, R.id.preferences to PreferencesFragment::class,
            R.id.subscription to SubscriptionFragment::class, R.id.tos to WebviewFragment::class,
            R.id.privacy to WebviewFragment::class, R.id.caPrivacy to WebviewFragment::class)
        // Every row is tapped from the settings screen and then popped, so the next row's view is
        // present again.
        rows.forEach { (row, screen) ->
            click(main, row)
            assertTrue(screen.isInstance(current(main)))
            main.supportFragmentManager.popBackStackImmediate()
        }
        // the help page carries the user's access token
        SenseApplication.accessToken = "tok"
        // The token is set before the tap, and the header is read from the last request the
        // WebView shadow recorded.
        click(main, R.id.settingsHelp)
        val web = shadowOf(main.findViewById<WebView>(R.id.webview))
        assertEquals("OAuth tok", web.lastAdditionalHttpHeaders["Authorization"])
        main.supportFragmentManager.popBackStackImmediate()

        // Position 1 of the theme spinner must lead to MODE_NIGHT_YES both in the stored
        // preference and as the default night mode.
        main.findViewById<Spinner>(R.id.SettingsThemeSpinner)!!.setSelection(1)
        Device.waitFor("the dark theme") { SenseApplication.sharedPrefs.darkTheme == AppCompatDelegate.MODE_NIGHT_YES }
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // the settings screen comes back in the new theme
        val again = Device.launch(MainActivity::class.java, Device.started(main) { it.getStringExtra("fragmentTag") == "settings" })
        assertTrue(current(again) is SettingsFragment)

        // Log-out must start OnboardingActivity and finish this activity, but the local user row
        // goes away asynchronously, hence the wait.
        click(again, R.id.logOut)
        Device.started(again) { it.component!!.className == OnboardingActivity::class.java.name }
        assertTrue(again.isFinishing)
        Device.waitFor("the signed-out user") { !SenseApplication.userStore.isLoggedIn() }
    }
}
