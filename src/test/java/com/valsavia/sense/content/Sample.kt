package com.valsavia.sense.content

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.valsavia.sense.Host
import com.valsavia.sense.MainActivity
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Steps the content tests share: the app started for a user of the sample content, logged in as
 * the login screens finish it (Firebase sign-in, then UserStore.handleLogin), and the main looper
 * driven while Room and the network work on their own threads.
 */
object Sample {
    /**
     * Every per-user document the tests write (flags, stats, recommendations) sits under this
     * collection path.
     */
    fun users() = FirebaseFirestore.getInstance().collection("daylight_1/app/users")

    fun login(uid: String) {
        Host.install()
        ShadowLooper.idleMainLooper()
        FirebaseAuth.getInstance().signInWithCustomToken(FirebaseAuth.createCustomToken(uid))
        // result is read without waiting, so the user document must already be available; a
        // missing first_name or email fails the cast.
        val user = users().document(uid).get().result
        SenseApplication.userStore.handleLogin(user["first_name"] as String, user["email"] as String, uid)
        // as the splash does, wait for the account's onboarding flag too
        var onboarded = false
        // onboarded becomes true only once the observable emits true, so login also waits for the
        // account's flag.
        SenseApplication.userStore.onboardingObservable.subscribe { onboarded = it }
        until { SenseApplication.userStore.isLoggedIn() && onboarded }
    }

    /** Runs the main looper a frame at a time until the condition holds. */
    fun until(condition: () -> Boolean) {
        // The 10 s limit is wall-clock time, because the work being waited on runs on real
        // threads.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            // The real sleep lets background threads move while the main looper is paused.
            Thread.sleep(5)
        }
    }

    /** Lets 0.2 s of the main looper's time pass: layout frames and short delays. */
    fun frames() = ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)

    /**
     * setup() takes the activity through create, start and resume; frames() then lets the first
     * layout and posted work run.
     */
    fun main(intent: Intent = Intent(SenseApplication.appContext, MainActivity::class.java)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { frames() }

    fun MainActivity.shown(): Fragment? = supportFragmentManager.findFragmentById(R.id.container)

    /** Waits for the text on screen and taps the view that handles taps around it. */
    fun MainActivity.tap(text: String) {
        val view = find(text)
        var target: View = view
        // The decor view's parent is not a View, so text with no clickable ancestor ends in a
        // ClassCastException.
        while (!target.hasOnClickListeners()) target = target.parent as View
        target.performClick()
        frames()
    }

    fun MainActivity.find(text: String): View {
        var found: View? = null
        until { found = find(window.decorView, text); found != null }
        return found!!
    }

    /**
     * Depth-first with an exact text match, returning the first hit in child order; a hidden view
     * hides its whole subtree.
     */
    private fun find(view: View, text: String): View? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }
}
