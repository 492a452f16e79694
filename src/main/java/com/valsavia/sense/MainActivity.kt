/*
 * Hosts the app's main screens in one fragment container under a three-item bottom nav, and turns
 * the fragments' callbacks into fragment swaps or launches of other activities. On create it wires
 * the nav, starts the session download, shows the training plan screen and then, if the launch
 * intent carries a collection or a fragment tag, replaces it with that screen. While resumed it
 * listens for the minimum app version and the onboarding state, and it drops those subscriptions
 * on pause. Back presses and night-mode changes are routed by the current fragment's logTag.
 */
package com.valsavia.sense

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat

import com.google.android.material.snackbar.Snackbar
import com.valsavia.sense.base.SenseActivity
import com.valsavia.sense.base.SenseFragment
import com.valsavia.sense.download.SessionDownloader
import com.valsavia.sense.fragment.PreferencesFragment
import com.valsavia.sense.fragment.ProfileFragment
import com.valsavia.sense.fragment.RemindersFragment
import com.valsavia.sense.fragment.SettingsFragment
import com.valsavia.sense.home.HomeOrbFragment
import com.valsavia.sense.library.CollectionFragment
import com.valsavia.sense.library.LibraryFragment
import com.valsavia.sense.library.SessionBundleFragment
import com.valsavia.sense.login.LoginActivity
import com.valsavia.sense.model.Collection
import com.valsavia.sense.model.SessionBundle
import com.valsavia.sense.onboarding.OnboardingActivity
import com.valsavia.sense.paywall.PaywallActivity
import com.valsavia.sense.session.activity.PlaySessionActivity
import com.valsavia.sense.training.plan.TrainingPlanFragment
import com.valsavia.sense.utils.ButtonAction
import com.valsavia.sense.utils.Dialog
import com.valsavia.sense.utils.DownloadPermissionException
import com.valsavia.sense.utils.Logger
import com.valsavia.sense.utils.MLog
import com.valsavia.sense.utils.showToast
import com.valsavia.sense.view.NavItem

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class MainActivity : SenseActivity(), SenseFragment.LoginCallback, SenseFragment.NavigationCallback,
    SenseFragment.PlaySessionCallback, SettingsFragment.LogOutListener, SenseFragment.NoTrainingPlanHandler, SenseFragment.ShowPaywallListener {
    /**
     * Read from the launch intent; when set it wins over fragmentTag.
     */
    private var collection: Collection? = null
    /**
     * Exists only between onResume and onPause; a new set is built on every resume.
     */
    private var disposables: CompositeDisposable? = null
    /**
     * Night bits of uiMode at creation, for example UI_MODE_NIGHT_YES with the UI type bits masked
     * off; it is not updated later.
     */
    private var initialDarkMode: Int = 0
    private var fragmentTag: String? = null

    override fun logTag(): String = "MainActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<NavItem>(R.id.navHome).setOnClickListener {
        // Home reloads only when it is not already highlighted, while library and profile rely on
        // loadFragment skipping a screen that is already shown.
        if(!findViewById<NavItem>(R.id.navHome).isHighlighted){
            loadFragment(TrainingPlanFragment.newInstance())
        }
}
        findViewById<NavItem>(R.id.navLibrary).setOnClickListener { loadFragment(LibraryFragment.newInstance()) }
        findViewById<NavItem>(R.id.navProfile).setOnClickListener { loadFragment(ProfileFragment.newInstance()) }
        // Runs on every creation, including the relaunches made through reloadFragment.
        checkDownloadPermissions()
        // handle deeplinks
        collection = intent.getParcelableExtra(COLLECTION_KEY)
        fragmentTag = intent.getStringExtra(FRAGMENT_TAG_KEY)
        // The training plan screen is always committed first; a deep link then replaces it in the
        // same container without a back stack entry.
        loadFragment(TrainingPlanFragment.newInstance())
        when {
            collection != null -> loadFragment(CollectionFragment.newInstance(collection!!))
            fragmentTag != null -> goToFragment()
        }

        initialDarkMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    }

    override fun onResume() {
        super.onResume()
        disposables = CompositeDisposable().apply {
            // Observed on the main thread because a match can show a dialog.
            add(SenseApplication.collectionsStore.minVersionObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { showForceUpgradeDialogIfNeeded(it) })

            add(SenseApplication.userStore.onboardingObservable.subscribe { hasCompletedOnboarding ->
                if (!hasCompletedOnboarding && !SenseApplication.sharedPrefs.hasOnboardingBeenAttemptedToday()) {
                    SenseApplication.sharedPrefs.setOnboardingAttempted()
                    OnboardingActivity.updatePreferencesForUser(this@MainActivity)
                }
            })
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val currentDarkMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // Only a change away from the creation-time night mode triggers a relaunch, which passes
        // the visible fragment's tag so the same screen can be rebuilt under the new theme.
        if (currentDarkMode != initialDarkMode && currentFragment() != null) {
            reloadFragment(this, currentFragment()!!.logTag())
        }
    }

    override fun onPause() {
        super.onPause()
        // Disposing here pairs with onResume, so no subscription fires while the activity is in
        // the background.
        disposables?.dispose()
        disposables = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A parse error is reported whatever the request code was; the other branches need both a
        // matching code and a matching result.
        if (resultCode == PlaySessionActivity.RESULT_PARSE_ERROR) {
            Snackbar.make(findViewById(R.id.container), R.string.session_parsing_error, Snackbar.LENGTH_LONG).show()
        } else if (resultCode == Activity.RESULT_OK && PLAYLIST_REQUEST_CODE == requestCode) {
            // A successful playlist result pops one back stack entry, returning from the screen
            // that started it.
            supportFragmentManager.popBackStack()
        } else if (requestCode == PaywallActivity.PAYWALL_REQUEST_CODE && resultCode == PaywallActivity.PAYWALL_FAIL_RESULT_CODE) {
            showToast(R.string.something_wrong)
        }
    }

    private fun goToFragment() {
        // Several tags all open the library; a null or unlisted tag gives null, so nothing loads
        // and the training plan screen stays.
        when(fragmentTag) {
            "course_details" -> LibraryFragment.newInstance()
            "discovery_library" -> LibraryFragment.newInstance()
            "personalize" -> PreferencesFragment.newInstance()
            "profile" -> ProfileFragment.newInstance()
            "single_session" -> LibraryFragment.newInstance()
            "reminder_settings" -> RemindersFragment.newInstance()
            "collection_page" -> LibraryFragment.newInstance()
            "settings" -> SettingsFragment.newInstance()
            else -> null
        }?.let {
            loadFragment(it)
        }
    }

    private fun showForceUpgradeDialogIfNeeded(minVersion: Long) {
        val appVersion = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
        // For example, app version 120 against minimum 121 shows the dialog, while equal versions
        // return.
        if (appVersion >= minVersion) return

        // The dialog cannot be dismissed and its button goes to the Play Store; it is shown
        // through a transaction added to the back stack.
        Dialog.Builder("force_upgrade_dialog")
            .body(R.string.please_update_to_latest_version)
            .button(R.string.update_now)
            .buttonAction(ButtonAction.PLAY_STORE)
            .canDismiss(false)
            .build().show(supportFragmentManager.beginTransaction().addToBackStack(null), "dialog")
    }

    private fun loadFragment(fragment: SenseFragment, addToBackstack: Boolean = false) {
        // The same logTag as the visible fragment means the screen is already shown, so repeated
        // taps commit nothing.
        if (fragment.logTag() == currentFragment()?.logTag()) return
        val transaction = supportFragmentManager.beginTransaction().replace(R.id.container, fragment, fragment.logTag())
        // Only session bundle screens pass true, so only they can be left with the back stack.
        if (addToBackstack) transaction.addToBackStack("")
        transaction.commit()
    }

    private fun checkDownloadPermissions() {
        // On API 23 and above the download starts without checking the storage permission; on API
        // 22 and below it first checks WRITE_EXTERNAL_STORAGE and requests it if missing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            downloadSessions()
        } else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_EXTERNAL_STORAGE_REQUEST_CODE)
        } else {
            downloadSessions()
        }
    }

    private fun downloadSessions() {
        SessionDownloader(SenseApplication.collectionsStore.getSessionBundleRef().get(), SenseApplication.appDatabase.sessionBundleDao()).getSessionBundles()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            WRITE_EXTERNAL_STORAGE_REQUEST_CODE -> {
                // An empty result, as when the request is cancelled, counts as a denial and is
                // only logged.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadSessions()
                } else {
                    Logger.logException(DownloadPermissionException("WRITE_EXTERNAL_STORAGE denied"))
                }
            }
        }
    }

    override fun refreshNavIcons(selectedIcon: NavIcon) {
        // Showing the nav here means any screen that reports a selected icon also brings back the
        // nav hidden by hideNav.
        findViewById<Group>(R.id.navGroup).visibility = View.VISIBLE
        // Exactly one item ends up highlighted; updateView follows each flag change.
        findViewById<NavItem>(R.id.navHome).isHighlighted = selectedIcon == NavIcon.HOME
        findViewById<NavItem>(R.id.navHome).updateView()
        findViewById<NavItem>(R.id.navLibrary).isHighlighted = selectedIcon == NavIcon.LIBRARY
        findViewById<NavItem>(R.id.navLibrary).updateView()
        findViewById<NavItem>(R.id.navProfile).isHighlighted = selectedIcon == NavIcon.PROFILE
        findViewById<NavItem>(R.id.navProfile).updateView()
    }

    override fun hideNav() {
        findViewById<Group>(R.id.navGroup).visibility = View.GONE
    }

    override fun showNav() {
        findViewById<Group>(R.id.navGroup).visibility = View.VISIBLE
    }

    override fun playSession(sessionBundle: SessionBundle, sessionId: String, requestCode: Int?, collection: Collection?, trainingPlanId: String) {
        // Bundled sessions load from the app's assets and the others from sessionBundleDir; for
        // example bundle b1 and session s2 give the directory root/b1/ and the file s2.json.
        val sessionRoot = if (sessionBundle.isBundled) "asset:///sessions" else SenseApplication.sessionBundleDir.toString()
        val sessionDirectory = "$sessionRoot/${sessionBundle.id}/"

        val mediaName = sessionId + ".json"
        MLog.d(TAG, "playing session: $sessionDirectory$mediaName")
        // The request code is passed through so the result can reach onActivityResult.
        PlaySessionActivity.startEpisode(this, mediaName, sessionDirectory, sessionBundle.title, sessionBundle.id, requestCode, collection, trainingPlanId)
    }

    override fun goToSession(sessionBundle: SessionBundle) {
        // Session bundle screens go on the back stack so back returns to the screen that opened
        // them.
        loadFragment(SessionBundleFragment.newInstance(sessionBundle), true)
    }

    override fun goToTrainingPathSession(sessionBundle: SessionBundle, trainingPlanId: String) {
        loadFragment(SessionBundleFragment.newInstance(sessionBundle, trainingPlanId = trainingPlanId), true)
    }

    override fun logIn() {
        LoginActivity.start(this)
    }

    override fun onLogout() {
        OnboardingActivity.start(this)
        // Finishing after starting onboarding keeps back from returning to the logged-out main
        // screen.
        finish()
    }

    override fun onBackPressed() {
        // Sub-screens go back to their parent screens by loading them without a back stack entry;
        // top-level screens close the activity; any other screen gets the default back handling.
        when (currentFragment()?.logTag()) {
            "Webview" -> reloadFragment(this, "settings")
            "settings" -> loadFragment(ProfileFragment.newInstance())
            "personalize", "reminder_settings" -> loadFragment(SettingsFragment.newInstance())
            "profile", "main_dashboard" -> finish()
            "TrainingPlanFragment" -> finish()
            else -> super.onBackPressed()
        }
    }

    override fun handleNoTrainingPlans() {
        loadFragment(HomeOrbFragment.newInstance())
    }

    override fun showPaywall() {
        PaywallActivity.startForResult(this)
    }

    private fun currentFragment(): SenseFragment? {
        // Null when the container is empty; the cast assumes every fragment placed there is a
        // SenseFragment.
        return supportFragmentManager.findFragmentById(R.id.container) as SenseFragment?
    }

    companion object {

        const val PLAYLIST_REQUEST_CODE = 72
        const val HOME_REQUEST_CODE = 71

        private const val TAG = "MainActivity"
        private const val COLLECTION_KEY = "collectionId"
        private const val FRAGMENT_TAG_KEY = "fragmentTag"

        const val WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 405

        fun start(context: Context) {
            context.startActivity(Intent(context, MainActivity::class.java))
        }

        /**
         * Clears the existing task so this activity becomes its root.
         */
        fun startClearTask(context: Context) {
            val intent = Intent(context, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            context.startActivity(intent)
        }

        /**
         * onCreate reads this extra and shows the collection screen over the training plan.
         */
        fun startCollection(context: Context, collection: Collection) {
            val intent = Intent(context, MainActivity::class.java).apply {
                putExtra(COLLECTION_KEY, collection)
            }
            context.startActivity(intent)
        }

        /**
         * The tag is read into fragmentTag on creation and mapped to a screen by goToFragment.
         */
        fun reloadFragment(context: Context, fragmentTag: String) {
            val intent = Intent(context, MainActivity::class.java).apply {
                putExtra(FRAGMENT_TAG_KEY, fragmentTag)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
