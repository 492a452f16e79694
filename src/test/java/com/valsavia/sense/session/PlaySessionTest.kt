/*
 * Plays sessions through MainActivity and PlaySessionActivity on Robolectric, with media session,
 * controller and track shadows from HostMedia. It then checks what reaches the screen, the media
 * controller, the notification and Firestore. setUp signs in a fresh anonymous user, builds
 * MainActivity and marks the user onboarded. Each test asks MainActivity to play, and launch()
 * takes the started player intent, stops the main screen and builds the player. Time moves only
 * through run, which idles the main looper in 10 ms steps until a condition holds or a budget is
 * spent, giving playback and Firestore writes time to finish. Saved sessions are read back through
 * history, query and doc.
 */
package com.valsavia.sense.session

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.valsavia.sense.Host
import com.valsavia.sense.HostMedia
import com.valsavia.sense.MainActivity
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.fragment.Device
import com.valsavia.daylight.view.ParticleView
import com.valsavia.sense.model.SessionBundle
import com.valsavia.sense.potato.PotatoView
import com.valsavia.sense.session.activity.PlaySessionActivity
import com.valsavia.sense.session.audio.helpers.AudioHelper
import com.valsavia.sense.session.model.interaction.PlayAudioInteraction
import com.valsavia.sense.session.view.FullScreenParticleView
import com.valsavia.sense.session.view.PostSessionFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = [HostMedia.SessionManager::class, HostMedia.Controller::class, HostMedia.Track::class])
class PlaySessionTest {
    /**
     * Kept as a controller so launch() can pause and stop MainActivity when the player covers it.
     */
    private lateinit var mainController: ActivityController<MainActivity>
    private val main get() = mainController.get()
    /**
     * Set in setUp after sign-in; every Firestore path in query and doc is built from it.
     */
    private lateinit var uid: String

    @Before
    fun setUp() {
        val app = Host.install()
        HostMedia.install(app)
        FirebaseAuth.getInstance().signOut() // a user of its own: the stand-ins outlive a test in this process
        FirebaseAuth.getInstance().signInAnonymously()
        mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Gives sign-in and MainActivity's startup half a second of looper time before currentUser
        // is read.
        run(500)
        uid = FirebaseAuth.getInstance().currentUser!!.uid
        SenseApplication.userStore.setInitialMindfulMinutesValue(0) // an onboarded user's stats, as sign-up leaves them
        SenseApplication.userStore.setOnboardingComplete(true)
        run(100)
    }

