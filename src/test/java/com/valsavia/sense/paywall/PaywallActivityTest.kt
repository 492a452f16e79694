/*
 * Checks the paywall from two entry points: the settings subscription row in MainActivity and a
 * direct launch. The first test catches the paywall request that MainActivity starts for a result
 * and launches PaywallActivity with that same intent. It approves the purchase through the billing
 * SDK's test switch, then replays the result into MainActivity so the settings row can show the
 * renewal. The second test uses an account whose data already holds a free-trial date. It checks
 * an unapproved purchase, the three legal links and the close button. Both tests wait for text
 * through shown, which polls every text under the window.
 */
package com.valsavia.sense.paywall

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.google.firebase.Timestamp
import com.revenuecat.purchases.Purchases
import com.valsavia.sense.MainActivity
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.fragment.Device
import com.valsavia.sense.fragment.Device.click
import com.valsavia.sense.fragment.Device.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PaywallActivityTest {
    @After
    fun closeActivities() = Device.closeAll()

    /**
     * A user document path with its fields, passed to signedIn so the account is marked with
     * onboarding set to true.
     */
    private val onboarded = "flags/general" to mapOf<String, Any>("onboarding" to true)

    /**
     * Polls until every given string is among the texts under the window's decor view; the joined
     * strings name the wait.
     */
    private fun shown(activity: Activity, vararg text: String) =
        Device.waitFor(text.joinToString()) { texts(activity.window.decorView).containsAll(text.toList()) }

    @Test
    fun freeUserSubscribesThroughTheTrialPaywallAndTheStatusShowsTheRenewal() {
        val uid = Device.signedIn(docs = mapOf(onboarded))
        val main = Device.launch(MainActivity::class.java,
            Intent(SenseApplication.appContext, MainActivity::class.java).putExtra("fragmentTag", "settings"))
        click(main, R.id.subscription)
        shown(main, "You are not subscribed", "Subscribe")
        click(main, R.id.subscriptionButton)

        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(PaywallActivity.PAYWALL_REQUEST_CODE, started.requestCode)
        val paywall = Device.launch(PaywallActivity::class.java, started.intent)
        shown(paywall, "Your first 7 days are free", "Try 7 days free, then $59.99 per year")
        // The approval is reset in finally, so a failing click does not leave purchases approved
        // for later tests in the same process.
        Purchases.approvePurchasesForTest(true)
        try {
            click(paywall, R.id.startTrial)
            Device.waitFor("the purchase") { paywall.isFinishing }
        } finally {
            Purchases.approvePurchasesForTest(false)
        }
        assertEquals(Activity.RESULT_OK, shadowOf(paywall).resultCode)
        // The user document and its data/subscription child both reflect the purchase, with
        // exactly one active product recorded.
        assertEquals("subscribed", Device.doc(uid).get().result.get("subscription_state"))
        val subscription = Device.doc(uid, "data/subscription").get().result
        assertTrue(subscription.get("last_free_trial_purchase_date") is Timestamp)
        assertEquals("v1_yearly_0_1_week", (subscription.get("active_products") as List<Map<*, *>>).single()["product_id"])

        // Replays the paywall's OK into MainActivity, using the same intent it started.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null)
        shown(main, "You are subscribed", "Manage")
        assertTrue(texts(main.window.decorView).any { it.startsWith("Your subscription will renew on") })
        click(main, R.id.subscriptionButton)
        // Once subscribed, the button reads Manage and opens a page through ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun plainPaywallPurchaseFailsUnpaidLinksOpenPagesAndCloseReturns() {
        val uid = Device.signedIn(docs = mapOf(onboarded, "data/subscription" to mapOf("last_free_trial_purchase_date" to Date())))
        val paywall = Device.launch(PaywallActivity::class.java)
        shown(paywall, "$59.99 per year")
        // Because a free-trial purchase is already recorded, the trial section stays hidden.
        assertEquals(View.GONE, paywall.findViewById<View>(R.id.freeTrialAboveFold)!!.visibility)

        click(paywall, R.id.paywallCta)
        // Purchases are not approved here, so the attempt fails and the button becomes enabled
        // again, while the activity stays open and subscription_state stays none.
        Device.waitFor("the failed purchase") { paywall.findViewById<Button>(R.id.paywallCta)!!.isEnabled }
        assertFalse(paywall.isFinishing)
        assertEquals("none", Device.doc(uid).get().result.get("subscription_state"))

        listOf("terms_of_service", "payment_policy", "privacy_policy").forEachIndexed { i, page ->
            val disclaimer = paywall.findViewById<TextView>(R.id.disclaimerText)!!
            // The index i pairs each link with the page name at the same position in the list.
            val links = (disclaimer.text as Spanned).getSpans(0, disclaimer.text.length, ClickableSpan::class.java)
            links[i].onClick(disclaimer)
            Device.waitFor(page) { paywall.findViewById<WebView>(R.id.webview)?.let { shadowOf(it).lastLoadedUrl.contains(page) } == true }
            // Pops the web page so the next link is tapped on the paywall itself.
            paywall.supportFragmentManager.popBackStackImmediate()
            shown(paywall, "$59.99 per year")
        }
        click(paywall, R.id.paywallClose)
        assertTrue(paywall.isFinishing)
        // Closing still reports RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(paywall).resultCode)
    }
}
