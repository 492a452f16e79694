/*
 * Builds a developer debug screen that shows the signed-in user, the client id, the version and
 * the build type, and ties switches and links to shared preferences, the user store and other
 * debug pages. All setup happens in onCreateView: views are looked up in the inflated root, filled
 * from SenseApplication state, then given listeners that write changes straight back. An
 * onboarding subscription is opened there and disposed in onPause, while a session view model
 * keeps the session count and the delete label in step with the database. Navigation goes through
 * loadFragment, which swaps the shared container and pushes a back-stack entry.
 */
package com.valsavia.sense.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView

import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.Observer

import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.base.SenseFragment
import com.valsavia.sense.base.SenseFullScreenFragment
import com.valsavia.sense.database.SessionBundleDB
import com.valsavia.sense.download.DeleteAllSessionsTask
import com.valsavia.sense.utils.Logger

import io.reactivex.disposables.Disposable

class DebugFragment : SenseFullScreenFragment() {
    override fun logTag(): String {
        return PAGE
    }

    /**
     * Kept after onCreateView returns so the click handlers and the session observer can still
     * look up views.
     */
    private lateinit var root: View
    /**
     * Onboarding subscription, opened in onCreateView and disposed in onPause.
     */
    private var disposable: Disposable? = null
    /**
     * Holds the inverse of the onboarding-complete flag; stays true until the observable emits.
     */
    private var onboardingEnabled: Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.debug, container, false)

        val user = SenseApplication.userStore.currentUser
        // With no current user, the email and access fields keep their layout text.
        if (user != null) {
            val email = root.findViewById<TextView>(R.id.debugUserEmail)
            email!!.text = user.email
            val access = root.findViewById<TextView>(R.id.debugUserAccess)
            access!!.text = user.access.toString()
        }

        val clientId = root.findViewById<TextView>(R.id.debugClientId)
        clientId!!.text = SenseApplication.sharedPrefs.clientId

        val versionName = root.findViewById<TextView>(R.id.debugVersionName)
        versionName!!.text = SenseApplication.packageInfo.versionName

        val pm = context!!.packageManager
        val versionCode = PackageInfoCompat.getLongVersionCode(pm.getPackageInfo(context!!.packageName, 0))

        // In a release build the production-content switch is greyed out and made unclickable, so
        // taps cannot reach the listener attached to it below.
        if (SenseApplication.isDebug()) {
            val buildType = root.findViewById<TextView>(R.id.debugBuildType)
            buildType.text = "(debug)"
        } else {
            val buildType = root.findViewById<TextView>(R.id.debugBuildType)
            buildType.text = "(release)"

            val toggleProdContentText = root.findViewById<TextView>(R.id.debugProdContentHeader)
            toggleProdContentText.setTextColor(resources.getColor(R.color.gray_AFAFAF))

            val toggleProdContent = root.findViewById<Switch>(R.id.debugProdContentSwitch)
            toggleProdContent.isClickable = false

        }

        val toggleEventsSwitch = root.findViewById<Switch>(R.id.debugEventsSwitch)
        toggleEventsSwitch!!.isChecked = SenseApplication.sharedPrefs.shouldDisplayEvents()
        root.findViewById<Switch>(R.id.debugEventsSwitch)!!.setOnCheckedChangeListener {
            _, isChecked -> SenseApplication.sharedPrefs.setDisplayEvents(isChecked)
        }

        // The switch reads onboardingEnabled right after subscribing, so it shows the stored state
        // only if the observable emits during subscribe; checked means onboarding is not complete.
        disposable = SenseApplication.userStore.onboardingObservable.subscribe { onboardingComplete -> onboardingEnabled = !onboardingComplete }
        val resetOnboardingSwitch = root.findViewById<Switch>(R.id.debugOnboardingSwitch)
        resetOnboardingSwitch.isChecked = onboardingEnabled
        // Turning the switch on stores onboarding as incomplete, and turning it off marks it
        // complete.
        root.findViewById<Switch>(R.id.debugOnboardingSwitch).setOnCheckedChangeListener {
            _, isChecked -> SenseApplication.userStore.setOnboardingComplete(!isChecked)
        }

        val toggleProdContent = root.findViewById<Switch>(R.id.debugProdContentSwitch)
        // The switch is seeded before its listener is attached, so the initial value is not
        // written back to preferences.
        toggleProdContent.isChecked = SenseApplication.sharedPrefs.shouldUseProductionContent()
        root.findViewById<Switch>(R.id.debugProdContentSwitch).setOnCheckedChangeListener {
            _, isChecked -> SenseApplication.sharedPrefs.setUseProductionContent(isChecked)
        }

        val viewStyles = root.findViewById<TextView>(R.id.debugViewStyles)
        viewStyles.setOnClickListener { loadFragment(DebugStyleFragment.newInstance()) }

        val viewSessions = root.findViewById<TextView>(R.id.debugSessionBundles)
        viewSessions.setOnClickListener { loadFragment(DebugSessionsFragment.newInstance()) }

        val viewSvg1 = root.findViewById<TextView>(R.id.debugSvgTest1)
        viewSvg1.setOnClickListener { loadFragment(DebugLibraryIconsFragment.newInstance()) }
        val viewSvg2 = root.findViewById<TextView>(R.id.debugSvgTest2)
        viewSvg2.setOnClickListener { loadFragment(DebugLibraryImagesFragment.newInstance()) }

        val sessionsClear = root.findViewById<TextView>(R.id.debugSessionsDelete)
        // The label reads "Deleting..." until the session observer below receives an empty list
        // and blanks it.
        sessionsClear.setOnClickListener {
            DeleteAllSessionsTask(SenseApplication.appDatabase.sessionBundleDao()).execute()
            val sessionsClear = root.findViewById<TextView>(R.id.debugSessionsDelete)
            sessionsClear.text = "Deleting..."
        }

        val handledException = root.findViewById<TextView>(R.id.debugHandledException)
        handledException.setOnClickListener { Logger.logException(Exception("Testing Handled Exception logging")) }

        val crash = root.findViewById<TextView>(R.id.debugCrash)
        // Nothing here catches this exception, unlike the handled-exception entry above, which
        // only logs one.
        crash.setOnClickListener { throw RuntimeException("Test Crash") }

        val vm = SessionViewModel(SenseApplication.appDatabase.sessionBundleDao())
        // Bound to this fragment's lifecycle; each emission rewrites the count, e.g. 3 sessions
        // show "3", and after deletion an empty list shows "0" and sets the delete label to empty
        // text.
        vm.sessions.observe(this, Observer<List<SessionBundleDB>>{ sessions ->
            run {
                val sessionsClear = root.findViewById<TextView>(R.id.debugSessionsDelete)
                val numSessions = root.findViewById<TextView>(R.id.debugSessionNumber)
                numSessions.text = "${sessions.size}"
                if (sessions.isEmpty()) { sessionsClear.text = "" }
            }
        })

        return root
    }

    /**
     * Replaces whatever sits in R.id.container with newFragment, tags it with this fragment's tag
     * and records the swap on the back stack so Back returns here; does nothing if no activity is
     * attached.
     */
    private fun loadFragment(newFragment: SenseFragment) {
        // create a new transaction and add it to the back stack
        activity?.supportFragmentManager?.beginTransaction()
                ?.replace(R.id.container, newFragment, tag)
                ?.addToBackStack("")
                ?.commit()
    }

    /**
     * The subscription is only created in onCreateView, so after this the cached onboarding value
     * stops updating until the view is rebuilt.
     */
    override fun onPause() {
        super.onPause()
        disposable?.dispose()
    }

    companion object {
        /**
         * Returned by logTag as this page's tag.
         */
        private val PAGE = "debug"
        fun newInstance(): DebugFragment {
            return DebugFragment()
        }
    }
}