    @Test
    fun bundledSessionFromAPlanPlaysToItsEndSavesItAndShowsThePostSessionScreen() {
        // Opens the bundle screen for plan plan1; the start button below is what starts the
        // player.
        main.goToTrainingPathSession(bundle("OnboardingCourse1_s1"), "plan1")
        run(300)
        main.findViewById<View>(R.id.sessionBundleStartButton)!!.performClick()
        val player = launch()
        SenseApplication.sharedPrefs.setNumCompletedSessions(1) // one session in the history before this one
        assertNotNull(find<PotatoView>(player.window.decorView))
        // Waits up to 8 s for the clock to show 0:02; totalTime gives the whole session as 4 s.
        assertTrue(run(8000) { text(player, R.id.currentTime) == "0:02" })
        assertEquals("0:04", text(player, R.id.totalTime))
        // Then waits up to 10 s for the end, which shows as the PostSessionFragment.
        assertTrue(run(10000) { post(player) != null })

        // The entry is found by session id, which is the bundle id plus _5, the same key that
        // bundle() puts under 5.
        val saved = history().single { it.get("session_id") == "OnboardingCourse1_s1_5" }
        assertEquals(true, saved.get("completed"))
        assertEquals("OnboardingCourse1_s1", saved.get("session_bundle_id"))
        // Cast to Double because the seconds are stored as a floating-point number.
        assertTrue(doc("stats/general").get("mindful_activity_seconds") as Double > 0.0)
        assertNotNull(doc("training_plan/plan1").get("completion_date"))
        assertNotNull(doc("stats/session_bundles_history/occurances/OnboardingCourse1_s1").get("last_completion_date"))

        // second completed session: the rate-us dialog; its button opens the store and is remembered
        run(600)
        val rateUs = player.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        (rateUs.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        run(100)
        // The positive button starts an ACTION_VIEW intent to the app's store page.
        assertTrue(Device.started(main) { it.action == Intent.ACTION_VIEW }.data.toString().endsWith("details?id=com.valsavia.sense"))
        assertTrue(SenseApplication.sharedPrefs.hasRateUsCtaBeenClicked())
        // While the click is remembered, another session brings no dialog.
        assertNull(rateUsAfterAnotherSession(player, completedBefore = 1))
        SenseApplication.sharedPrefs.clearRateUsCtaClicked()
        // After the flag is cleared, one more session brings no dialog with two prior sessions and
        // does bring one with nine.
        assertNull(rateUsAfterAnotherSession(player, completedBefore = 2))
        assertNotNull(rateUsAfterAnotherSession(player, completedBefore = 9))

        // Finish returns RESULT_OK, and the MainActivity it starts must carry
        // FLAG_ACTIVITY_CLEAR_TASK, checked with a bitwise and.
        post(player)!!.requireView().findViewById<View>(R.id.finishButton)!!.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(player).resultCode)
        assertTrue(Device.started(main) { it.component?.className == MainActivity::class.java.name }.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun downloadedSessionPlaysFromTheBundleDirectory() {
        // Builds a downloaded bundle by hand: the audio is copied from the packaged assets into
        // CalmBasics/Audio, and the episode JSON goes beside that folder as CalmBasics_5.json.
        val dir = File(SenseApplication.sessionBundleDir, "CalmBasics/Audio").apply { mkdirs() }
        val assets = SenseApplication.appContext.assets
        for (name in listOf("breath", "outro")) assets.open("sessions/OnboardingCourse1_s2/Audio/$name.mp3").use { i -> File(dir, "$name.mp3").outputStream().use { i.copyTo(it) } }
        assets.open("sessions/OnboardingCourse1_s2/OnboardingCourse1_s2_5.json").use { i -> File(dir.parentFile, "CalmBasics_5.json").outputStream().use { i.copyTo(it) } }

        // Key 5 in the sessions map matches the _5 suffix of the episode id.
        main.playSession(SessionBundle("CalmBasics", "Calm", sessions = hashMapOf(5 to "CalmBasics_5")), "CalmBasics_5", 71, null, "")
        val player = launch()
        assertNotNull(find<PotatoView>(player.window.decorView)) // a particle episode without a scrubber
        assertNull(player.findViewById<View>(R.id.sessionSeekBar))
        assertTrue(run(12000) { post(player) != null })
        assertEquals(true, history().single { it.get("session_id") == "CalmBasics_5" }.get("completed"))
    }

    @Test
    fun controlsPauseSkipScrubAndLeave() {
        main.playSession(bundle("OnboardingCourse1_s3"), "OnboardingCourse1_s3_5", 71, null, "")
        val player = launch()
        val seekBar = player.findViewById<SeekBar>(R.id.sessionSeekBar)!!
        // Waits for the track length to load; 0:41 is this episode's total.
        assertTrue(run(10000) { text(player, R.id.totalTime) == "0:41" })
        val controller = MediaControllerCompat.getMediaController(player)
        run(500)

        click(player, R.id.playPause)
        assertTrue(run(3000) { controller.playbackState.state == PlaybackStateCompat.STATE_PAUSED })
        run(100)
        val pausedAt = seekBar.progress
        run(1000)
        // One second later the bar has not moved, so playback really stopped.
        assertEquals(pausedAt, seekBar.progress)
        // while paused the position moves by the skips alone: back below zero stops at the start
        for ((button, position) in listOf(R.id.back10sec to 0L, R.id.forward10sec to 10000L, R.id.forward10sec to 20000L, R.id.back10sec to 10000L)) {
            click(player, button)
            // The position is read from the metadata's track-number key, which the player fills
            // with milliseconds. The expected values are 0 after the first back rather than a
            // negative time, then 10 s and 20 s after the forwards, then 10 s again.
            assertTrue(run(3000) { controller.metadata.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER) == position && seekBar.progress == position.toInt() })
        }
        click(player, R.id.playPause)
        assertTrue(run(3000) { controller.playbackState.state == PlaybackStateCompat.STATE_PLAYING })
        // After resuming, the bar must pass 10.5 s, half a second beyond the last skip.
        assertTrue(run(3000) { seekBar.progress > 10500 })

        drag(seekBar, 39000)
        // drag sets the bar and calls its listener with fromUser true, so the current time follows
        // to 0:39.
        assertTrue(run(3000) { text(player, R.id.currentTime) == "0:39" })
        drag(seekBar, seekBar.max) // to the very end: the session ends there
        assertTrue(run(6000) { post(player) != null })
        run(600)

        player.onBackPressed() // back on the post-session screen leaves without saving again
        assertTrue(player.isFinishing)
        run(1000)
        // Exactly one entry for this episode: the end saved it and back did not save it again.
        assertEquals(1, history().count { it.get("session_id") == "OnboardingCourse1_s3_5" })
    }

    @Test
    fun notificationButtonsPauseForwardAndPlay() {
        main.playSession(bundle("OnboardingCourse1_s3"), "OnboardingCourse1_s3_5", 71, null, "")
        val player = launch()
        assertTrue(run(10000) { MediaControllerCompat.getMediaController(player)?.playbackState?.state == PlaybackStateCompat.STATE_PLAYING })
        val controller = MediaControllerCompat.getMediaController(player)
        val notifications = shadowOf(main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        fun tap(title: String) {
            // Fires the PendingIntent of the notification action with this title, then gives the
            // service 300 ms to act.
            notifications.getNotification(418)!!.actions.single { it.title == title }.actionIntent.send()
            run(300)
        }
        tap("Pause")
        assertTrue(run(3000) { controller.playbackState.state == PlaybackStateCompat.STATE_PAUSED })
        val pausedAt = controller.metadata.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER)
        tap("Forward")
        // Forward moves the paused position by exactly 10000 ms.
        assertTrue(run(3000) { controller.metadata.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER) == pausedAt + 10000 })
        tap("Play")
        assertTrue(run(3000) { controller.playbackState.state == PlaybackStateCompat.STATE_PLAYING })
    }

