/*
 * Shows one session bundle full screen, with its title, description, a duration picker and a start
 * button whose label and click handler follow the bundle's stored status. onCreate reads the
 * arguments written by newInstance, creates the status view model and runs the download priority
 * task for the bundle. onCreateView and onResume both call observe. observe either treats a
 * bundled session as ready at once or subscribes to the database status, and each status value
 * goes through updateStartButton, which also sends a ready or not-ready analytics event. The
 * chosen duration, given a default in updateSessionDurationSelector and changed by the selector
 * callback, picks the prompt handed to the host's play callback. While resumed, the fragment also
 * stores the size of the user's session history as the completed-session count.
 */
package com.valsavia.sense.library

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer

import com.valsavia.sense.MainActivity
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.base.SenseFragment
import com.valsavia.sense.base.SenseFullScreenFragment
import com.valsavia.sense.database.SessionBundleStatus
import com.valsavia.sense.download.IncreaseDownloadPriorityTask
import com.valsavia.sense.model.Collection
import com.valsavia.sense.model.SessionBundle
import com.valsavia.sense.utils.Logger
import com.valsavia.sense.utils.MLog
import com.valsavia.sense.utils.SessionUnavailableException
import com.valsavia.sense.view.SessionDurationSelectorNew
import com.segment.analytics.Properties

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class SessionBundleFragment : SenseFullScreenFragment(), SessionDurationSelectorNew.SessionDurationClickCallback {
    private lateinit var sessionBundle: SessionBundle
    private lateinit var root: View
    private var selectedDuration = 0
    private var disposable: Disposable? = null
    private lateinit var dbViewModel: SessionBundleDbViewModel
    private var collection: Collection? = null
    private var trainingPlanId: String? = null
    private lateinit var playSessionCallback: SenseFragment.PlaySessionCallback
    private var color = 0
    private var loadedFromPlaylist = false
    /**
     * A null status reaches updateStartButton, matches none of its branches and leaves the button
     * as it was.
     */
    private val statusObserver = Observer<String?> { value -> updateStartButton(value) }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host does not implement PlaySessionCallback;
        // handlePlayButtonClick depends on this callback.
        playSessionCallback = context as SenseFragment.PlaySessionCallback
    }

    /*
   * For pageViewLogs
   */
    override fun logTag(): String {
        return PAGE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The bundle is required, so a missing arguments Bundle or session entry throws here;
        // collection and trainingPlanId stay null when newInstance was not given them.
        sessionBundle = arguments!!.getParcelable<SessionBundle>(SESSION_KEY)!!
        collection = arguments!!.getParcelable(COLLECTION_KEY)
        color = arguments!!.getInt(COLOR_KEY, 0)
        // Decides which request code handlePlayButtonClick passes to the host.
        loadedFromPlaylist = arguments!!.getBoolean(FROM_PLAYLIST_KEY)
        trainingPlanId = arguments!!.getString(TRAINING_PLAN_ID, null)
        MLog.d(PAGE, "sessionBundle: $sessionBundle")

        val sessionBundleDao = SenseApplication.appDatabase.sessionBundleDao()
        dbViewModel = SessionBundleDbViewModel(sessionBundleDao, sessionBundle.id)
        IncreaseDownloadPriorityTask(sessionBundle.id).execute()
    }

    private fun observe() {
        // A bundled session skips the database and goes straight to the start-enabled branch of
        // updateStartButton.
        if (sessionBundle.isBundled) {
            updateStartButton(SessionBundleStatus.BUNDLED.status)
        } else if (dbViewModel.status != null) {
            // Called from both onCreateView and onResume; the one observer is tied to the view's
            // lifecycle, so a later call while the view lives adds nothing.
            dbViewModel.status.observe(viewLifecycleOwner, statusObserver)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.session_bundle, container, false)
        root.findViewById<TextView>(R.id.sessionBundleHeader).text = sessionBundle.title
        root.findViewById<TextView>(R.id.sessionBundleDescription).text = sessionBundle.description
        root.findViewById<AppCompatImageView>(R.id.close).setOnClickListener {
            activity?.onBackPressed()
        }
        // Smaller header text and no duration selector on narrow screens
        if (resources.displayMetrics.widthPixels < 600) {
            root.findViewById<TextView>(R.id.sessionBundleHeader).setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.d_18).toFloat())
            root.findViewById<Group>(R.id.sessionBundleDurationSelectorGroup).visibility = View.GONE
        }
        // Must run after root is assigned, because updateStartButton writes into root, and it does
        // so at once for bundled sessions.
        observe()
        return root
    }

    override fun onResume() {
        super.onResume()
        // Reads views through view!!, so it needs the view created in onCreateView. Because it
        // runs on every resume, it resets selectedDuration to the default each time.
        updateSessionDurationSelector()
        observe()
        // A new subscription is made on each resume and released in onPause, so at most one is
        // held at a time.
        disposable = SenseApplication.getUserStore().historyObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ sessionHistoryList ->
                    SenseApplication.getSharedPrefs().setNumCompletedSessions(sessionHistoryList.size)
                    Log.d(PAGE, "numCompletedSessions: ${sessionHistoryList.size}")
                }, { error -> MLog.e(PAGE, "historyObservable error: $error") })
    }

    override fun onPause() {
        super.onPause()
        disposable?.dispose()
        disposable = null
    }

    private fun updateStartButton(status: String?) {
        // DOWNLOADED still shows the downloading label; only UNZIPPED or BUNDLED give a working
        // start button. Each call sends an analytics event, so repeated status emissions send
        // repeated events.
        if (status == SessionBundleStatus.NOT_DOWNLOADED.status ||
                status == SessionBundleStatus.START_DOWNLOADING.status ||
                status == SessionBundleStatus.DOWNLOADED.status) {
            root.findViewById<TextView>(R.id.sessionBundleStartButton).text = resources.getString(R.string.downloading)
            root.findViewById<TextView>(R.id.sessionBundleStartButton).setOnClickListener(null)
            sendSessionReadyEvent(false)
        } else if (status == SessionBundleStatus.ERROR_DOWNLOADING.status ||
                status == SessionBundleStatus.ERROR_UNZIPPING.status) {
            // Both error statuses disable the button, and the bundle id and status are reported as
            // a logged exception.
            root.findViewById<TextView>(R.id.sessionBundleStartButton).text = resources.getString(R.string.error_downloading)
            root.findViewById<TextView>(R.id.sessionBundleStartButton).setOnClickListener(null)
            root.findViewById<TextView>(R.id.sessionBundleStartButton).isEnabled = false
            Logger.logException(SessionUnavailableException(sessionBundle.id + ": " + status))
        } else if (status == SessionBundleStatus.UNZIPPED.status || status == SessionBundleStatus.BUNDLED.status) {
            root.findViewById<TextView>(R.id.sessionBundleStartButton).text = resources.getString(R.string.start)
            root.findViewById<TextView>(R.id.sessionBundleStartButton).setOnClickListener { handlePlayButtonClick() }
            sendSessionReadyEvent(true)
        }
    }

    /**
     * Called by the duration selector; the stored value is the session-map key used to find the
     * prompt.
     */
    override fun sessionDurationClicked(duration: Int) {
        selectedDuration = duration
    }

    private fun updateSessionDurationSelector() {
        // If there are no sessions, hide the selector.
        if (sessionBundle.sessions.isEmpty()) {
            MLog.e(PAGE, "No sessionMap for sessionbundle ${sessionBundle.id}")
            view!!.findViewById<Group>(R.id.sessionBundleDurationSelectorGroup).visibility = View.GONE
            return
        }
        // The keys are copied into a new list and sorted ascending.
        val sortedSessionDurations: ArrayList<Int> = ArrayList(sessionBundle.sessions.keys)
        sortedSessionDurations.sort()
        // With keys {20, 5, 10}, the sorted list is [5, 10, 20] and the default is 10, the second
        // shortest; with a single key, that key is used.
        selectedDuration = if (sortedSessionDurations.size > 1) sortedSessionDurations[1] else sortedSessionDurations[0]

        // If there is only 1 session, change "Select Duration" to "Session Duration"
        if (sessionBundle.sessions.size == 1) {
            view!!.findViewById<TextView>(R.id.sessionBundleSelectDuration).text = resources.getString(R.string.session_duration)
        }

        // Passes this fragment as the click callback, so picks arrive in sessionDurationClicked.
        view!!.findViewById<SessionDurationSelectorNew>(R.id.sessionBundleDurationSelector).init(sortedSessionDurations, this)
        view!!.findViewById<SessionDurationSelectorNew>(R.id.sessionBundleDurationSelector).refreshDrawableState()
    }

    private fun handlePlayButtonClick() {
        // A duration of 0 means nothing has been chosen or defaulted, and the click does nothing
        // beyond a warning.
        if (selectedDuration == 0 || sessionBundle.sessions.isEmpty()) {
            MLog.w(PAGE, "No sessionMap or selected/default duration for sessionbundle ${sessionBundle.id}")
            return
        }
        // A duration with no entry in the map yields an empty prompt instead of null.
        val prompt = sessionBundle.sessions.get(selectedDuration) ?: ""

        val requestCode =
            if (loadedFromPlaylist) MainActivity.PLAYLIST_REQUEST_CODE else MainActivity.HOME_REQUEST_CODE
        // A missing training plan id is passed on as an empty string.
        playSessionCallback.playSession(sessionBundle, prompt, requestCode, collection, trainingPlanId ?: "")
    }

    private fun sendSessionReadyEvent(isReady: Boolean) {
        // The event name reflects readiness, and the bundle id is attached as the bundle property.
        val event = if (isReady) "session_ready_to_play" else "session_not_ready_to_play"
        SenseApplication.events.track(event, Properties().putValue("bundle", sessionBundle.id))
    }

    override fun sendPageViewEvent() {
        // Page views are tagged with the same bundle id as the readiness events.
        SenseApplication.events.trackPageView(PAGE, Properties().putValue("bundle", sessionBundle.id))
    }

    companion object {
        const val PAGE = "single_session"
        private const val SESSION_KEY = "session"
        private const val COLOR_KEY = "color"
        private const val COLLECTION_KEY = "collectionId"
        private const val TRAINING_PLAN_ID = "trainingPlan"
        private const val FROM_PLAYLIST_KEY = "fromPlaylist"

        fun newInstance(
                sessionBundle: SessionBundle,
                collection: Collection? = null,
                color: Int = 0,
                fromPlaylist: Boolean = false,
                trainingPlanId: String? = null): SessionBundleFragment {
            // Collection and training plan id are stored only when non-null, so onCreate reads
            // them back as null; color and fromPlaylist are always written.
            val args = Bundle().apply {
                putParcelable(SESSION_KEY, sessionBundle)
                putInt(COLOR_KEY, color)
                collection?.let { putParcelable(COLLECTION_KEY, it) }
                trainingPlanId?.let { putString(TRAINING_PLAN_ID, it) }
                putBoolean(FROM_PLAYLIST_KEY, fromPlaylist)
            }

            return SessionBundleFragment().apply { arguments = args }
        }
    }
}
