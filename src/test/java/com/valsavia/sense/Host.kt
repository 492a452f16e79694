package com.valsavia.sense

import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.segment.analytics.Analytics
import com.valsavia.sense.database.AppDatabase
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation

/**
 * The device's part for a run: Android grants the manifest's install-time permissions when the app
 * is installed, Robolectric does not. Test classes run with @LazyApplication(ON) and call install()
 * first, so SenseApplication is created after the grant, in what stands for a fresh process.
 */
object Host {
    private val MANIFEST_PERMISSIONS = arrayOf(
        "android.permission.INTERNET",
        "android.permission.ACCESS_NETWORK_STATE",
        "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.FOREGROUND_SERVICE"
    )

    fun install(): SenseApplication {
        freshProcess()
        // ShadowInstrumentation keeps its grant package-private: reach it as the shadow itself does
        val grant = ShadowInstrumentation::class.java.getDeclaredMethod("grantPermissions", Array<String>::class.java)
        grant.isAccessible = true
        grant.invoke(shadowOf(InstrumentationRegistry.getInstrumentation()), MANIFEST_PERMISSIONS)
        return RuntimeEnvironment.getApplication() as SenseApplication
    }

    /**
     * The sandbox keeps static state from one test to the next, a new process does not: the
     * signed-in user, the open database, the analytics singleton (a second one throws), the
     * Firestore stand-in with its listeners, the tokens.
     */
    private fun freshProcess() {
        FirebaseAuth.getInstance().signOut()
        SenseApplication.firebaseToken = ""
        SenseApplication.accessToken = ""
        (static(AppDatabase::class.java, "INSTANCE") as AppDatabase?)?.close()
        static(AppDatabase::class.java, "INSTANCE", null)
        static(FirebaseFirestore::class.java, "instance", null)
        (static(Analytics::class.java, "INSTANCES") as MutableList<*>).clear()
        static(Analytics::class.java, "singleton", null)
    }

    private fun static(cls: Class<*>, name: String): Any? =
        cls.getDeclaredField(name).apply { isAccessible = true }.get(null)

    private fun static(cls: Class<*>, name: String, value: Any?) =
        cls.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
}