    @Test
    fun backDuringTheSessionCancelsItAndLeaves() {
        main.playSession(bundle("OnboardingCourse1_s3"), "OnboardingCourse1_s3_5", 71, null, "")
        val player = launch()
        // Waits for at least one second of progress so back lands mid-session.
        assertTrue(run(8000) { player.findViewById<SeekBar>(R.id.sessionSeekBar)!!.progress >= 1000 })
        player.onBackPressed()
        assertTrue(run(3000) { player.isFinishing })
        run(1000) // the scrubber's animation does not outlive the session view
        val saved = history().single { it.get("session_id") == "OnboardingCourse1_s3_5" }
        // Leaving early still writes an entry, marked not completed, and no post-session screen
        // appears.
        assertEquals(false, saved.get("completed"))
        assertNull(post(player))
    }

    @Test
    fun aSessionFileThatDoesNotParseClosesThePlayerWithTheParsingError() {
        File(SenseApplication.sessionBundleDir, "Broken").mkdirs()
        // Truncated JSON: the Groups array is opened and never closed.
        File(SenseApplication.sessionBundleDir, "Broken/Broken_5.json").writeText("{\"Duration\": 1000, \"Groups\": [")
        main.playSession(SessionBundle("Broken", "Broken"), "Broken_5", 71, null, "")
        val intent = Device.started(main) { it.component?.className == PlaySessionActivity::class.java.name }
        // Only create runs, because the player finishes there and the later lifecycle steps are
        // not driven.
        val player = Robolectric.buildActivity(PlaySessionActivity::class.java, intent).create().get()
        assertTrue(player.isFinishing)
        assertEquals(PlaySessionActivity.RESULT_PARSE_ERROR, shadowOf(player).resultCode)

        // MainActivity turns this result into a visible parsing-error message.
        shadowOf(main).receiveResult(intent, PlaySessionActivity.RESULT_PARSE_ERROR, null)
        run(500)
        assertNotNull(find<TextView>(main.window.decorView) { it.text == main.getString(R.string.session_parsing_error) })
    }

    @Test
    fun theEmptyEpisodeMarkerClosesThePlayer() {
        // Passes empty_episode under EPISODE_KEY in place of a real episode.
        val intent = Intent(main, PlaySessionActivity::class.java).putExtra(PlaySessionActivity.EPISODE_KEY, "empty_episode")
        val player = Robolectric.buildActivity(PlaySessionActivity::class.java, intent).create()
        assertTrue(player.get().isFinishing) // so onStart, which needs the session view, does not run
        // Destroy must still run on the finished activity without failing.
        player.destroy()
    }

