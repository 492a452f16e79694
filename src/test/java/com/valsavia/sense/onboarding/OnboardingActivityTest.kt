package com.valsavia.sense.onboarding

import android.app.AlarmManager
import android.content.Context
import android.widget.TimePicker
import com.google.firebase.auth.FirebaseAuth
import com.valsavia.sense.MainActivity
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.fragment.Device
import com.valsavia.sense.fragment.Device.click
import com.valsavia.sense.fragment.Device.texts
import com.valsavia.sense.fragment.PreferencesFragment
import com.valsavia.sense.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
    private fun start(): OnboardingActivity {
        // as on a device without the SSO app: starting its activity fails
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val activity = Device.launch(OnboardingActivity::class.java)
        Device.waitFor("the Firebase session") { SenseApplication.firebaseToken.isNotEmpty() }
        return activity
    }

    private fun current(activity: OnboardingActivity) = activity.supportFragmentManager.findFragmentById(R.id.container)

    private fun uid() = FirebaseAuth.getInstance().currentUser!!.uid

    @Test
    fun newUserPicksReasonsSignsUpSetsReminderAndEndsInMain() {
        Device.freshInstall()
        val activity = start()
        click(activity, R.id.introCarouselStartButton)
        click(activity, R.id.preferenceFocus)
        click(activity, R.id.preferenceSleep)
        click(activity, R.id.preferenceSaveButton)

        // not logged in and no SSO app on the device: the sign-up screen, which answers "signed up"
        val signUp = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, signUp.intent.component!!.className)
        assertTrue(signUp.intent.getBooleanExtra("go_to_create", false))
        shadowOf(activity).receiveResult(signUp.intent, LoginActivity.RESULT_CODE_SIGNUP, null)
        ShadowLooper.idleMainLooper()

        activity.findViewById<TimePicker>(R.id.remindersOnboardingTimePicker)!!.apply { hour = 19; minute = 5 }
        click(activity, R.id.remindersOnboardingButton)
        Device.waitFor("the confirmation list") { texts(activity.window.decorView).contains("You would like a reminder at 7:05 PM") }
        assertTrue(texts(activity.window.decorView).containsAll(listOf("You want to feel more focused", "You want to sleep better")))

        click(activity, R.id.confirmationButton)
        Device.waitFor("MainActivity") {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            activity.isFinishing
        }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        assertEquals(listOf(0L, 3L), Device.doc(uid(), "data/personalization").get().result.get("reasons"))
        assertEquals(true, Device.doc(uid(), "flags/general").get().result.get("onboarding"))
        val alarms = shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val alarm = Calendar.getInstance().apply { timeInMillis = alarms.peekNextScheduledAlarm()!!.triggerAtTime }
        assertEquals(listOf(19, 5), listOf(alarm.get(Calendar.HOUR_OF_DAY), alarm.get(Calendar.MINUTE)))
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm()!!.interval)
    }

}
