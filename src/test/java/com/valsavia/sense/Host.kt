package com.valsavia.sense

import androidx.test.platform.app.InstrumentationRegistry
import com.valsavia.sense.database.AppDatabase
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation

/**
 * The device's part for a run: Android grants the manifest's install-time permissions when the app
 * is installed, Robolectric does not. Test classes run with @LazyApplication(ON) and call install()
 * first, so SenseApplication is created after the grant.
 */
object Host {
    private val MANIFEST_PERMISSIONS = arrayOf(
        "android.permission.INTERNET",
        "android.permission.ACCESS_NETWORK_STATE",
        "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.FOREGROUND_SERVICE"
    )

    fun install(): SenseApplication {
        newProcess()
        // ShadowInstrumentation keeps its grant package-private: reach it as the shadow itself does
        val grant = ShadowInstrumentation::class.java.getDeclaredMethod("grantPermissions", Array<String>::class.java)
        grant.isAccessible = true
        grant.invoke(shadowOf(InstrumentationRegistry.getInstrumentation()), MANIFEST_PERMISSIONS)
        return RuntimeEnvironment.getApplication() as SenseApplication
    }

    /**
     * Tests of one JVM share one process, where a device starts a new one per run: Segment's
     * registry of clients (one per write key) and the app's database singleton start empty.
     */
    private fun newProcess() {
        val analytics = Class.forName("com.segment.analytics.Analytics")
        (analytics.getDeclaredField("INSTANCES").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        analytics.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }
}
