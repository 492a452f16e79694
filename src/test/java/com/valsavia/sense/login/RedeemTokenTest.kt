/*
 * Follows a magic link from the splash screen to RedeemTokenActivity and checks both outcomes. A
 * token the server issued signs the account in and opens MainActivity, while an unknown token
 * shows an error, returns to LaunchActivity and leaves the session anonymous. openLink launches
 * LaunchActivity with the link as its data, waits for it to start the redeem screen and then
 * launches that intent.
 */
package com.valsavia.sense.login

import android.content.Intent
import android.net.Uri
import com.google.firebase.auth.FirebaseAuth
import com.valsavia.sense.MainActivity
import com.valsavia.sense.R
import com.valsavia.sense.apollo.mutations.CreateLinkToken
import com.valsavia.sense.login.Accounts.uid
import com.valsavia.sense.login.Accounts.until
import com.valsavia.sense.login.redeem.RedeemTokenActivity
import com.valsavia.sense.splash.LaunchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class RedeemTokenTest {
    /** The app opened from a magic link: the splash hands the link's token to the redeem screen. */
    private fun openLink(token: String): RedeemTokenActivity {
        val link = Intent(Accounts.app, LaunchActivity::class.java).setData(Uri.parse("https://link.example/?token=$token"))
        val splash = Accounts.launch<LaunchActivity>(link)
        var next: Intent? = null
        // The assignment inside the condition keeps the latest start seen, so the wait ends on the
        // first non-null one.
        until("the redeem screen") { next = Accounts.started(splash); next != null }
        assertEquals(RedeemTokenActivity::class.java.name, next!!.component!!.className)
        return Accounts.launch(next!!)
    }

    @Test
    fun aMagicLinkLogsTheAccountInAndOpensTheApp() {
        Accounts.start()
        Accounts.server.addAccount("ada@example.com", "engine1843", "Ada")
        // The app's own mutation makes the server issue a link token for the address;
        // blockingFirst waits for the reply.
        CreateLinkToken("ada@example.com").sendRequest().blockingFirst()
        val redeem = openLink(Accounts.server.sentLinkLoginToken("ada@example.com"))

        until("the redeem") { redeem.isFinishing }
        assertEquals(MainActivity::class.java.name, Accounts.started(redeem)!!.component!!.className)
        // The user row is written after the redeem screen finishes, so it needs its own wait.
        until("the account's user row") { Accounts.userRow() != null }
        val user = Accounts.userRow()!!
        assertEquals("ada@example.com", user.email)
        assertEquals("Ada", user.name)
        assertEquals(uid(), user.firebaseId)
    }

    @Test
    fun aBadTokenShowsTheErrorAndGoesBackToTheSplash() {
        Accounts.start()
        // A token the server never issued.
        val redeem = openLink("spent-or-made-up")
        until("the error toast") { Accounts.toast().contains(redeem.getString(R.string.something_wrong)) }
        // Two seconds of looper time after the toast must be enough for the start back to the
        // splash.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(LaunchActivity::class.java.name, Accounts.started(redeem)!!.component!!.className)
        // The failed redeem must leave the anonymous Firebase session in place.
        assertTrue(FirebaseAuth.getInstance().currentUser!!.isAnonymous)
    }
}
