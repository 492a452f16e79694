/*
 * Tests MainActivity as the app's shell after Sample.login("user-with-plan"). It covers the bottom
 * navigation and back routing, the screens the fragmentTag and collectionId extras open, the
 * version check's dialog, and the onboarding prompt. It also checks how results from the player
 * and the paywall come back. Each case reads the outcome from the fragment shown, the highlighted
 * NavItem, the next activity Robolectric recorded as started, or the latest toast.
 */
package com.valsavia.sense.content

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.valsavia.sense.MainActivity
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.content.Sample.find
import com.valsavia.sense.content.Sample.frames
import com.valsavia.sense.content.Sample.shown
import com.valsavia.sense.fragment.ProfileFragment
import com.valsavia.sense.fragment.SettingsFragment
import com.valsavia.sense.library.CollectionFragment
import com.valsavia.sense.library.LibraryFragment
import com.valsavia.sense.library.SessionBundleFragment
import com.valsavia.sense.model.Collection
import com.valsavia.sense.model.SessionBundle
import com.valsavia.sense.onboarding.OnboardingActivity
import com.valsavia.sense.paywall.PaywallActivity
import com.valsavia.sense.training.plan.TrainingPlanFragment
import com.valsavia.sense.utils.Dialog
import com.valsavia.sense.view.NavItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MainShellTest {
    /**
     * An explicit intent built on the application context; each case adds its extra and passes it
     * to Sample.main.
     */
    private fun intent() = Intent(SenseApplication.appContext, MainActivity::class.java)

    @Test
    fun bottomNavigationDeepLinksAndBackRouting() {
        Sample.login("user-with-plan")
        val main = Sample.main()
        main.find("Mindfulness Fundamentals")
        val home = main.findViewById<NavItem>(R.id.navHome)!!
        val library = main.findViewById<NavItem>(R.id.navLibrary)!!
        assertTrue(main.shown() is TrainingPlanFragment && home.isHighlighted)
        // configuration/android asks for version 1, the app's own: no upgrade prompt
        assertNull(main.supportFragmentManager.findFragmentByTag("dialog"))

        library.performClick(); frames()
        assertTrue(main.shown() is LibraryFragment && library.isHighlighted && !home.isHighlighted)
        main.findViewById<NavItem>(R.id.navProfile)!!.performClick(); frames()
        assertTrue(main.shown() is ProfileFragment)
        // Back from a tab reached through the bar finishes the activity instead of returning to
        // the library.
        main.onBackPressed()
        assertTrue(main.isFinishing)

        val settings = Sample.main(intent().putExtra("fragmentTag", "settings"))
        assertTrue(settings.shown() is SettingsFragment)
        // Opened straight on settings, back goes to the profile instead of finishing.
        settings.onBackPressed(); frames()
        assertTrue(settings.shown() is ProfileFragment)

        assertTrue(Sample.main(intent().putExtra("fragmentTag", "single_session")).shown() is LibraryFragment)
        val quick = Collection("quick_sessions", "Quick Sessions", session_bundle_ids = arrayListOf("OnboardingCourse1_s1"))
        val deepLinked = Sample.main(intent().putExtra("collectionId", quick))
        // Waiting for a bundle's title makes sure the collection has loaded before the fragment is
        // checked.
        deepLinked.find("Arriving")
        assertTrue(deepLinked.shown() is CollectionFragment)
    }

    @Test
    fun forceUpgradeWhenTheMinimumVersionIsAboveTheApp() {
        Sample.login("user-with-plan")
        val app = SenseApplication.appContext
        // With the installed version code set to 0, the minimum version is above the app's, so the
        // dialog appears and cannot be dismissed.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 0
        val main = Sample.main()
        val dialog = main.supportFragmentManager.findFragmentByTag("dialog") as Dialog
        assertFalse(dialog.isCancelable)
        val alert = dialog.dialog as androidx.appcompat.app.AlertDialog
        alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); frames()
        // Its positive button sends the user to the store page for this package.
        assertEquals("market://details?id=${app.packageName}", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun onboardingNotDoneIsAskedForOncePerDay() {
        Sample.login("user-with-plan")
        val main = Sample.main()
        val flags = Sample.users().document("user-with-plan").collection("flags").document("general")
        flags.set(mapOf("onboarding" to false)); frames()
        // nextStartedActivity removes what it returns, so the null below can only come from a
        // start after this one.
        assertEquals(OnboardingActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        flags.set(mapOf("onboarding" to true)); frames()
        // Back to false on the same day, the prompt must not be started again.
        flags.set(mapOf("onboarding" to false)); frames()
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun resultsComingBack() {
        Sample.login("user-with-plan")
        val main = Sample.main()
        main.find("Mindfulness Fundamentals")
        val bundle = SessionBundle("OnboardingCourse1_s1", "Arriving", sessions = hashMapOf(5 to "OnboardingCourse1_s1_5"))

        // a session played from a playlist finishes: back to where the playlist was
        main.goToSession(bundle); frames()
        assertTrue(main.shown() is SessionBundleFragment)
        main.playSession(bundle, "OnboardingCourse1_s1_5", MainActivity.PLAYLIST_REQUEST_CODE, null, "")
        // RESULT_OK for the playlist's request code brings back the training plan, not the bundle
        // screen shown before.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivity, Activity.RESULT_OK, null); frames()
        assertTrue(main.shown() is TrainingPlanFragment)

        // the player could not read the session
        main.playSession(bundle, "OnboardingCourse1_s1_5", MainActivity.HOME_REQUEST_CODE, null, "")
        // Result code 418 for the home request shows the parsing error message in the activity.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivity, 418, null)
        main.find(main.getString(R.string.session_parsing_error))

        // the paywall failed
        main.showPaywall()
        val paywall = shadowOf(main).nextStartedActivityForResult
        assertEquals(PaywallActivity::class.java.name, paywall.intent.component!!.className)
        // The paywall answering with 38 shows the something_wrong text as the custom toast's
        // title.
        shadowOf(main).receiveResult(paywall.intent, 38, null)
        val toast = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.toastTitle1)!!
        assertEquals(main.getString(R.string.something_wrong), toast.text.toString())
    }
}