    @Test
    fun backBeforeThePlayerHasConnectedLeavesWithoutPlaying() {
        main.playSession(bundle("OnboardingCourse1_s1"), "OnboardingCourse1_s1_5", 71, null, "")
        val player = launch()
        // Checked straight after launch, before any looper time passes, so no media controller is
        // connected yet.
        assertNull(MediaControllerCompat.getMediaController(player))
        player.onBackPressed()
        assertTrue(player.isFinishing)
        run(1000)
        assertNull(MediaControllerCompat.getMediaController(player))
        // A second later there is still no controller and nothing has been saved.
        assertEquals(0, history().size)
    }

    @Test
    fun aRepeatedPlayRequestKeepsTheSessionAndSavesItOnce() {
        main.playSession(bundle("OnboardingCourse1_s2"), "OnboardingCourse1_s2_5", 71, null, "")
        val player = launch()
        assertTrue(run(8000) { loaded(player) })
        MediaControllerCompat.getMediaController(player).transportControls.playFromUri(s2Uri, s2Extras()) // as a reconnect sends it
        assertTrue(run(12000) { post(player) != null })
        run(500)
        // A single save despite the second play request.
        assertEquals(1, history().count { it.get("session_id") == "OnboardingCourse1_s2_5" })
    }

    @Test
    fun aStoppedServicePlaysTheNextRequestedEpisode() {
        main.playSession(bundle("OnboardingCourse1_s2"), "OnboardingCourse1_s2_5", 71, null, "")
        val player = launch()
        assertTrue(run(8000) { loaded(player) })
        val controller = MediaControllerCompat.getMediaController(player)
        controller.transportControls.stop() // the service stays bound to the controller
        // Stopping saves the partial session as the first entry.
        assertTrue(run(3000) { history().size == 1 })
        controller.transportControls.playFromUri(s2Uri, s2Extras())
        assertTrue(run(12000) { history().size == 2 }) // played to its end and saved again
    }

    @Test
    fun particlesStopMovingOnceTheirViewIsRemoved() {
        val root = main.findViewById<ViewGroup>(android.R.id.content)!!
        // animate = true sets the particles moving; their ages serve as the measure of motion.
        val view = FullScreenParticleView(main, animate = true)
        root.addView(view)
        run(100)
        val particles = (view.getChildAt(0) as ParticleView).particles
        root.removeView(view)
        // Lets any frame already queued run before the first snapshot.
        run(50)
        val ages = particles.map { it.age }
        run(200)
        // Unchanged ages over 200 ms mean no update ran after the removal.
        assertEquals(ages, particles.map { it.age })
    }

    @Test
    fun audioWindowsHoldTheSilencesAndSeeksStayInside() {
        val helper = AudioHelper()
        val markers = mapOf(0.5 to listOf(PlayAudioInteraction("a", 2.0)), 3.0 to listOf(PlayAudioInteraction("b", 1.5)),
                4.0 to listOf(PlayAudioInteraction("c", 1.0))) // c starts before b ends: no silence before it
        val windows = mutableMapOf<Int, Double>()
        helper.getPlaylist(SenseApplication.appContext, markers, windows, "asset:///sessions/x/")
        // Here a plays from 0.5 to 2.5 s, b from 3.0 to 4.5 s, and c from 4.0 to 5.0 s. That gives
        // a 500 ms silence, a as 2000, a 500 ms silence, b as 1500, and c as 1000 with no silence
        // before it, 5000 ms in total.
        assertEquals(mapOf(0 to 500.0, 1 to 2000.0, 2 to 500.0, 3 to 1500.0, 4 to 1000.0), windows)
        assertEquals(5000L, helper.getTotalDurationMs(markers))
        // Window 3 starts at 500 + 2000 + 500 = 3000 ms.
        assertEquals(3000.0, helper.getAbsolutePosition(3, 0, windows), 0.0)
        // From window 1 at 1000 ms (absolute 1500), adding 10000 passes 5000 and is clamped to
        // 4000, which lies in window 3 (3000 to 4500) at 1000.
        assertEquals(Pair(3, 1000.0), helper.getWindowPosToSeekTo(1, 1000, 10000, windows, 5000)) // past the end: 1 s before it
        // Window 1 at 200 is 700 ms absolute; subtracting 10000 clamps to window 0 at 0.
        assertEquals(Pair(0, 0.0), helper.getWindowPosToSeekTo(1, 200, -10000, windows, 5000)) // below zero: the start
        // Window 0 at 200 plus 2500 gives 2700 ms, which is in window 2 (2500 to 3000) at 200.
        assertEquals(Pair(2, 200.0), helper.getWindowPosToSeekTo(0, 200, 2500, windows, 5000))
    }

