/*
 * Shows a full-screen field of animated orbs with a recommendation card over it. onCreateView
 * builds an OrbView sized to the display and puts orbContainer in front of it. onResume starts a
 * Handler loop that recycles finished orbs and redraws every 13 ms, fades the orbs in and
 * re-attaches the card. onPause sets cancelled and clears that Handler, so the loop stops until
 * the next resume. The card comes from the view model's recommendation LiveData, and the host
 * activity must implement both NavigationCallback and PlaySessionCallback.
 */
package com.valsavia.sense.home

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.valsavia.sense.NavIcon
import com.valsavia.sense.R
import com.valsavia.sense.base.SenseFragment
import com.valsavia.sense.model.SessionBundle
import com.valsavia.sense.session.model.orb.OrbFactory
import com.valsavia.sense.session.model.orb.OrbState
import com.valsavia.sense.session.view.OrbView

class HomeOrbFragment : SenseFragment() {

    private lateinit var navigationCallback: NavigationCallback

    private lateinit var playSessionCallback: PlaySessionCallback

    private lateinit var orbView: OrbView

    private var cancelled: Boolean = false

    private var orbHandler: Handler? = null

    private var viewHeight: Int = 0

    private var viewWidth: Int = 0

    private var recommendationCard: RecommendationCard? = null

    private lateinit var viewModel: HomeOrbViewModel

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host context is cast to both callbacks, so an activity that does not implement each
        // one fails here with a ClassCastException.
        navigationCallback = context as NavigationCallback
        playSessionCallback = context as PlaySessionCallback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ViewModelProviders.of(this) scopes the view model to this fragment, so it outlives
        // configuration changes.
        viewModel = ViewModelProviders.of(this).get(HomeOrbViewModel::class.java)
        observe()
    }

    private fun observe() {
        // With the fragment as owner, updates arrive only while it is at least started, when
        // requireView() has a view to return.
        viewModel.recommendation.observe(this, Observer<SessionBundle?>{
            // A completed card stays on screen; any other card is replaced
            if (recommendationCard != null && !recommendationCard!!.isCompleted) {
                recommendationCard?.let {
                    requireView().findViewById<FrameLayout>(R.id.orbContainer).removeView(it)
                }
            }
            // With no card, a new one is added; with an unfinished card, the old one was just
            // removed and a new one replaces it; with a completed card, the update is ignored.
            if (recommendationCard == null || (recommendationCard != null && !recommendationCard!!.isCompleted)) {
                recommendationCard = RecommendationCard(it, playSessionCallback, this.context!!)
                requireView().findViewById<FrameLayout>(R.id.orbContainer).addView(recommendationCard)
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = layoutInflater.inflate(R.layout.orb_fragment, container, false) as ViewGroup
        // initOrbView stores its result in orbView, so the returned value is not needed here.
        initOrbView(context)
        view.addView(orbView)
        // addView appended orbView as the last child, so orbContainer must be raised to keep the
        // card drawn above the orbs.
        view.findViewById<FrameLayout>(R.id.orbContainer).bringToFront()
        return view
    }

    private fun initOrbView(context: Context?): OrbView {
        val metrics = DisplayMetrics()
        // The window manager needs an Activity, so a null or non-Activity context fails this cast.
        context as Activity
        context.windowManager.defaultDisplay.getMetrics(metrics)
        // Sizes come from the whole display, not from the fragment's container.
        viewHeight = metrics.heightPixels
        viewWidth = metrics.widthPixels
        orbView = OrbFactory.generateOrbs(context, viewWidth, viewHeight)
        // Starts hidden so that onResume can fade it in.
        orbView.visibility = View.INVISIBLE
        return orbView
    }

    override fun onResume() {
        super.onResume()

        navigationCallback.refreshNavIcons(NavIcon.HOME)

        // Reset before wiggleOrb so the new loop's first run does not return at once.
        cancelled = false

        wiggleOrb()

        if (orbView.visibility != View.VISIBLE) {
            fadeInOrbView()
        }

        addRecommendationIfNeeded()
    }

    /**
     * Update / wiggle orb view
     */
    private fun wiggleOrb() {
        // A new Handler is made on each resume and kept in orbHandler so that onPause can clear
        // it.
        val handler = Handler()
        orbHandler = handler
        handler.post (object :Runnable {
            override fun run () {
                if (cancelled) { return }
                for (orb in orbView.orbs) {
                    // Finished orbs are reset in place with a fresh orb for the same index, so the
                    // number of orbs stays the same.
                    if (orb.state == OrbState.DONE || orb.state == OrbState.DONE_TOUCHED) {
                        /* Recycle finished orb */
                        orb.reset(OrbFactory.getOrb(viewWidth, viewHeight, orb.index))
                    }
                    orb.tick()
                }
                orbView.invalidate()
                // Reposts itself after 13 ms, about 77 frames a second, until cancelled is set.
                handler.postDelayed(this, 13)
            }
        })
    }

    private fun fadeInOrbView(){
        // A delay of 0 still runs the fade on a later pass of the message loop, not right away.
        Handler().postDelayed({
            orbView.visibility = View.VISIBLE
            val animation: Animation = AlphaAnimation(0f, 1f)
            animation.duration = 3000
            // fillAfter keeps the orbs fully opaque after the 3000 ms fade ends.
            animation.fillAfter = true
            orbView.startAnimation(animation)
        }, 0)
    }

    private fun addRecommendationIfNeeded() {
        recommendationCard?.let {
            // The card is added only when onPause has removed it, because adding a view that still
            // has a parent throws IllegalStateException.
            if (requireView().findViewById<FrameLayout>(R.id.orbContainer) != recommendationCard?.parent) {
                requireView().findViewById<FrameLayout>(R.id.orbContainer).addView(it)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the tick loop, its pending run included, and drops the card from the layout while
        // the screen is hidden.
        cancelled = true
        orbHandler?.removeCallbacksAndMessages(null)
        recommendationCard?.let {
            requireView().findViewById<FrameLayout>(R.id.orbContainer).removeView(it)
        }
    }

    override fun logTag(): String {
        return PAGE
    }

    companion object {

        fun newInstance(): HomeOrbFragment {
            return HomeOrbFragment()
        }

        @JvmField
        val PAGE = "main_dashboard"
    }
}
