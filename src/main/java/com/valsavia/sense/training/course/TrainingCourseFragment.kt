/*
 * Shows one training course: a header image and color, a title, a description, an optional warning
 * and a numbered list of sessions, all fed by LiveData from a TrainingCourseViewModel built from
 * the course string that newInstance stores in the arguments. onAttach needs the host to implement
 * both callback interfaces, onCreate builds the view model, and onViewCreated subscribes every
 * observer against the view lifecycle. Tapping a completed or active session passes its bundle id
 * to the view model, and a later non-null pair on bundleToPlay makes the host open that session.
 */
package com.valsavia.sense.training.course

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.base.SenseFragment
import com.segment.analytics.Properties
import kotlinx.android.synthetic.main.training_course.view.*
import kotlinx.android.synthetic.main.training_course_fragment.view.*

class TrainingCourseFragment : SenseFragment() {

    private lateinit var viewModel: TrainingCourseViewModel
    private lateinit var navigationCallback: NavigationCallback
    private lateinit var playSessionCallback: PlaySessionCallback

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Both casts throw ClassCastException if the host context does not implement
        // NavigationCallback and PlaySessionCallback.
        navigationCallback = context as NavigationCallback
        playSessionCallback = context as PlaySessionCallback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // Both assertions throw if the fragment was created without newInstance, since only that
        // sets the course argument.
        val courseString = arguments!!.getString(COURSE_KEY)!!

        // The factory hands the course string to the view model, and ViewModelProviders keeps the
        // same instance for this fragment across configuration changes.
        viewModel = ViewModelProviders.of(this, TrainingCourseViewModelFactory(courseString)).get(TrainingCourseViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.training_course_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        observeSessions()
        observeStrings()
        observeHeader()
        observeCompletePrevious()
        observeBundle()
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the navigation is hidden again each time this screen comes back
        // to the front.
        navigationCallback.hideNav()
    }

    private fun observeSessions() {
        // Each emission rebuilds the whole list from scratch, and observing on viewLifecycleOwner
        // stops updates once the view is destroyed.
        viewModel.courseItems.observe(viewLifecycleOwner, Observer { courseItems ->
            requireView().sessionContainer.removeAllViews()
            courseItems.forEachIndexed { listIndex, courseItem ->
                addItem(listIndex + 1, courseItem)
                // Borders go only between items, so three sessions get two borders and a single
                // session gets none.
                if (listIndex != courseItems.size - 1) addBottomBorder()
            }
        })
    }

    private fun addItem(listIndex: Int, item: TrainingCourseItem) {
        val session = LayoutInflater.from(context).inflate(R.layout.training_course, requireView().sessionContainer, false)

        // The caller passes the index already shifted, so the first session shows 1.
        session.trainingCourseIndex.text = listIndex.toString()
        session.trainingCourseTitle.text = item.title

        // The completed branch below runs after this one, so a completed item is re-enabled and
        // clickable even when it is inactive.
        if (!item.active) {
            session.trainingCourseIndex.isEnabled = false
            session.trainingCourseTitle.isEnabled = false
            session.isClickable = false
        }

        // An item that is neither completed nor active keeps its disabled look, gets no click
        // listener and leaves the image as the layout defines it.
        if (item.completed) {
            session.trainingCourseIndex.isEnabled = true
            session.trainingCourseTitle.isEnabled = true
            session.trainingCourseImg.setImageResource(R.drawable.svg_checkmark_yellow)
            session.trainingCourseImg.visibility = View.VISIBLE
            session.setOnClickListener { viewModel.handleBundleIdSelected(item.bundleId) }
        } else if (item.active) {
            session.trainingCourseIndex.isEnabled = true
            session.trainingCourseTitle.isEnabled = true
            session.trainingCourseImg.setImageResource(R.drawable.svg_play)
            session.trainingCourseImg.visibility = View.VISIBLE
            session.setOnClickListener { viewModel.handleBundleIdSelected(item.bundleId) }
        }

        requireView().sessionContainer.addView(session)
    }

    private fun addBottomBorder() {
        val ctxt = requireContext()

        val line = View(ctxt)
        // The divider is one pixel high and fills the width, minus the d_24 margin on each side.
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
        val sidePadding = ctxt.resources.getDimensionPixelOffset(R.dimen.d_24)
        params.setMargins(sidePadding, 0, sidePadding, 0)
        line.layoutParams = params
        line.setBackgroundColor(ContextCompat.getColor(ctxt, R.color.gray_D6D6D6))

        requireView().sessionContainer.addView(line)
    }

    private fun observeStrings() {
        viewModel.courseTitle.observe(viewLifecycleOwner, Observer { courseTitle ->
            requireView().courseToolbar.title = courseTitle
        })
        viewModel.courseDesc.observe(viewLifecycleOwner, Observer { courseDesc ->
            requireView().courseDescription.text = courseDesc
        })
    }

    private fun observeHeader() {
        viewModel.courseData.observe(viewLifecycleOwner, Observer { courseData ->
            requireView().headerImage.setImageResource(courseData.bgImage)
            requireView().headerImage.setBackgroundColor(ContextCompat.getColor(requireContext(), courseData.color))
        })
    }

    private fun observeCompletePrevious() {
        viewModel.warningText.observe(viewLifecycleOwner, Observer { warningText ->
            if (warningText.isEmpty()) {
                requireView().trainingCourseWarning.visibility = View.GONE
            } else {
                requireView().trainingCourseWarning.visibility = View.VISIBLE
                requireView().warningText.text = warningText
            }
        })
    }

    private fun observeBundle() {
        viewModel.bundleToPlay.observe(viewLifecycleOwner, Observer { pair ->
            if (pair != null) {
                viewModel.clearBundle()
                playSessionCallback.goToTrainingPathSession(pair.first, pair.second)
            }
        })
    }

    override fun sendPageViewEvent() = SenseApplication.events.trackPageView(TAG, Properties().putValue("type", "training_plan"))

    override fun logTag() = TAG

    companion object {

        private const val COURSE_KEY = "course"

        private const val TAG = "course_details"

        /**
         * Only this factory puts the course string under COURSE_KEY, which onCreate reads back.
         */
        fun newInstance(course: String): TrainingCourseFragment {
            val fragment = TrainingCourseFragment()
            val arguments = Bundle()
            arguments.putString(COURSE_KEY, course)
            fragment.arguments = arguments
            return fragment
        }
    }
}
