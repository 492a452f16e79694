/*
 * Lets the user pick reasons for using the app, both during onboarding and as a normal settings
 * screen. The onboarding flag is read from the arguments in onAttach, before onCreateView changes
 * the texts and layout for onboarding. While the fragment is resumed, the stored reasons are
 * observed and their options highlighted. Tapping an option highlights it and updates the save
 * button. Saving writes the highlighted ids to the user store and tracks an analytics event. After
 * saving, onboarding moves to reminders or login, and the settings screen navigates back.
 */
package com.valsavia.sense.fragment

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.base.SenseFullScreenFragment
import com.valsavia.sense.onboarding.OnboardingNavigator
import com.valsavia.sense.view.PreferenceOption
import com.segment.analytics.Properties
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class PreferencesFragment : SenseFullScreenFragment() {

    companion object {
        const val PAGE = "personalize"
        const val ONBOARDING_PAGE = "what_brings_you_to_daylight"

        private const val ONBOARDING_KEY = "onboarding_key"

        /**
         * The flag defaults to false. onAttach reads the arguments with `!!`, so the fragment must
         * be created through this method.
         */
        fun newInstance(onboardingFlow: Boolean = false): PreferencesFragment {
            val args = Bundle().apply { putBoolean(ONBOARDING_KEY, onboardingFlow) }
            val preferencesFragment = PreferencesFragment()
            preferencesFragment.arguments = args
            return preferencesFragment
        }
    }

    private var inOnboardingFlow = false
    /**
     * Set only in onboarding, from the host activity; it stays null otherwise.
     */
    private var navigator: OnboardingNavigator? = null

    private var reasonDisposable: Disposable? = null
    private lateinit var root: View

    /**
     * Filled on each onCreateView with the six option views, in the same order every time.
     */
    private val prefs = ArrayList<PreferenceOption>()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        root = inflater.inflate(R.layout.preferences, container, false)
        root.apply {
                    // In onboarding, the header and subheader are constrained to the container's
                    // right edge and the subheader is centered. The save button reads "next".
                    if (inOnboardingFlow) {
                        findViewById<TextView>(R.id.preferencesHeader).apply {
                            text = resources.getString(R.string.where_should_we_begin)

                            val params =
                                    findViewById<TextView>(R.id.preferencesHeader).layoutParams as ConstraintLayout.LayoutParams
                            params.rightToRight = root.findViewById<ConstraintLayout>(R.id.preferencesContainer).id
                            findViewById<TextView>(R.id.preferencesHeader).layoutParams = params
                        }

                        findViewById<TextView>(R.id.preferencesSubheader).apply {
                            text = resources.getString(R.string.choose_any_that_apply)

                            val params =
                                    findViewById<TextView>(R.id.preferencesSubheader).layoutParams as ConstraintLayout.LayoutParams
                            params.rightToRight = root.findViewById<ConstraintLayout>(R.id.preferencesContainer).id
                            findViewById<TextView>(R.id.preferencesSubheader).layoutParams = params
                            findViewById<TextView>(R.id.preferencesSubheader).gravity = Gravity.CENTER
                        }

                        findViewById<Button>(R.id.preferenceSaveButton).text = resources.getString(R.string.next)

                        // Disables the button until an option is highlighted, because none is on a
                        // fresh view.
                        updateButtonState()
                    }

                    resources?.apply {
                        // Uses a smaller subheader text size on screens narrower than 600 pixels.
                        if (displayMetrics.widthPixels < 600) {
                            findViewById<TextView>(R.id.preferencesSubheader).setTextSize(
                                    TypedValue.COMPLEX_UNIT_PX, getDimensionPixelSize(R.dimen.d_9).toFloat())
                        }
                    }
                }

        prefs.apply {
            // Clearing first stops a recreated view from adding a second set of options that point
            // at detached views.
            clear()
            add(root.findViewById(R.id.preferenceFocus))
            add(root.findViewById(R.id.preferenceCalm))
            add(root.findViewById(R.id.preferenceStress))
            add(root.findViewById(R.id.preferenceSleep))
            add(root.findViewById(R.id.preferenceAnxious))
            add(root.findViewById(R.id.preferenceChecking))
        }.forEach { option ->
            option.setOnClickListener {
                option.updateState(true)
                // Re-checks after each tap so the save button follows the highlighted set.
                updateButtonState()
            }
        }

        root.findViewById<Button>(R.id.preferenceSaveButton)
                .setOnClickListener {
                    if (savePreferences()) {
                        goToNextFragment()
                    }
                }

        return root
    }

    override fun onResume() {
        super.onResume()
        // Subscribes on each resume and delivers on the main thread, because the callback touches
        // views; onPause disposes it.
        reasonDisposable = SenseApplication.userStore.reasonObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { selectedReasons ->
                highlightSelectedPrefs(selectedReasons)
                updateButtonState()
            }
    }

    override fun onPause() {
        super.onPause()
        reasonDisposable?.dispose()
        reasonDisposable = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Read here, before onCreateView runs, so the view setup sees the right mode.
        inOnboardingFlow = arguments!!.getBoolean(ONBOARDING_KEY)

        if (inOnboardingFlow) {
            // In onboarding the host activity must implement OnboardingNavigator, or the cast
            // throws.
            navigator = context as OnboardingNavigator
        }
    }

    override fun logTag(): String = if (inOnboardingFlow) ONBOARDING_PAGE else PAGE

    /**
     * Only turns highlights on. Options missing from the stored reasons keep whatever state they
     * had.
     */
    private fun highlightSelectedPrefs(selectedPrefs: ArrayList<Long>) =
        prefs.forEach { option ->
            if (selectedPrefs.contains(option.getPreferenceId().toLong())) {
                option.isHighlighted = true
                option.updateState()
            }
        }

    private fun updateButtonState() {
        // Enabled exactly when at least one option is highlighted.
        root.findViewById<Button>(R.id.preferenceSaveButton).isEnabled = prefs.any { it.isHighlighted }
    }

    /**
     * Returns false without saving or tracking when nothing is highlighted. Otherwise the ids are
     * tracked as a comma-joined string, for example ids 2 and 5 give "2,5", and then stored.
     */
    private fun savePreferences(): Boolean {
        val selectedPrefs = ArrayList<Long>()
        prefs.filter { it.isHighlighted }.forEach {
            selectedPrefs.add(it.getPreferenceId().toLong())
        }

        if (selectedPrefs.isEmpty()) {
            return false
        } else {
            SenseApplication.events.track("select_interests", Properties().putValue("interests", selectedPrefs.joinToString(separator = ",")))
        }

        SenseApplication.userStore.updateUserReasons(selectedPrefs)
        return true
    }

    /**
     * In onboarding, a logged-in user goes to the reminders step and anyone else goes to login.
     * Outside onboarding the screen goes back.
     */
    private fun goToNextFragment() {
        if (inOnboardingFlow) {
            val navigator = this.navigator!!
            if (SenseApplication.userStore.isLoggedIn()) {
                navigator.goToRemindersOnboarding()
            } else {
                navigator.goToLoginActivity(true)
            }
        } else {
            activity?.onBackPressed()
        }
    }
}
