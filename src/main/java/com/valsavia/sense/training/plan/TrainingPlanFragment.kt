/*
 * Shows the training-plan dashboard: a welcome header card above a pager of plan cards, driven
 * entirely by the view model's LiveData. The host activity must supply the play, navigation and
 * no-plan callbacks, which are cast in onAttach and used by observers and click handlers.
 * Observers are registered in onViewCreated against the view lifecycle and each rewrites part of
 * the layout, including its constraints. Every resume revalidates plans and starts a ten-second
 * timer. If hasPlans is still false when the timer fires, that timer falls back to the no-plan
 * handler.
 */
package com.valsavia.sense.training.plan

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.valsavia.sense.NavIcon
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.base.SenseFragment
import com.valsavia.sense.training.course.TrainingCourseFragment
import com.valsavia.sense.utils.Logger
import com.segment.analytics.Properties

/**
 * Implements PlanClickListener so TrainingPlanAdapter can report card taps back here.
 */
class TrainingPlanFragment : SenseFragment(), PlanClickListener {
    /**
     * Set only by the trainingPlans observer and never reset here; the timeout reads it to decide
     * whether plans arrived in time.
     */
    private var hasPlans = false
    private lateinit var viewModel: TrainingPlanViewModel

    private lateinit var playListener: PlaySessionCallback
    private lateinit var navigationCallback: NavigationCallback
    private lateinit var trainingPlanHandler: NoTrainingPlanHandler

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Each cast throws ClassCastException unless the host context implements all three
        // interfaces.
        playListener = context as PlaySessionCallback
        navigationCallback = context as NavigationCallback
        trainingPlanHandler = context as NoTrainingPlanHandler
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the same view model and its LiveData values survive view
        // recreation.
        viewModel = ViewModelProviders.of(this).get(TrainingPlanViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.training_plan_fragment, container, false)

    /**
     * Observers bind to viewLifecycleOwner, so they are dropped with the view; they call
     * requireView(), which is only valid while the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeNoTrainingPlan()
        observeCompletion()
        observeHeader()
        observePlans()
        observeBundleToPlay()
        observeHeaderImage()
        observeIndex()
    }

    /**
     * Runs on every resume, so each return to this screen revalidates plans and posts a fresh
     * timeout.
     */
    override fun onResume() {
        super.onResume()
        navigationCallback.refreshNavIcons(NavIcon.HOME)
        viewModel.validatePlans()
        setPlanTimeout()
    }

    private fun observeNoTrainingPlan() {
        viewModel.noTrainingPlans.observe(viewLifecycleOwner, Observer {
            if (it) {
                trainingPlanHandler.handleNoTrainingPlans()
            }
        })
    }

    /**
     * A completed set of plans takes the same no-plan path; otherwise the header shows and a
     * loading adapter fills the pager until trainingPlans emits.
     */
    private fun observeCompletion() {
        viewModel.allPlansCompleted.observe(viewLifecycleOwner, Observer {
            if(it){
                trainingPlanHandler.handleNoTrainingPlans()
            }
            else{
                requireView().findViewById<TextView>(R.id.trainingPlanHeader).visibility = View.VISIBLE
                requireView().findViewById<TrainingPlanViewPager>(R.id.trainingPlanViewPager).adapter = LoadingTrainingPlanAdapter()
            }
        })
    }

