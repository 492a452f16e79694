/*
 * Runs onboarding end to end on the Robolectric main looper: carousel, reason preferences, sign-up
 * or log-in, reminders, confirmation, and the hand-off to MainActivity. start() launches the
 * activity with activity checking on, then waits for a Firebase token so later reads have a
 * signed-in uid. The sub-screens are fragments in R.id.container. Tests drive them with
 * Device.click and observe the results through current(), the window's texts, Firestore documents
 * under the uid, shared preferences and the shadow AlarmManager. After each test the launched
 * activities are closed, so none carry over to the next.
 */
package com.valsavia.sense.onboarding

import android.app.AlarmManager
import android.content.Context
import android.widget.TimePicker
import androidx.viewpager.widget.ViewPager
import com.google.firebase.auth.FirebaseAuth
import com.valsavia.sense.MainActivity
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.fragment.Device
import com.valsavia.sense.fragment.Device.click
import com.valsavia.sense.fragment.Device.texts
import com.valsavia.sense.fragment.PreferencesFragment
import com.valsavia.sense.login.LoginActivity
import com.valsavia.sense.view.IndicatorDots
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class OnboardingActivityTest {
    @After
    fun closeActivities() = Device.closeAll()

    private fun start(): OnboardingActivity {
        // as on a device without the SSO app: starting its activity fails
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val activity = Device.launch(OnboardingActivity::class.java)
        // Later checks read documents under the current user's uid, so the test waits for the
        // session before touching the screen.
        Device.waitFor("the Firebase session") { SenseApplication.firebaseToken.isNotEmpty() }
        return activity
    }

    private fun current(activity: OnboardingActivity) = activity.supportFragmentManager.findFragmentById(R.id.container)

    /**
     * Throws if nobody is signed in, so call it only after start().
     */
    private fun uid() = FirebaseAuth.getInstance().currentUser!!.uid

    @Test
    fun newUserPicksReasonsSignsUpSetsReminderAndEndsInMain() {
        Device.freshInstall()
        val activity = start()
        // Jumps the carousel to its third page; the dot at index 2 must then be drawn with the
        // black circle.
        activity.findViewById<ViewPager>(R.id.introCarouselViewPager)!!.currentItem = 2
        val dots = activity.findViewById<IndicatorDots>(R.id.introCarouselDots)!!
        assertEquals(R.drawable.circle_black, shadowOf(dots.getChildAt(2).background).createdFromResId)
        click(activity, R.id.introCarouselStartButton)
        // These two reason tiles are the ones saved below as the numbers 0 and 3.
        click(activity, R.id.preferenceFocus)
        click(activity, R.id.preferenceSleep)
        click(activity, R.id.preferenceSaveButton)

        // not logged in and no SSO app on the device: the sign-up screen, which answers "signed up"
        val signUp = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, signUp.intent.component!!.className)
        assertTrue(signUp.intent.getBooleanExtra("go_to_create", false))
        // Answers the pending request with no data, as LoginActivity would after a sign-up.
        shadowOf(activity).receiveResult(signUp.intent, LoginActivity.RESULT_CODE_SIGNUP, null)
        ShadowLooper.idleMainLooper()

        // 19:05 on the picker; the confirmation must show it as 7:05 PM and the alarm must fire at
        // the same hour and minute.
        activity.findViewById<TimePicker>(R.id.remindersOnboardingTimePicker)!!.apply { hour = 19; minute = 5 }
        click(activity, R.id.remindersOnboardingButton)
        Device.waitFor("the confirmation list") { texts(activity.window.decorView).contains("You would like a reminder at 7:05 PM") }
        assertTrue(texts(activity.window.decorView).containsAll(listOf("You want to feel more focused", "You want to sleep better")))

        click(activity, R.id.confirmationButton)
        // The poll idles the looper itself, so delayed work can run and finish the activity.
        Device.waitFor("MainActivity") {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            activity.isFinishing
        }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Reasons come back from Firestore as Long numbers.
        assertEquals(listOf(0L, 3L), Device.doc(uid(), "data/personalization").get().result.get("reasons"))
        assertEquals(true, Device.doc(uid(), "flags/general").get().result.get("onboarding"))
        val alarms = shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Converts the next alarm's trigger time to local time so hour and minute can be compared.
        val alarm = Calendar.getInstance().apply { timeInMillis = alarms.peekNextScheduledAlarm()!!.triggerAtTime }
        assertEquals(listOf(19, 5), listOf(alarm.get(Calendar.HOUR_OF_DAY), alarm.get(Calendar.MINUTE)))
        // The reminder repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm()!!.interval)
    }

    @Test
    fun ssoScreenGreetsTheAccountAndGoesOnToPreferences() {
        Device.signedIn("Cy") // the session and user row the SSO log-in leaves
        val activity = start()
        // Shows SsoFragment directly instead of going through the companion flow.
        activity.supportFragmentManager.beginTransaction().replace(R.id.container, SsoFragment.newInstance()).commit()
        // The greeting is built from the name given to signedIn.
        Device.waitFor("the account") { texts(activity.window.decorView).containsAll(listOf("Hi Cy!", "cy@example.com")) }
        click(activity, R.id.ssoButton)
        Device.waitFor("preferences") { current(activity) is PreferencesFragment }
    }

    @Test
    fun logInWithNoReasonsGoesToPreferencesOnceThenSkipClearsTheReminder() {
        // the account LoginActivity logs in to (its session and user row), with no reasons yet
        val uid = Device.signedIn()
        val activity = start()
        click(activity, R.id.introCarouselLogin)
        val login = shadowOf(activity).nextStartedActivityForResult
        // The default passed here is true, so an intent with no go_to_create extra would fail this
        // log-in check.
        assertEquals(false, login.intent.getBooleanExtra("go_to_create", true))
        shadowOf(activity).receiveResult(login.intent, LoginActivity.RESULT_CODE_LOGIN, null)
        // A log-in to an account with no reasons yet leads to preferences.
        Device.waitFor("preferences") { current(activity) is PreferencesFragment }

        click(activity, R.id.preferenceCalm)
        click(activity, R.id.preferenceSaveButton)
        Device.waitFor("the saved reasons") { Device.doc(uid, "data/personalization").get().result.get("reasons") != null }
        ShadowLooper.idleMainLooper()
        // the saved reasons do not push the reminders screen a second time
        assertTrue(current(activity) is RemindersOnboardingFragment)
        // Two entries on the back stack show the reminders screen was not pushed a second time.
        assertEquals(2, activity.supportFragmentManager.backStackEntryCount)

        click(activity, R.id.remindersOnboardingSkip)
        Device.waitFor("the confirmation list") { texts(activity.window.decorView).contains("You do not want reminders for now") }
        // Skipping stores -1 as the reminder hour and leaves no alarm scheduled.
        assertEquals(-1, SenseApplication.sharedPrefs.reminderHour)
        assertNull(shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager).peekNextScheduledAlarm())
        // Onboarding is flagged done even without reminders.
        assertEquals(true, Device.doc(uid, "flags/general").get().result.get("onboarding"))
    }
}