    /**
     * Every bundle here holds one session, keyed 5 and named id_5, matching the episode ids the
     * tests pass.
     */
    private fun bundle(id: String) = SessionBundle(id, id, sessions = hashMapOf(5 to "${id}_5"))

    /**
     * The same asset episode that s2Extras describes, used to replay a play request.
     */
    private val s2Uri = Uri.parse("asset:///sessions/OnboardingCourse1_s2/OnboardingCourse1_s2_5.json")

    /** The player is ready: its duration has reached the controller. */
    private fun loaded(player: PlaySessionActivity) =
        (MediaControllerCompat.getMediaController(player)?.metadata?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) ?: 0L) > 0L

    /**
     * Extras for playFromUri, in order: the episode file name, its directory, the title and the
     * bundle id.
     */
    private fun s2Extras() = Bundle().apply {
        putString("episode", "OnboardingCourse1_s2_5.json")
        putString("dir", "asset:///sessions/OnboardingCourse1_s2/")
        putString("title", "OnboardingCourse1_s2")
        putString("sessionBundleId", "OnboardingCourse1_s2")
    }

    private fun launch(): PlaySessionActivity {
        val intent = Device.started(main) { it.component?.className == PlaySessionActivity::class.java.name }
        mainController.pause().stop() // the player covers the main screen
        // setup drives create, start and resume, so the player is fully showing.
        return Robolectric.buildActivity(PlaySessionActivity::class.java, intent).setup().get()
    }

    /**
     * Stands in for one more completed session: it dismisses any open dialog, sets the prior
     * count, shows a fresh PostSessionFragment, and after 600 ms returns the dialog it raised, or
     * null.
     */
    private fun rateUsAfterAnotherSession(player: PlaySessionActivity, completedBefore: Int): DialogFragment? {
        (player.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment?)?.dismiss()
        SenseApplication.sharedPrefs.setNumCompletedSessions(completedBefore)
        player.supportFragmentManager.beginTransaction().replace(R.id.sessionRoot, PostSessionFragment.newInstance(5)).commit()
        run(600)
        return player.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment?
    }

    private fun post(player: PlaySessionActivity) = player.supportFragmentManager.fragments.filterIsInstance<PostSessionFragment>().firstOrNull()

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id)!!.performClick()

    private fun drag(seekBar: SeekBar, to: Int) {
        // Setting progress alone does not count as a user drag, so the listener is also called by
        // hand with fromUser true.
        seekBar.progress = to
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, to, true)
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id)?.text?.toString()

    private fun history() = query("stats/all_session_bundles_history/occurances")

    private fun query(path: String): List<DocumentSnapshot> {
        // The task completes only while the looper runs, so 50 ms are idled before result is read;
        // result throws if the task is not complete or failed.
        val task = FirebaseFirestore.getInstance().collection("daylight_1/app/users/$uid/$path").get()
        run(50)
        return task.result!!.documents
    }

    private fun doc(path: String): DocumentSnapshot {
        // Splits the path at its last slash, so doc("training_plan/plan1") reads document plan1 of
        // collection training_plan under the user.
        val task = FirebaseFirestore.getInstance().collection("daylight_1/app/users/$uid/" + path.substringBeforeLast('/'))
            .document(path.substringAfterLast('/')).get()
        run(50)
        return task.result!!
    }

    /**
     * Returns the first view of type T in a depth-first walk, root first; match accepts any such
     * view by default.
     */
    private inline fun <reified T : View> find(root: View, crossinline match: (T) -> Boolean = { true }): T? =
        views(root).filterIsInstance<T>().firstOrNull { match(it) }

    /**
     * Flattens the tree depth-first, each parent before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The main looper runs in step with the clock, as on a device, until [done] or [ms] have passed. */
    private fun run(ms: Long, done: () -> Boolean = { false }): Boolean {
        // The deadline is in the paused looper's uptime, which each idle step advances by 10 ms,
        // so run(500) takes at most about 50 steps.
        val end = SystemClock.uptimeMillis() + ms
        while (SystemClock.uptimeMillis() < end && !done()) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            // A real sleep lets work on other threads progress between steps.
            Thread.sleep(10)
        }
        // Checks the condition again so that a timeout returns false.
        return done()
    }
}