    private fun observeHeader() {
        viewModel.headerText.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<TextView>(R.id.welcomeTitle).text = it
        })

        // The emitted value is a color resource id; the card background must be a GradientDrawable
        // or the cast throws, and title and description text are set to black whatever the card
        // color is.
        viewModel.headerColor.observe(viewLifecycleOwner, Observer {
            val color = ContextCompat.getColor(requireContext(), it)
            val background = requireView().findViewById<ConstraintLayout>(R.id.welcomeCard).background
            val shapeDrawable = background as GradientDrawable
            shapeDrawable.setColor(color)
            val black = ContextCompat.getColor(requireContext(), R.color.black)
            requireView().findViewById<TextView>(R.id.welcomeTitle).setTextColor(black)
            requireView().findViewById<TextView>(R.id.welcomeDesc).setTextColor(black)

        })

        // An empty description hides the card and stretches the pager down to bottomGuideline;
        // non-empty text shows the card and stops the pager at endCardGuideline.
        viewModel.descText.observe(viewLifecycleOwner, Observer {
            if (it.isEmpty()) {
                requireView().findViewById<ConstraintLayout>(R.id.welcomeCard).visibility =
                        View.GONE
                resetViewPager()
            }
            else {
                requireView().findViewById<ConstraintLayout>(R.id.welcomeCard).visibility =
                        View.VISIBLE
                realignViewPager()
                requireView().findViewById<TextView>(R.id.welcomeDesc).text = it
            }
        })

        viewModel.showHeaderCheckmark.observe(viewLifecycleOwner, Observer {
            if (it) requireView().findViewById<ImageView>(R.id.welcomeComplete).visibility =
                    View.VISIBLE
            else requireView().findViewById<ImageView>(R.id.welcomeComplete).visibility =
                    View.GONE
        })
    }

    /**
     * Cloning copies the container's current constraints, so only the pager's bottom anchor
     * changes when the set is applied.
     */
    private fun resetViewPager() {
        val constraintSet = ConstraintSet()
        val mLayout = requireView().findViewById<ConstraintLayout>(R.id.trainingPlanContainer)
        constraintSet.clone(mLayout)
        /* Anchor the bottom of the pager to the bottom guideline */
        constraintSet.connect(
                R.id.trainingPlanViewPager,
                ConstraintSet.BOTTOM,
                R.id.bottomGuideline,
                ConstraintSet.BOTTOM
        )
        constraintSet.applyTo(requireView().findViewById<ConstraintLayout>(R.id.trainingPlanContainer))
    }

    private fun realignViewPager() {
        val constraintSet = ConstraintSet()
        val mLayout = requireView().findViewById<ConstraintLayout>(R.id.trainingPlanContainer)
        constraintSet.clone(mLayout)
        /* Anchor the bottom of the pager to the end card guideline */
        constraintSet.connect(
                R.id.trainingPlanViewPager,
                ConstraintSet.BOTTOM,
                R.id.endCardGuideline,
                ConstraintSet.BOTTOM
        )
        constraintSet.applyTo(requireView().findViewById<ConstraintLayout>(R.id.trainingPlanContainer))
    }

    /**
     * Every emission replaces the adapter, which drops the loading placeholder, and records
     * another dashboard page view.
     */
    private fun observePlans() {
        viewModel.trainingPlans.observe(viewLifecycleOwner, Observer {
            hasPlans = true
            requireView().findViewById<TrainingPlanViewPager>(R.id.trainingPlanViewPager).adapter =
                    TrainingPlanAdapter(it, this)
            val properties = Properties().putValue("type", "training_plans")
            SenseApplication.events.trackPageView("main_dashboard", properties)
        })
    }

    //Click callbacks
    override fun onTrainingPlanClick(plan: TrainingPlan) {
        viewModel.trainingPlanClicked(plan)
    }

    /**
     * Replaces the container with the course screen and adds the transaction to the back stack, so
     * Back returns to this dashboard.
     */
    override fun onViewCourseClick(courseId: String) {
        activity!!.supportFragmentManager.beginTransaction()
                .replace(R.id.container, TrainingCourseFragment.newInstance(courseId), "")
                .addToBackStack("")
                .commit()
    }

    /**
     * The bundle is cleared before navigating so a repeated delivery of the same value, such as on
     * view recreation, does not start the session twice; the null that follows is ignored.
     */
    private fun observeBundleToPlay() {
        viewModel.bundleToPlay.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                viewModel.clearBundle()
                playListener.goToTrainingPathSession(it.first, it.second)
            }
        })
    }

    /**
     * The value is a drawable resource id; showing an image also swaps the blob artwork and
     * reflows the header through placeHeader.
     */
    private fun observeHeaderImage() {
        viewModel.headerImage.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<ImageView>(R.id.welcomeHeader).setImageResource(it)
            requireView().findViewById<ImageView>(R.id.welcomeHeader).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.headerBlob).setImageResource(R.drawable.header_completed_blob)
            placeHeader()
        })
    }

    private fun placeHeader() {
        // d_36 is reused for the card's side margins and for all but the bottom margin of the plan
        // title.
        val mMarginDefaultPx = resources.getDimensionPixelOffset(R.dimen.d_36)
        val params = requireView().findViewById<ConstraintLayout>(R.id.welcomeCard).layoutParams as ConstraintLayout.LayoutParams

        // A height of 0 inside a ConstraintLayout means the card's height comes from its
        // constraints rather than its content.
        params.height = 0
        params.setMargins(mMarginDefaultPx,0,mMarginDefaultPx,0)
        requireView().findViewById<ConstraintLayout>(
            R.id.welcomeCard
        ).layoutParams = params

        // Padding is applied on the sides and bottom only, leaving the top flush.
        val mPaddingDefaultPx = resources.getDimensionPixelOffset(R.dimen.d_18)
        requireView().findViewById<ConstraintLayout>(
            R.id.welcomeCard
        ).setPadding(mPaddingDefaultPx,0,mPaddingDefaultPx,mPaddingDefaultPx)

        val mTitleMarginPx = resources.getDimensionPixelOffset(R.dimen.d_12)
        val titleParams = requireView().findViewById<TextView>(R.id.trainingPlanHeader).layoutParams as ConstraintLayout.LayoutParams
        // The title sits d_12 above the element below it.
        titleParams.setMargins(mMarginDefaultPx, mMarginDefaultPx,mMarginDefaultPx, mTitleMarginPx)

        val constraintSet = ConstraintSet()
        val mLayout = requireView().findViewById<ConstraintLayout>(R.id.trainingPlanContainer)
        // Ties the plan title's bottom to headerImgBottom so the title lines up with the bottom of
        // the header image.
        constraintSet.clone(mLayout)
        /* Anchor the bottom of the widget to the bottom of the header image */
        constraintSet.connect(
            R.id.trainingPlanHeader,
            ConstraintSet.BOTTOM,
            R.id.headerImgBottom,
            ConstraintSet.BOTTOM
        )
        constraintSet.applyTo(requireView().findViewById<ConstraintLayout>(R.id.trainingPlanContainer))
    }

    /**
     * Indexes outside the current adapter are ignored: with three pages, index 3 is skipped, and
     * with no adapter the count is 0, so every index is skipped.
     */
    private fun observeIndex() {
        viewModel.activeIndex.observe(viewLifecycleOwner, Observer {
            val count = requireView().findViewById<TrainingPlanViewPager>(R.id.trainingPlanViewPager)?.adapter?.count ?: 0
            if(it < count){
                requireView().findViewById<TrainingPlanViewPager>(R.id.trainingPlanViewPager)?.setCurrentItem(it)
            }
        })
    }

    private fun setPlanTimeout(){
        // Handler() binds to the calling thread's looper, here the main thread since onResume
        // calls it; a timer posted before a pause still runs but does nothing unless the fragment
        // is resumed again.
        Handler().postDelayed({
            // With PLAN_TIMEOUT at 10000, plans must arrive within ten seconds of a resume or the
            // no-plan handler runs and the delay is logged.
            if(isResumed && !hasPlans){
                trainingPlanHandler.handleNoTrainingPlans()
                Logger.logException(Exception("timeout ($PLAN_TIMEOUT ms) exceeded waiting for training plans"))
            }
        }, PLAN_TIMEOUT)
    }

    /**
     * Left empty because observePlans records the dashboard page view itself.
     */
    override fun sendPageViewEvent() {}
    override fun logTag(): String = "TrainingPlanFragment"

    companion object {
        const val PAGE = "TrainingPlanFragment"
        fun newInstance() = TrainingPlanFragment()
        //10 seconds
        private const val PLAN_TIMEOUT = 10000L
    }
}
