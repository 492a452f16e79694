package com.valsavia.sense

import androidx.test.platform.app.InstrumentationRegistry
import com.segment.analytics.Analytics
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.util.ReflectionHelpers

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
        // ShadowInstrumentation keeps its grant package-private: reach it as the shadow itself does
        val grant = ShadowInstrumentation::class.java.getDeclaredMethod("grantPermissions", Array<String>::class.java)
        grant.isAccessible = true
        grant.invoke(shadowOf(InstrumentationRegistry.getInstrumentation()), MANIFEST_PERMISSIONS)
        // A process creates the app once; the next test of a class creates it again in the same class
        // loader, where the analytics library still holds its once-per-process client registry.
        (ReflectionHelpers.getStaticField<MutableList<String>>(Analytics::class.java, "INSTANCES")).clear()
        ReflectionHelpers.setStaticField(Analytics::class.java, "singleton", null)
        return RuntimeEnvironment.getApplication() as SenseApplication
    }
}
