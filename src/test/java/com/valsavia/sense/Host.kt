package com.valsavia.sense

import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.revenuecat.purchases.Purchases
import com.segment.analytics.Analytics
import com.valsavia.sense.database.AppDatabase
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.util.ReflectionHelpers

/**
 * The device's part for a run: Android grants the manifest's install-time permissions when the app
 * is installed, Robolectric does not. Test classes run with @LazyApplication(ON) and call install()
 * first, so SenseApplication is created after the grant. Each test is a new process on a device,
 * while Robolectric keeps one JVM for all: install() first drops the process-wide singletons a new
 * process starts without (Segment refuses a second client with the same key, Room would keep
 * the last test's user). The old database is dropped, not closed: a query an earlier screen left
 * subscribed may still be opening it, and closing it then deadlocks with Room's close lock.
 */
object Host {
    private val MANIFEST_PERMISSIONS = arrayOf(
        "android.permission.INTERNET",
        "android.permission.ACCESS_NETWORK_STATE",
        "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.FOREGROUND_SERVICE"
    )

    /** [before] runs on the reset singletons, before the app is created (an account signed in earlier). */
    fun install(before: () -> Unit = {}): SenseApplication {
        // The tokens are static and outlive a test in this JVM; they are cleared so the next test
        // does not start signed in.
        SenseApplication.firebaseToken = ""
        SenseApplication.accessToken = ""
        // Nulling these statics drops the earlier test's instances. As the class comment says, the
        // database is dropped, not closed.
        listOf(Analytics::class.java to "singleton", AppDatabase::class.java to "INSTANCE",
            FirebaseAuth::class.java to "instance", FirebaseFirestore::class.java to "instance")
            .forEach { (cls, field) -> ReflectionHelpers.setStaticField(cls, field, null) }
        // Segment also remembers the keys of clients it created; it refuses a new client with a
        // key still listed here.
        ReflectionHelpers.getStaticField<MutableList<String>>(Analytics::class.java, "INSTANCES").clear()
        ReflectionHelpers.setStaticField(Purchases::class.java, "approvePurchases", false)
        // nor any started activity: lifecycle-process counts them in its static owner
        val process = ProcessLifecycleOwner.get()
        // The counters and flags go back to a fresh owner's values. The new registry drops
        // observers left by earlier tests.
        mapOf("mStartedCounter" to 0, "mResumedCounter" to 0, "mPauseSent" to true, "mStopSent" to true,
            "mRegistry" to LifecycleRegistry(process)).forEach { (field, value) -> ReflectionHelpers.setField(process, field, value) }
        // ShadowInstrumentation keeps its grant package-private: reach it as the shadow itself does
        val grant = ShadowInstrumentation::class.java.getDeclaredMethod("grantPermissions", Array<String>::class.java)
        // grantPermissions is not public, so access has to be forced before it can be invoked.
        grant.isAccessible = true
        // Permissions are granted before the application exists, so checks made while it starts
        // already see them.
        grant.invoke(shadowOf(InstrumentationRegistry.getInstrumentation()), MANIFEST_PERMISSIONS)
        // The hook runs after the resets, so it works on fresh singletons, and before
        // getApplication creates the app.
        before()
        // Under @LazyApplication(ON), the application is created by this call.
        val app = RuntimeEnvironment.getApplication() as SenseApplication
        // the device starts the manifest's content providers with the process, Robolectric does not
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        return app
    }
}
