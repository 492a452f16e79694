package com.valsavia.sense.login

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.valsavia.sense.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.valsavia.sense.Host
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.database.User
import io.reactivex.Observable
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.StandInServer
import java.util.concurrent.TimeUnit

/**
 * The host's part for the account tests: a fresh install (Host), the stand-in server, and waiting
 * while the main looper runs what the app posts to it.
 */
object Accounts {
    lateinit var server: StandInServer
    lateinit var app: SenseApplication

    fun start(): SenseApplication {
        app = Host.install()
        // Stops the previous test's server, if there was one, before starting a new one.
        if (::server.isInitialized) server.stop()
        server = StandInServer.start()
        SenseApplication.graphqlUrl = server.graphqlUrl
        SenseApplication.analyticsUrl = server.eventsUrl
        // Waits until the app has set firebaseToken.
        until { SenseApplication.firebaseToken != "" }
        return app
    }

    /** Runs the main looper (without moving its clock) until the condition holds. */
    fun until(what: String = "condition", condition: () -> Boolean) {
        // The deadline uses nanoTime, which the looper clock does not move.
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15)
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // The deadline is checked after the condition, so the last round still counts.
            assertTrue("timed out waiting for $what", System.nanoTime() < end)
            Thread.sleep(20)
        }
    }

    /**
     * !! fails for an intent with no component. A wrong T fails at the caller's cast.
     */
    fun <T : Activity> launch(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        // Unlike Device.launch, the activity is not made visible or kept for closing.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The log-in screen filled and tapped; returns once the store has the account's user row. */
    fun logIn(email: String, password: String): LoginActivity {
        val login = launch<LoginActivity>(Intent(app, LoginActivity::class.java))
        login.find<EditText>(R.id.loginEmailInput).setText(email)
        login.find<EditText>(R.id.loginPasswordInput).setText(password)
        login.find<View>(R.id.logInButton).performClick()
        until("log in") { login.isFinishing }
        // Compared with the trimmed address, so a padded address typed in still matches.
        until("the account's user") { SenseApplication.userStore.currentUser?.email == email.trim() }
        return login
    }

    /** The app's stored user row, read as its own readers read it (id 1). */
    fun userRow(): User? = SenseApplication.appDatabase.userDao().getUser()
        .timeout(300, TimeUnit.MILLISECONDS, Observable.empty()).blockingIterable().firstOrNull()

    /** A field of users/{uid}/<path> in the Firestore stand-in, as the app stored it. */
    fun field(uid: String, path: String, field: String): Any? = FirebaseFirestore.getInstance()
        .collection("daylight_1/app/users").document(if (path.isEmpty()) uid else "$uid/$path").get().result!!.get(field)

    /**
     * !! fails when nobody is signed in.
     */
    fun uid(): String = FirebaseAuth.getInstance().currentUser!!.uid

    fun toast(): String {
        // Empty when no toast has a view.
        val view = ShadowToast.getLatestToast()?.view ?: return ""
        return texts(view).joinToString(" ")
    }

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun <T : View> Activity.find(id: Int): T = findViewById<T>(id)!!

    /**
     * Starts made through the application context are recorded on the application, so both are
     * checked.
     */
    fun started(activity: Activity): Intent? =
        shadowOf(activity).nextStartedActivity ?: shadowOf(activity.application).nextStartedActivity
}
