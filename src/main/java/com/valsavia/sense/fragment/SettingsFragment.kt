/*
 * Builds the settings screen, where each row opens another screen in the activity's container and
 * can be undone with Back. Log out and the theme picker act in place. The host activity must
 * implement LogOutListener, which onAttach casts to and which log out calls after the user store
 * signs out. The theme spinner maps between DarkTheme's display strings and stored night modes. A
 * new choice is saved to shared prefs, applied to AppCompat, tracked as an event, and the page is
 * reloaded.
 */
package com.valsavia.sense.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate

import com.valsavia.sense.MainActivity
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.base.SenseFragment
import com.valsavia.sense.base.SenseFullScreenFragment
import com.segment.analytics.Properties

class SettingsFragment : SenseFullScreenFragment() {
    /**
     * Set in onAttach, so it is ready before any click handler built in onCreateView can run.
     */
    private lateinit var logoutListener: LogOutListener

    companion object {
        const val PAGE: String = "settings"

        fun newInstance() : SettingsFragment = SettingsFragment()
    }

    override fun logTag() : String = PAGE

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the host context does not implement LogOutListener, this cast throws
        // ClassCastException and attaching fails.
        logoutListener = context as LogOutListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.settings, container, false)
        val appVersion = view.findViewById<TextView>(R.id.appVersion)
        // Shows the versionName from the application's package info.
        appVersion.text = SenseApplication.packageInfo.versionName
        val reminders = view.findViewById<TextView>(R.id.reminders)
        reminders.setOnClickListener {
            val fragment = RemindersFragment.newInstance()
            loadFragment(fragment, "reminders")
        }
        val preferences = view.findViewById<TextView>(R.id.preferences)
        preferences.setOnClickListener {
            val fragment = PreferencesFragment.newInstance(false)
            loadFragment(fragment, "preferences")
        }
        val subscription = view.findViewById<TextView>(R.id.subscription)
        subscription.setOnClickListener {
            val fragment = SubscriptionFragment.newInstance()
            loadFragment(fragment, "subscription")
        }
        val help = view.findViewById<TextView>(R.id.settingsHelp)
        help.setOnClickListener {
            // The help, terms, privacy and CA privacy rows all use the tag "webview", so the tag
            // alone does not tell them apart; the arguments set by each factory method do.
            val fragment = WebviewFragment.newHelpInstance()
            loadFragment(fragment, "webview")
        }
        val tos = view.findViewById<TextView>(R.id.tos)
        tos.setOnClickListener {
            val fragment = WebviewFragment.newTosInstance()
            loadFragment(fragment, "webview")
        }
        val privacy = view.findViewById<TextView>(R.id.privacy)
        privacy.setOnClickListener {
            val fragment = WebviewFragment.newPrivacyPolicyInstance()
            loadFragment(fragment, "webview")
        }
        val caPrivacy = view.findViewById<TextView>(R.id.caPrivacy)
        caPrivacy.setOnClickListener {
            val fragment = WebviewFragment.newCaPrivacyPolicyInstance()
            loadFragment(fragment, "webview")
        }
        val logOut = view.findViewById<TextView>(R.id.logOut)
        logOut.setOnClickListener {
            // The user store's sign-out is started before the host is notified, so onLogout runs
            // after handleSignOut has been called.
            SenseApplication.getUserStore().handleSignOut()
            logoutListener.onLogout()
        }

        initDarkThemeSpinner(view)
        return view
    }

    private fun initDarkThemeSpinner(root: View) {
        // Throws if the fragment is not attached; it is called from onCreateView, where a context
        // is present.
        val context = context!!
        val themeStrings: List<String> = DarkTheme.strings
        val spinnerArrayAdapter = ArrayAdapter(context, R.layout.spinner_item, themeStrings)
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        val spinner = root.findViewById<Spinner>(R.id.SettingsThemeSpinner)
        spinner.adapter = spinnerArrayAdapter
        // The stored mode is turned into a list position, which only works because the adapter
        // lists exactly DarkTheme.strings in that order.
        val spinnerInitialPosition = DarkTheme.getIndex(SenseApplication.getSharedPrefs().darkTheme)
        // The selection is set before the listener is installed, but a Spinner may still report
        // the selected item once it lays out; the position check below ignores that report.
        spinner.setSelection(spinnerInitialPosition)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {
            }

            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                // The currently active theme needs no change
                if (spinnerInitialPosition == pos) return
                // The selected string is read back from the adapter and turned into a night mode.
                val theme = parent.getItemAtPosition(pos) as String

                // A string with no matching mode returns early, leaving prefs, the night mode and
                // analytics unchanged.
                val mode = DarkTheme.getThemeFromString(theme) ?: return
                // Saved first so that the reloaded page reads the new mode when it computes its
                // starting spinner position.
                SenseApplication.getSharedPrefs().darkTheme = mode
                AppCompatDelegate.setDefaultNightMode(mode)
                SenseApplication.getEvents().track(
                        "change_dark_theme",
                        Properties().putValue("theme", theme))
                // Reloading rebuilds this page, so spinnerInitialPosition is recomputed from the
                // saved mode.
                MainActivity.reloadFragment(this@SettingsFragment.context!!, PAGE)
            }

        }

    }

    /**
     * Each call in the chain is a safe call, so with no activity nothing is committed. The four
     * animations are enter, exit, pop-enter and pop-exit, so going back plays the reverse slide.
     * Pushing onto the back stack lets Back return to settings.
     */
    private fun loadFragment(fragment: SenseFragment, tag: String) {
        activity?.supportFragmentManager?.beginTransaction()?.setCustomAnimations(
                R.anim.right_to_left_enter,
                R.anim.right_to_left_exit,
                R.anim.left_to_right_enter,
                R.anim.left_to_right_exit)?.replace(R.id.container, fragment, tag)?.addToBackStack("")?.commit()
    }

    /**
     * Implemented by the host activity; called only from the log out row after sign-out.
     */
    interface LogOutListener {
        fun onLogout()
    }
}
