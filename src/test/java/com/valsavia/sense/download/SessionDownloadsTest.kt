/*
 * Exercises the session bundle download chain against Robolectric's shadow DownloadManager and the
 * app's Room database. Setting up MainActivity fills the bundle rows and asks the download manager
 * for one download at a time. complete() then plays the system's part by writing a zip to the
 * request's destination and broadcasting ACTION_DOWNLOAD_COMPLETE, after which the app records the
 * result and unzips. Other tests call the DAO's queue queries directly, run UnzipHelper on crafted
 * and cut-off zips, and use the debug screens that list and delete rows. Database calls go through
 * db() on another thread, while run() pumps the main looper in 10 ms steps so background tasks can
 * finish.
 */
package com.valsavia.sense.download

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.valsavia.sense.Host
import com.valsavia.sense.MainActivity
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.database.SessionBundleDB
import com.valsavia.sense.database.SessionBundleStatus
import com.valsavia.sense.debug.DebugFragment
import com.valsavia.sense.debug.DebugLibraryIconsFragment
import com.valsavia.sense.debug.DebugLibraryImagesFragment
import com.valsavia.sense.debug.DebugSessionsFragment
import com.valsavia.sense.debug.DebugStyleFragment
import com.valsavia.sense.library.SessionBundleFragment
import com.valsavia.sense.model.SessionBundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SessionDownloadsTest {
    private lateinit var app: SenseApplication
    /**
     * A getter, so every use fetches the DAO from the application's database.
     */
    private val dao get() = SenseApplication.appDatabase.sessionBundleDao()
    /**
     * requestCount grows with each enqueued request. complete() uses the numbers below it as
     * request ids.
     */
    private val downloads get() = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    @Before
    fun setUp() {
        app = Host.install()
        db { dao.all.forEach { dao.clear(it.id) } } // the database outlives a test in this process
    }

    @Test
    fun bundlesBecomeRowsAndDownloadsGoOnAfterAFailureUntilUnzippedAndReady() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // run returns whether the condition held within 10 s, so a request that never comes fails
        // here.
        assertTrue(run { downloads.requestCount == 1 })
        val rows = db { dao.all }.associateBy { it.id }
        // Five rows in all. The three onboarding bundles ship with the app and are ready at once.
        // CalmBasics is being downloaded, and FocusBasics waits its turn.
        assertEquals(5, rows.size)
        listOf("OnboardingCourse1_s1", "OnboardingCourse1_s2", "OnboardingCourse1_s3").forEach {
            assertEquals(SessionBundleStatus.BUNDLED.status, rows[it]!!.status)
            assertTrue(rows[it]!!.is_ready())
        }
        assertEquals(SessionBundleStatus.START_DOWNLOADING.status, rows["CalmBasics"]!!.status)
        assertEquals(SessionBundleStatus.NOT_DOWNLOADED.status, rows["FocusBasics"]!!.status)

        // A failed download marks the row and moves on: FocusBasics is requested next, bringing
        // the count to 2.
        complete("CalmBasics", DownloadManager.STATUS_FAILED)
        assertTrue(run { downloads.requestCount == 2 })
        assertEquals(SessionBundleStatus.ERROR_DOWNLOADING.status, db { dao.findById("CalmBasics")!!.status })

        // The successful zip is unpacked into sessionBundleDir/FocusBasics, and the row ends
        // UNZIPPED and ready.
        complete("FocusBasics", DownloadManager.STATUS_SUCCESSFUL)
        assertTrue(run { db { dao.findById("FocusBasics")!!.is_ready() } })
        assertEquals(SessionBundleStatus.UNZIPPED.status, db { dao.findById("FocusBasics")!!.status })
        assertTrue(File(SenseApplication.sessionBundleDir, "FocusBasics/FocusBasics_5.json").exists())
        assertTrue(File(SenseApplication.sessionBundleDir, "FocusBasics/Audio/outro.mp3").exists())
        run(300)
        assertEquals(2, downloads.requestCount) // nothing is left to download, the failed one is not asked again
    }

    @Test
    fun bundleScreenRaisesItsDownloadAndShowsItsStatus() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(run { downloads.requestCount == 1 }) // CalmBasics, first in line

        // Opening a bundle that is still waiting gets it requested now, while CalmBasics is still
        // pending. The start button reads downloading until it completes.
        main.goToSession(SessionBundle("FocusBasics", "Focus basics", sessions = hashMapOf(5 to "FocusBasics_5")))
        assertTrue(run { downloads.requestCount == 2 })
        val start = main.findViewById<TextView>(R.id.sessionBundleStartButton)!!
        assertEquals(main.getString(R.string.downloading), start.text.toString())
        complete("FocusBasics", DownloadManager.STATUS_SUCCESSFUL)
        assertTrue(run { start.text.toString() == main.getString(R.string.start) })

        // CalmBasics fails while another screen shows. Reopening it shows the error text on a
        // disabled start button.
        complete("CalmBasics", DownloadManager.STATUS_FAILED)
        run(300)
        main.onBackPressed()
        run(300)
        main.goToSession(SessionBundle("CalmBasics", "Calm basics", sessions = hashMapOf(5 to "CalmBasics_5")))
        assertTrue(run { main.findViewById<TextView>(R.id.sessionBundleStartButton)?.text?.toString() == main.getString(R.string.error_downloading) })
        assertFalse(main.findViewById<View>(R.id.sessionBundleStartButton)!!.isEnabled)
    }

    @Test
    fun bundleScreenReportsEachStatusOnceAfterAPauseAndResume() {
        // The controller is kept so the activity can be paused and resumed mid-download.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        assertTrue(run { downloads.requestCount == 1 })
        main.goToSession(SessionBundle("FocusBasics", "Focus basics", sessions = hashMapOf(5 to "FocusBasics_5")))
        assertTrue(run { downloads.requestCount == 2 })
        controller.pause().resume()
        assertTrue(run { db { dao.findById("FocusBasics")!!.status } == SessionBundleStatus.START_DOWNLOADING.status })
        run(300) // the download chain settles; a finished download would write the row twice, so one write brings the change

        // Counts the exact ready event logged for FocusBasics.
        fun ready() = ShadowLog.getLogsForTag("SegmentEvents").count { it.msg == "session_ready_to_play\nbundle: FocusBasics\n" }
        // Sets the row straight to UNZIPPED, skipping the download and the unzip.
        UpdateStatusTask("FocusBasics", SessionBundleStatus.UNZIPPED).execute()
        assertTrue(run { ready() > 0 })
        // Waits so a second report, one per resume, would be counted before the check.
        run(300)
        assertEquals(1, ready())
    }

    @Test
    fun daoPicksTheNextDownloadByPriorityThenAgeAndLeavesOutStartedFinishedAndFailedRows() {
        // row takes id, status, priority and last_updated. The failed, bundled and started rows
        // get priority 9 yet are never picked. Among the two not_downloaded rows at priority 5,
        // "old" (updated at 1) wins over "new" (at 2). Among the downloaded rows, zip1 (6) comes
        // before zip2 (7), and error_unzipping is left out.
        db {
            listOf(row("old", "not_downloaded", 5, 1), row("new", "not_downloaded", 5, 2), row("failed", "error_downloading", 9, 0),
                row("bundled", "bundled", 9, 0), row("started", "start_downloading", 9, 0), row("zip2", "downloaded", 5, 7),
                row("zip1", "downloaded", 5, 6), row("badzip", "error_unzipping", 5, 0)).forEach { dao.insert(it) }
            assertEquals("old", dao.findNextSessionToDownload()!!.id)
            assertEquals("zip1", dao.findNextSessionToUnzip()!!.id)
            // Raising "new" puts it ahead of "old" despite its later update time, so priority
            // counts before age.
            dao.increaseSessionDownloadPriority("new")
            assertEquals("new", dao.findNextSessionToDownload()!!.id)
            dao.insert(row("new", "not_downloaded", 5, 3).apply { download_version = 2 }) // a new version replaces the row
            assertEquals(2L, dao.findById("new")!!.download_version)
            // With the four candidates cleared, only excluded statuses remain, so both queries
            // return null.
            listOf("old", "new", "zip1", "zip2").forEach { dao.clear(it) }
            assertEquals(null, dao.findNextSessionToDownload())
            assertEquals(null, dao.findNextSessionToUnzip())
        }
    }

    @Test
    fun unzipSkipsEntriesThatEscapeTheDirectory() {
        // The zip sits two levels under cacheDir, so an escaping entry would land in
        // cacheDir/unzip, which is dir.parentFile.
        val dir = File(app.cacheDir, "unzip/into").apply { mkdirs() }
        ZipOutputStream(File(dir, "b.zip").outputStream()).use { zip ->
            for (name in listOf("B/x.json", "../evil.txt", "B/../../evil2.txt")) {
                zip.putNextEntry(ZipEntry(name)); zip.write("{}".toByteArray()); zip.closeEntry()
            }
        }
        // The return value counts the files written: only B/x.json.
        assertEquals(1, UnzipHelper.unZipFile(dir, "b.zip"))
        assertTrue(File(dir, "B/x.json").exists())
        assertFalse(File(dir.parentFile, "evil.txt").exists())
        assertFalse(File(dir.parentFile, "evil2.txt").exists())
    }

    @Test
    fun unzipOfACutOffZipCountsNoFilesSoTheBundleIsNotMarkedReady() {
        val dir = File(app.cacheDir, "unzip/cut").apply { mkdirs() }
        val zip = File(dir, "c.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("C/c.json")); out.write("{}".toByteArray()); out.closeEntry()
            // 20,000 bytes from a seeded Random barely compress, so the second entry still runs
            // past the 10,000-byte cut.
            out.putNextEntry(ZipEntry("C/Audio/outro.mp3")); out.write(java.util.Random(1).let { r -> ByteArray(20000).also { r.nextBytes(it) } }); out.closeEntry()
        }
        zip.writeBytes(zip.readBytes().copyOf(10000)) // the file ends inside the second entry
        // The first entry is whole, yet the count is 0, so a cut-off zip reports no files at all.
        assertEquals(0, UnzipHelper.unZipFile(dir, "c.zip"))
    }

    @Test
    fun debugMenuShowsTheAppItsSwitchesWorkAndItDeletesAllSessions() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(run { downloads.requestCount == 1 })
        // An on-disk folder gives delete-all something to remove.
        File(SenseApplication.sessionBundleDir, "CalmBasics").mkdirs()
        open(main, DebugFragment.newInstance())
        assertEquals(SenseApplication.sharedPrefs.clientId, text(main, R.id.debugClientId))
        assertEquals("1.0", text(main, R.id.debugVersionName))
        // The session number is the five rows set up at launch.
        assertEquals("5", text(main, R.id.debugSessionNumber))

        // The events switch turns on showing events in the shared preferences.
        main.findViewById<Switch>(R.id.debugEventsSwitch)!!.performClick()
        assertTrue(SenseApplication.sharedPrefs.shouldDisplayEvents())
        val onboarding = main.findViewById<Switch>(R.id.debugOnboardingSwitch)!!
        onboarding.performClick()
        // Gives the write time to reach Firestore, then reads the flags document and waits for the
        // read. The stored onboarding flag is the opposite of the switch's checked state.
        run(200)
        val flags = FirebaseFirestore.getInstance().collection("daylight_1/app/users/${FirebaseAuth.getInstance().currentUser!!.uid}/flags").document("general").get()
        run(100)
        assertEquals(!onboarding.isChecked, flags.result!!.get("onboarding"))

        // Each link must put its own screen in the container. Popping the back stack returns to
        // the debug menu for the next link.
        for ((link, screen) in listOf(R.id.debugViewStyles to DebugStyleFragment::class.java, R.id.debugSvgTest1 to DebugLibraryIconsFragment::class.java,
                R.id.debugSvgTest2 to DebugLibraryImagesFragment::class.java)) {
            main.findViewById<View>(link)!!.performClick()
            run(100)
            assertEquals(screen, main.supportFragmentManager.findFragmentById(R.id.container)!!.javaClass)
            main.supportFragmentManager.popBackStack()
            run(100)
        }

        // Deleting everything drops the count to 0, blanks the button's text and removes the
        // bundle folders.
        main.findViewById<View>(R.id.debugSessionsDelete)!!.performClick()
        assertTrue(run { text(main, R.id.debugSessionNumber) == "0" })
        assertEquals("", text(main, R.id.debugSessionsDelete))
        assertFalse(File(SenseApplication.sessionBundleDir, "CalmBasics").exists())
    }

    @Test
    fun debugSessionListShowsTheRowsDeletesOneAndPlaysOne() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(run { downloads.requestCount == 1 })
        // Both a folder and a zip exist, so the test can check that deleting the row removes both.
        File(SenseApplication.sessionBundleDir, "CalmBasics").mkdirs()
        File(SenseApplication.sessionBundleDir, "CalmBasics.zip").writeText("zip")
        open(main, DebugSessionsFragment.newInstance())
        val list = main.findViewById<RecyclerView>(R.id.debugSessionsRecyclerView)!!
        assertTrue(run { list.adapter?.itemCount == 5 })
        // Row details read "<id> (v.<download_version>)".
        val calm = rowView(list, "CalmBasics (v.1)")
        assertEquals("start_downloading (!!! NOT ready) (required)", calm.findViewById<TextView>(R.id.debugSessionStatus)!!.text.toString())
        // Rows for bundles shipped with the app get no delete button.
        assertEquals(View.GONE, rowView(list, "OnboardingCourse1_s1 (v.1)").findViewById<View>(R.id.debugSessionDelete)!!.visibility)

        // Deleting the row drops the list to four and removes both files.
        calm.findViewById<View>(R.id.debugSessionDelete)!!.performClick()
        assertTrue(run { list.adapter!!.itemCount == 4 })
        assertFalse(File(SenseApplication.sessionBundleDir, "CalmBasics").exists())
        assertFalse(File(SenseApplication.sessionBundleDir, "CalmBasics.zip").exists())

        // Play opens the bundle screen for OnboardingCourse1_s2, whose header is Noticing.
        rowView(list, "OnboardingCourse1_s2 (v.1)").findViewById<View>(R.id.debugSessionPlay)!!.performClick()
        assertTrue(run { main.supportFragmentManager.findFragmentById(R.id.container) is SessionBundleFragment })
        assertEquals("Noticing", text(main, R.id.sessionBundleHeader))
    }

    @Test
    fun debugSessionPlayOpensTheBundleOnceWhenTheStoreEmitsAgain() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(run { downloads.requestCount == 1 })
        open(main, DebugSessionsFragment.newInstance())
        val list = main.findViewById<RecyclerView>(R.id.debugSessionsRecyclerView)!!
        assertTrue(run { list.adapter?.itemCount == 5 })
        rowView(list, "OnboardingCourse1_s2 (v.1)").findViewById<View>(R.id.debugSessionPlay)!!.performClick()
        assertTrue(run { main.supportFragmentManager.findFragmentById(R.id.container) is SessionBundleFragment })
        val depth = main.supportFragmentManager.backStackEntryCount
        // Changing the bundle in Firestore makes the store emit again. An unchanged back stack
        // depth shows the bundle screen was not opened a second time.
        FirebaseFirestore.getInstance().collection("daylight_1/app/session_bundles").document("OnboardingCourse1_s2").update("title", "Noticing, new")
        run(500)
        assertEquals(depth, main.supportFragmentManager.backStackEntryCount)
    }

    /**
     * A bare DAO row with download_version 1, set before insert.
     */
    private fun row(id: String, status: String, priority: Int, updated: Long) = SessionBundleDB().apply {
        this.id = id; this.status = status; download_priority = priority; last_updated = updated; download_version = 1
    }

    /** The system's part: the download manager finishes a request (with the bundle's zip) and says so. */
    private fun complete(title: String, status: Int) {
        // Request ids are taken as 0 up to requestCount - 1 and matched by title. first throws if
        // no request carries that title.
        val id = (0 until downloads.requestCount).map { it.toLong() }.first { shadowOf(downloads.getRequest(it)).title == title }
        val request = shadowOf(downloads.getRequest(id))
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            // The app reads the zip from the request's own destination path, so the parent folders
            // are created first.
            val zip = File(request.destination.path!!).apply { parentFile!!.mkdirs() }
            ZipOutputStream(zip.outputStream()).use { out ->
                for (name in listOf("${title}_5.json", "Audio/breath.mp3", "Audio/outro.mp3")) {
                    out.putNextEntry(ZipEntry("$title/$name"))
                    app.assets.open("sessions/OnboardingCourse1_s2/" + name.replace("${title}_5", "OnboardingCourse1_s2_5")).use { it.copyTo(out) }
                    out.closeEntry()
                }
            }
        }
        // The status is set before the broadcast, so the app's receiver sees the final state when
        // it looks up the download.
        request.status = status
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
    }

    private fun open(main: MainActivity, fragment: androidx.fragment.app.Fragment) {
        // Added to the back stack, so onBackPressed or popBackStack returns to the previous
        // screen.
        main.supportFragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack("").commit()
        run(300)
    }

    private fun rowView(list: RecyclerView, details: String): View {
        // Measuring and laying the list out binds its adapter's rows to child views. first then
        // throws if no bound row has those details.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.debugSessionDetails)!!.text == details }
    }

    private fun text(main: MainActivity, id: Int) = main.findViewById<TextView>(id)!!.text.toString()

    /**
     * Each call runs the work on a new single-thread executor and blocks for its result, keeping
     * Room work off the test's own thread. A failure inside is rethrown wrapped in
     * ExecutionException.
     */
    private fun <T> db(work: () -> T): T = Executors.newSingleThreadExecutor().submit(work).get()

    /** Runs the main looper (with the app's background tasks) until [done], for at most [ms]. */
    private fun run(ms: Long = 10000, done: () -> Boolean = { false }): Boolean {
        // With the default condition, which is never true, the loop runs for the full ms and
        // returns false, so run(300) simply waits.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end && !done()) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        // The condition is checked once more after the loop, so a change in the last step still
        // counts.
        return done()
    }
}
