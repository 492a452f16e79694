package com.valsavia.sense.fragment

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewRootImpl
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.valsavia.sense.Host
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.database.User
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * The device's state for the onboarding/profile/paywall tests. Tests of one JVM share the
 * stand-ins' static state, so each test states whether it runs as a fresh install or as a device
 * where an account logged in earlier.
 */
object Device {
    /** A new install: nobody is signed in to Firebase yet. */
    fun freshInstall(): SenseApplication = Host.install() // which drops the signed-in session

    /**
     * A device where the account [uid] logged in before: its Firebase session and the Room user
     * row the app's log-in leaves, with its Firestore documents ([docs]: path under the user's
     * document -> fields) already on the server.
     */
    fun signedIn(name: String = "Ana", docs: Map<String, Map<String, Any>> = mapOf()): String {
        // A new uid for each call keeps this test's documents apart from those that earlier tests
        // in the same JVM wrote.
        val uid = UUID.randomUUID().toString()
        Host.install {
            // The documents are set in the order given, before the session signs in.
            docs.forEach { (path, fields) -> doc(uid, path).set(fields) }
            FirebaseAuth.getInstance().signInWithCustomToken(FirebaseAuth.createCustomToken(uid))
        }
        val user = User(1, "${name.lowercase()}@example.com", name, "", uid, false)
        // The insert runs on a thread of its own, and join() holds until the row is written.
        Thread { SenseApplication.appDatabase.userDao().insert(user) }.apply { start(); join() }
        // The store sees the row only once the main looper has run.
        waitFor("the user row") { SenseApplication.userStore.isLoggedIn() }
        return uid
    }

    /** users/{uid}/[path] in the Firestore stand-in ("" is the user's document). */
    fun doc(uid: String, path: String = ""): DocumentReference {
        val users = FirebaseFirestore.getInstance().collection("daylight_1/app/users")
        if (path.isEmpty()) return users.document(uid)
        // The last segment is the document and the rest is the collection. So
        // "stats/all_session_bundles_history/occurances/h1" gives collection
        // "stats/all_session_bundles_history/occurances" and document "h1". A path with no '/'
        // uses the whole string for both.
        return users.document(uid).collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/'))
    }

    /** Runs the main looper, without moving its clock, until [done] holds (background work included). */
    fun waitFor(what: String, done: () -> Boolean) {
        // 400 rounds with a 25 ms sleep: about 10 s, plus the time spent idling.
        repeat(400) {
            // Runs only the tasks already due. The sleep below lets background threads post more.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        fail("timed out waiting for $what")
    }

    /**
     * Launches [cls] as the device does: Robolectric leaves the new window hidden from the app's
     * side (ViewRootImpl.mAppVisible false), where the window manager shows it.
     */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T {
        val activity = Robolectric.buildActivity(cls, intent).setup().also { opened += it }.get()
        (activity.window.decorView.parent as ViewRootImpl).dispatchAppVisibility(true)
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * Lives as long as the JVM, so it holds controllers across tests until closeAll() empties it.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    /**
     * Destroys the activities the test launched, as the device does once they finish, so that
     * none of them answers the shared stores (e.g. OfferingsStore) in the next test. Call it @After.
     */
    fun closeAll() {
        // The newest activity closes first, before the one that started it.
        opened.reversed().forEach { it.close() }
        opened.clear()
    }

    /** The first activity start that matches, past any a previous test's leftover work made in this JVM. */
    fun started(activity: Activity, match: (Intent) -> Boolean): Intent =
        generateSequence { shadowOf(activity).nextStartedActivity }.first(match)

    fun click(activity: Activity, id: Int) {
        // !! fails the test when the id is not in the current layout.
        activity.findViewById<View>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first, visible views only: a hidden group hides all its children. Buttons and
     * EditTexts count, since they are TextViews.
     */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
