/*
 * Shows the signed-in user's greeting and email once the user row emits from the app database,
 * then routes onboarding onward when the user closes the screen. Subscriptions live in a
 * CompositeDisposable that is created in onResume and disposed in onPause, so the click handlers
 * only work while the fragment is resumed. close() reads the onboarding flag and, if onboarding is
 * not complete, checkPreferencesCompleted() reads the chosen reasons. Together they pick one of
 * three navigator targets. The terms link opens a web page on the back stack.
 */
package com.valsavia.sense.onboarding

import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.Group
import androidx.core.content.res.ResourcesCompat
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.base.SenseFragment
import com.valsavia.sense.database.User
import com.valsavia.sense.fragment.WebviewFragment
import com.valsavia.sense.utils.CustomTypefaceSpan
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.Locale

class SsoFragment : SenseFragment() {
    private lateinit var root: View
    private lateinit var navigator: OnboardingNavigator
    /**
     * Non-null only between onResume and onPause; close() and checkPreferencesCompleted()
     * dereference it with !!.
     */
    private var disposables: CompositeDisposable? = null

    companion object {
        const val PAGE = "sso"
        fun newInstance(): SsoFragment {
            return SsoFragment()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement OnboardingNavigator, or this cast throws at attach
        // time.
        navigator = context as OnboardingNavigator
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.sso, container, false)
        return root
    }

    override fun onResume() {
        super.onResume()
        // A new container is needed on each resume, because the one from the previous resume was
        // disposed, and a disposed CompositeDisposable disposes anything added to it.
        disposables = CompositeDisposable().apply {
            // Every user emission runs onLoginSuccess again on the main thread, so the views and
            // listeners are rebound on each update.
            add(SenseApplication.getAppDatabase().userDao().getUser().observeOn(AndroidSchedulers.mainThread()).subscribe {
                onLoginSuccess(it)
            })
        }
    }

    private fun onLoginSuccess(user: User) {
        root.findViewById<Group>(R.id.ssoLoadingGroup).visibility = View.GONE
        root.findViewById<Group>(R.id.ssoLoggedInGroup).visibility = View.VISIBLE

        val userName = user.name.orEmpty()

        // If the name is null or blank, the header keeps its layout text.
        if (userName.isNotBlank()) {
            root.findViewById<TextView>(R.id.ssoHeader).text = String.format(getString(R.string.hi_x), userName, Locale.US)
        }
        root.findViewById<TextView>(R.id.ssoEmail).text = user.email.orEmpty()
        // The close icon and the main button share close(), so both lead to the same next step.
        root.findViewById<AppCompatImageView>(R.id.ssoClose).setOnClickListener {
            close()
        }
        root.findViewById<Button>(R.id.ssoButton).setOnClickListener {
            close()
        }
        root.findViewById<TextView>(R.id.ssoTOS).setOnClickListener {
            // The terms page is added to the back stack so Back returns here; if activity is null,
            // the safe-call chain does nothing.
            activity?.supportFragmentManager
                ?.beginTransaction()
                ?.replace(R.id.container, WebviewFragment.newTosInstance(), "webview")
                ?.addToBackStack("")
                ?.commit()
        }
        setupFooterLink()
    }

    private fun close() {
        disposables!!.add(
            SenseApplication.getUserStore().onboardingObservable.subscribe { isComplete ->
                if (isComplete) {
                    navigator.goToMainActivity()
                } else {
                    checkPreferencesCompleted()
                }
            }
        )
    }

    private fun checkPreferencesCompleted() {
        disposables!!.add(SenseApplication.getUserStore().reasonObservable.subscribe { reasonIds ->
            if (reasonIds.isEmpty()) {
                navigator.goToPreferences()
            } else {
                navigator.goToRemindersOnboarding()
            }
        })
    }

    override fun onPause() {
        super.onPause()
        // Disposing stops the user stream and any pending routing subscriptions, so no navigation
        // fires while paused.
        disposables?.dispose()
        disposables = null
    }

    private fun setupFooterLink() {
        val unclickable = getString(R.string.read_our_tos)
        val clickable = getString(R.string.here)

        val ssb = SpannableStringBuilder(unclickable).apply {
            append(clickable)
            // The span covers exactly the appended text: with a 20-character prefix and a
            // 4-character link, length is 24 and the bold font spans 20 to 24.
            setSpan(
                CustomTypefaceSpan(ResourcesCompat.getFont(context!!, R.font.museo_sans_700)!!),
                length - clickable.length,
                length,
                0
            )
        }

        root.findViewById<TextView>(R.id.ssoTOS).setText(ssb, TextView.BufferType.SPANNABLE)
    }

    override fun logTag(): String {
        return PAGE
    }
}
