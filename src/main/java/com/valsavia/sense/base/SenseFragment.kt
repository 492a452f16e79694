/*
 * Base fragment that logs each lifecycle step under the subclass's logTag and records a page view
 * on every resume. It also declares the callback interfaces a host implements so fragments can
 * drive navigation, login, playback and the paywall. Subclasses must supply logTag, which also
 * names the tracked page.
 */
package com.valsavia.sense.base

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.valsavia.sense.NavIcon
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.model.Collection
import com.valsavia.sense.model.SessionBundle
import com.valsavia.sense.utils.MLog

abstract class SenseFragment : Fragment() {
    override fun onAttach(context: Context) {
        super.onAttach(context)
        MLog.i(logTag(), "fragment onAttach...")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MLog.i(logTag(), "fragment onCreate...")
    }

    override fun onStart() {
        super.onStart()
        MLog.i(logTag(), "fragment onStart...")
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including a return from another screen, so one page view is
        // tracked each time.
        sendPageViewEvent()
        MLog.i(logTag(), "fragment onResume...")
    }

    override fun onPause() {
        super.onPause()
        MLog.i(logTag(), "fragment onPause...")
    }

    override fun onStop() {
        super.onStop()
        MLog.i(logTag(), "fragment onStop...")
    }

    /**
     * This is open so subclasses can change or skip page tracking; the default reports logTag as
     * the page name.
     */
    open fun sendPageViewEvent() = SenseApplication.getEvents().trackPageView(logTag())

    abstract fun logTag(): String

    interface NavigationCallback {
        fun refreshNavIcons(selectedIcon: NavIcon)
        fun hideNav()
        fun showNav()
    }

    interface LoginCallback {
        fun logIn()
    }

    interface PlaySessionCallback {
        /**
         * requestCode and collection default to null and may be omitted, but trainingPlanId has no
         * default and must always be passed.
         */
        fun playSession(sessionBundle: SessionBundle, sessionId: String, requestCode: Int? = null,
                        collection: Collection? = null, trainingPlanId: String)

        fun goToSession(sessionBundle: SessionBundle)
        fun goToTrainingPathSession(sessionBundle: SessionBundle, trainingPlanId: String)
    }

    interface ClosePlayerCallback {
        fun closePlayer(success: Boolean)
    }

    interface NoTrainingPlanHandler {
        fun handleNoTrainingPlans()
    }

    interface ShowPaywallListener {
        fun showPaywall()
    }
}
