package com.valsavia.sense.paywall

import android.content.Intent
import android.widget.TextView
import com.valsavia.sense.MainActivity
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.fragment.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/**
 * OfferingsStore keeps the offering it fetched for the life of the process, so this test needs a
 * process where none was fetched: a sandbox of its own (the list of instrumented packages is part
 * of Robolectric's sandbox key; the stand-in server's package is not loaded here).
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(instrumentedPackages = ["stubs.server"])
class PaywallTimeoutTest {
    @Test
    fun noOfferingWithinFiveSecondsClosesWithTheErrorAndMainShowsItsToast() {
        // an anonymous user: nothing fetches an offering
        Device.freshInstall()
        val home = Robolectric.buildActivity(MainActivity::class.java,
            Intent(SenseApplication.appContext, MainActivity::class.java).putExtra("fragmentTag", "settings")).setup()
        val main = home.get()
        // This only records the paywall request. The paywall itself is launched below from that
        // intent.
        main.showPaywall()
        val started = shadowOf(main).nextStartedActivityForResult
        home.pause().stop() // covered by the paywall, as on a device
        // frames only as the clock moves: the spinner's endless frames would each advance it
        ShadowChoreographer.setPaused(true)
        val paywall = Device.launch(PaywallActivity::class.java, started.intent)
        // Four seconds is below the five-second limit, so the paywall must still be open.
        ShadowSystemClock.advanceBy(4, TimeUnit.SECONDS)
        ShadowLooper.idleMainLooper()
        assertTrue(!paywall.isFinishing)
        // The fifth second reaches the limit, and the paywall closes with the fail code.
        ShadowSystemClock.advanceBy(1, TimeUnit.SECONDS)
        ShadowLooper.idleMainLooper()
        assertTrue(paywall.isFinishing)
        assertEquals(PaywallActivity.PAYWALL_FAIL_RESULT_CODE, shadowOf(paywall).resultCode)

        // MainActivity turns the fail code into the generic "something went wrong" toast.
        shadowOf(main).receiveResult(started.intent, shadowOf(paywall).resultCode, null)
        val toast = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.toastTitle1)!!
        assertEquals(main.getString(R.string.something_wrong), toast.text.toString())
    }
}
