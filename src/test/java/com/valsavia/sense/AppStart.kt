package com.valsavia.sense

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.server.StandInServer
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * The start command (README): the host's part only. Starts the stand-in server, launches the
 * manifest's launcher activity (with an optional deep-link URL, -Dstart.url=..., or after a user
 * of the sample content has logged in as the login screens finish it, -Dstart.user=UID), runs the
 * main looper past the splash, follows each activity the app starts, then prints where the app went
 * and saves target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [HostMedia.SessionManager::class, HostMedia.Controller::class, HostMedia.Track::class])
class AppStart {
    @Test
    fun start() {
        val server = StandInServer.start()
        val app = Host.install()
        HostMedia.install(app)
        SenseApplication.graphqlUrl = server.graphqlUrl
        SenseApplication.analyticsUrl = server.eventsUrl
        // The login happens before the launch, so the launcher activity starts with a user already
        // logged in. An empty property counts as unset.
        System.getProperty("start.user")?.takeIf { it.isNotEmpty() }?.let { uid ->
            FirebaseAuth.getInstance().signInWithCustomToken(FirebaseAuth.createCustomToken(uid))
            val user = FirebaseFirestore.getInstance().collection("daylight_1/app/users").document(uid).get().result
            SenseApplication.userStore.handleLogin(user["first_name"] as String, user["email"] as String, uid)
            // There is no timeout, so a login that never completes hangs the run. The sleep lets
            // other threads make progress between looper steps.
            while (!SenseApplication.userStore.isLoggedIn()) { ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); Thread.sleep(5) }
        }
        // The manifest must declare a launcher activity, or the run fails here.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        System.getProperty("start.url")?.takeIf { it.isNotEmpty() }?.let { intent.data = Uri.parse(it) }
        var activity: Activity = launch(intent)
        // This follows the chain of started activities. It checks the current activity first, then
        // starts made from the application context, and stops when neither has one. Each hop idles
        // for another 10 seconds.
        while (true) {
            val next = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity ?: break
            activity = launch(next)
        }
        println("START activity: ${activity.javaClass.name}")
        (activity as? FragmentActivity)?.supportFragmentManager?.fragments?.forEach { println("START fragment: ${it.javaClass.name}") }
        texts(activity.window.decorView).forEach { println("START text: $it") }
        val root = activity.window.decorView
        // createBitmap rejects a zero width or height, which a window that was never laid out
        // would have.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // FileOutputStream does not create the target directory, so it must already exist.
        FileOutputStream(File("target/start.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("START events received: ${server.receivedEvents().size}")
        server.stop()
    }

    private fun launch(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        // 20 steps of 500 ms move the main looper's clock on by 10 seconds, running due tasks at
        // each step.
        repeat(20) { ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS) }
        return activity
    }

    /**
     * This lists visible text in tree order. A hidden view hides its whole subtree, and blank
     * texts are dropped.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
