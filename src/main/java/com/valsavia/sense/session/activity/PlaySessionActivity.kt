/*
 * Plays one session episode through a media browser connection to SessionPlayerService, and drives
 * a SessionView, a seek bar and time labels from the controller's callbacks. init reads the intent
 * extras written by startEpisode and, if the episode is usable, connects the browser. onConnected
 * installs the controller, wires the buttons and starts playback from the directory plus episode
 * URI. Metadata updates rebuild a linear ValueAnimator spanning the current segment, playback
 * state changes pause or resume it, and a user drag on the seek bar seeks the controller. At the
 * session end the view fades out, completion is judged from SessionInfo, and either the
 * post-session fragment replaces the session root or the activity finishes, with isActivityActive,
 * goToPostSession and isSessionCompleted coordinating that ending with onStart and onBackPressed.
 */
package com.valsavia.sense.session.activity

import android.animation.ValueAnimator
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import com.valsavia.sense.MainActivity
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.base.SenseActivity
import com.valsavia.sense.base.SenseFragment
import com.valsavia.sense.events.FirebaseEvent
import com.valsavia.sense.model.Collection
import com.valsavia.sense.session.audio.SESSION_ENDED
import com.valsavia.sense.session.audio.SessionPlayerService
import com.valsavia.sense.session.model.interaction.InteractionParser
import com.valsavia.sense.session.model.session.SessionInfo
import com.valsavia.sense.session.view.PostSessionFragment
import com.valsavia.sense.session.view.SessionView
import com.valsavia.sense.store.UserStore
import com.valsavia.sense.utils.JsonParseException
import com.valsavia.sense.utils.Logger
import com.segment.analytics.Properties
import kotlin.math.roundToInt

/**
 * Handles media playback and manipulates the SessionView
 */
class PlaySessionActivity : SenseActivity(), SenseFragment.ClosePlayerCallback {

    /**
     * True between onStart and onStop; showPostSessionFragment reads it to decide whether the
     * fragment transaction can run right away or must wait.
     */
    private var isActivityActive = true
    /**
     * Set once a session counts as completed; from then on onConnected skips playback, onStart
     * skips seek bar setup, and Back closes the player with success.
     */
    private var isSessionCompleted = false
    /**
     * Moves the seek bar and current-time label across one segment; setProgressAnim cancels the
     * old one before replacing it, so only one animator writes to those views.
     */
    private var animator: ValueAnimator? = null
    /**
     * Deferred request for the post-session screen, set when a session completes while the
     * activity is stopped and consumed by the next onStart.
     */
    private var goToPostSession = false
    /**
     * Starts true so that setProgressAnim builds the animator without starting it until
     * onPlaybackStateChanged reports playing.
     */
    private var isAudioPaused = true
    private var mediaBrowser: MediaBrowserCompat? = null
    private lateinit var sessionView: SessionView
    private lateinit var userStore: UserStore
    private lateinit var episode: String
    private lateinit var sessionBundleId: String
    private var title: String? = null
    private var collection: Collection? = null
    private var directory: String? = null
    /**
     * Seek bar progress at which the session view last received handleScroll; each new drag
     * position is compared against it.
     */
    private var scrollProgress = 0
    /**
     * Empty means no training plan; a non-empty id makes closePlayer clear the task back to
     * MainActivity and makes a completed session mark the plan complete.
     */
    private var trainingPlanId = ""

    private val connectionCallbacks = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            mediaBrowser?.apply {
                // Registering the controller with the activity is what lets getMediaController in
                // the seek listener, onBackPressed and onDestroy find it.
                val mediaController = MediaControllerCompat(this@PlaySessionActivity, sessionToken)
                MediaControllerCompat.setMediaController(this@PlaySessionActivity, mediaController)
                setClickListeners(mediaController)

                // Button listeners are already wired at this point, so a completed session that
                // reconnects keeps working controls but gets no new playback and no controller
                // callback.
                if (isSessionCompleted) {
                    return
                }

                val bundle = Bundle()
                bundle.putString("episode", episode)
                bundle.putString("dir", directory)
                bundle.putString("title", title)
                bundle.putString("sessionBundleId", sessionBundleId)

                // The callback is registered before playFromUri so the first metadata and state
                // changes of this episode reach controllerCallback.
                mediaController.registerCallback(controllerCallback)
                // The URI is the plain concatenation of directory and episode, with no separator
                // added between them.
                mediaController.transportControls.playFromUri(Uri.parse(directory + episode), bundle)
                // The pause icon is shown at once, before any playback state has confirmed that
                // audio is playing.
                sessionView.findViewById<ImageView>(R.id.playPause)
                        .setImageResource(R.drawable.svg_pause)
            } ?: Logger.logException(Exception("connectionCallbacks: mediaBrowser is null"))
        }

        override fun onConnectionSuspended() { /* Ignored */ }
        override fun onConnectionFailed() { /* Ignored */ }
    }

    private var controllerCallback = object : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            super.onMetadataChanged(metadata)

            val duration = metadata?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
            // With null metadata, segmentId falls back to 0 and duration stays null, so the
            // animation is left untouched.
            val segmentId = metadata?.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER) ?: 0L

            // a track number of -5000 marks the end of the session
            if (segmentId == SESSION_ENDED) {
                showPostSessionFragment()
            } else {
                // The track number is the segment's start in milliseconds and the duration its
                // end: track number 60000 with duration 90000 animates the bar from 60000 to 90000
                // over 30000 ms.
                duration?.let { setProgressAnim(segmentId.toInt(), it) }
            }
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            // States other than playing and paused, such as buffering or stopped, leave the view
            // and the animator unchanged.
            when {
                state?.state == PlaybackStateCompat.STATE_PLAYING -> {
                    isAudioPaused = false
                    sessionView.handlePlay()

                    // resume continues an animator paused mid-segment; start runs one that
                    // setProgressAnim built but left unstarted while audio was paused.
                    animator?.apply {
                        if (isPaused) {
                            resume()
                        } else start()
                    }
                }
                state?.state == PlaybackStateCompat.STATE_PAUSED -> {
                    isAudioPaused = true
                    sessionView.handlePause()
                    sessionView.findViewById<ImageView>(R.id.playPause)
                            .setImageResource(R.drawable.svg_play)

                    animator?.apply {
                        pause()
                    }
                }
            }
        }
    }

    override fun logTag(): String = TAG

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_play_session)

        // The screen stays on for as long as this window is showing, so a long session is not cut
        // off by the display timeout.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        init()
    }

    private fun init() {
        // The episode extra is required: a missing extras bundle or episode throws here.
        // Directory, title and collection may be null, and the bundle id and training id fall back
        // to empty, also when the extra was stored as null.
        episode = intent.extras!!.getString(EPISODE_KEY)!!
        directory = intent.extras!!.getString(DIRECTORY_KEY)
        title = intent.extras!!.getString(TITLE_KEY)
        sessionBundleId = intent.extras!!.getString(SESSION_BUNDLE_ID_KEY, "")
        collection = intent.extras!!.getParcelable<Collection>(COLLECTION_KEY)
        trainingPlanId = intent.extras!!.getString(TRAINING_ID_KEY, "")

        // An empty episode finishes the activity before mediaBrowser and sessionView are set, so
        // onStart, which reads sessionView, does not run.
        if (episode == EMPTY_EPISODE) {
            Logger.logException(Exception("Session Player cannot play empty episode"))
            finish()
            return
        } else if (InteractionParser.getInteractionMap(this, episode, directory) == null) {
            Logger.logException(JsonParseException("Error parsing JSON for episode $episode"))
            closePlayer(false)
            return
        }

        // onConnected reads sessionView, which is assigned below but before connect is called, so
        // the callback always finds it set.
        mediaBrowser = MediaBrowserCompat(this,
                ComponentName(this, SessionPlayerService::class.java),
                connectionCallbacks, null)
        sessionView = SessionView(episode, directory, this)
        findViewById<FrameLayout>(R.id.sessionRoot).addView(sessionView)
        userStore = SenseApplication.userStore

        sendEvent("load_episode")
        sendEvent("sequencer_start")
        Logger.logSessionStartedEvent(title)
        // A freshly built browser is not connected, so connect runs once per creation of the
        // activity.
        if (mediaBrowser?.isConnected == false) {
            mediaBrowser?.connect()
        }
    }

    /**
     * A training plan takes precedence over a collection when deciding where to go next; with
     * neither, only the result is set and the activity finishes, returning to its caller. Success
     * gives RESULT_OK, and any failure gives RESULT_PARSE_ERROR.
     */
    override fun closePlayer(success: Boolean) {
        if (!trainingPlanId.isEmpty()) {
            MainActivity.startClearTask(this)
        } else if (collection != null) {
            MainActivity.startCollection(this, collection!!)
        }
        setResult(if (success) Activity.RESULT_OK else RESULT_PARSE_ERROR)
        finish()
    }

    override fun onStart() {
        super.onStart()
        isActivityActive = true

        // The post-session transaction deferred while the activity was stopped runs here, now that
        // the activity is started again.
        if (goToPostSession) {
            goToPostSession = false
            goToPostSession()
        } else if (!isSessionCompleted) { // the post-session screen has replaced the seek bar
            // When showScrubber is false the bar is hidden, and setProgressAnim also returns
            // early, so no progress animation runs at all.
            if (sessionView.showScrubber()) {
                findViewById<AppCompatSeekBar>(R.id.sessionSeekBar)
                        .apply {
                            // The listener is set again on every onStart; each call replaces the
                            // previous one on the same seek bar.
                            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                                    if (fromUser) {
                                        // A drag rebuilds the animator from the dragged position
                                        // to the bar's current max, so the rest of the segment is
                                        // animated from where the thumb was left.
                                        setProgressAnim(progress, this@PlaySessionActivity.findViewById<AppCompatSeekBar>(R.id.sessionSeekBar).max.toLong())

                                        // The session view is told about a scroll only when the
                                        // thumb moved more than 16 units away from where it was
                                        // last told, so small drags are ignored.
                                        if (Math.abs(progress - scrollProgress) > FRAME_RATE) {
                                            sessionView.handleScroll()
                                            scrollProgress = progress
                                        }
                                        this@PlaySessionActivity.findViewById<TextView>(R.id.currentTime).text = getTimeFromLong(progress.toLong())
                                        // The controller is sought to the bar's progress, in the
                                        // same millisecond units the bar's max took from the
                                        // metadata duration.
                                        MediaControllerCompat.getMediaController(this@PlaySessionActivity)
                                                .transportControls
                                                .seekTo(seekBar.progress.toLong())
                                    }
                                }

                                override fun onStartTrackingTouch(seekBar: SeekBar) { /* Ignored */ }
                                override fun onStopTrackingTouch(seekBar: SeekBar) { /* Ignored */ }
                            })
                        }
            } else {
                findViewById<AppCompatSeekBar>(R.id.sessionSeekBar)?.visibility = View.INVISIBLE
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The animator is cancelled so its updates stop writing to views, and the callback is
        // removed before the browser disconnects.
        animator?.cancel()
        MediaControllerCompat.getMediaController(this)?.unregisterCallback(controllerCallback)
        mediaBrowser?.disconnect()
    }

    override fun onStop() {
        super.onStop()
        isActivityActive = false
    }

    override fun onBackPressed() {
        // After the session ended, Back leaves the post-session screen as its finish button does.
        if (isSessionCompleted) {
            closePlayer(true)
            return
        }
        sessionView.onBack()
        // Stopping transport after the view handles back; the activity itself is not finished
        // here. Before the media browser has connected nothing plays yet, so the connection is
        // dropped and the activity finishes.
        MediaControllerCompat.getMediaController(this)?.transportControls?.stop() ?: run {
            mediaBrowser?.disconnect()
            finish()
        }
    }

    /**
     * Each listener captures the controller handed over by onConnected. Play and pause act only in
     * the playing or paused state, so taps in any other state do nothing and send no event.
     */
    private fun setClickListeners(mediaController: MediaControllerCompat) {
        sessionView.findViewById<ImageView>(R.id.playPause).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (mediaController.playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
                    mediaController.transportControls.pause()
                    sendEvent("simple_scrubber_interaction_pause")
                } else if (mediaController.playbackState.state == PlaybackStateCompat.STATE_PAUSED) {
                    mediaController.transportControls.play()
                    sendEvent("simple_scrubber_interaction_play")
                }
            }
        })

        sessionView.findViewById<ImageView>(R.id.forward10sec).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mediaController.transportControls.fastForward()
                sendEvent("simple_scrubber_interaction_skip10")
            }
        })

        sessionView.findViewById<ImageView>(R.id.back10sec).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mediaController.transportControls.rewind()
                sendEvent("simple_scrubber_interaction_rewind10")
            }
        })
    }

    private fun sendEvent(name: String) {
        // indexOf ignores case. Without ".json" in the episode it returns -1 and substring throws.
        // For example, "calm_morning_10.json" gives episode "calm_morning_10" and minutes "10".
        val endIndex = episode.indexOf(".json", 0, true)
        val trimmedName = episode.substring(0, endIndex) // the name of the episode
        val trimmedDuration = trimmedName.split("_").last() // the minutes the episode was timed for

        val properties = Properties()
                .putValue("bundle", sessionBundleId)
                .putValue("episode", trimmedName)
                .putValue("episode_minutes", trimmedDuration)

        SenseApplication.events.track(name, properties)
    }

    /**
     * Values are milliseconds, and the animator's duration equals the span, so the bar advances in
     * real time: from 15000 to 75000 it runs 60000 ms.
     */
    private fun setProgressAnim(from: Int, to: Long) {
        if (!sessionView.showScrubber()) return

        animator?.cancel()
        animator = ValueAnimator.ofInt(from, to.toInt())
        animator?.apply {
            duration = (to - from)
            interpolator = LinearInterpolator()
        }

        // Max, progress and both labels are set at once, so the segment's bounds show even while
        // the animator waits for playback.
        findViewById<AppCompatSeekBar>(R.id.sessionSeekBar).apply {
            max = to.toInt()
            progress = from
        }
        findViewById<TextView>(R.id.currentTime).text = getTimeFromLong(from.toLong())
        findViewById<TextView>(R.id.totalTime).text = getTimeFromLong(to)
        animator?.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                val animationProgress = valueAnimator.animatedValue as Int
                findViewById<AppCompatSeekBar>(R.id.sessionSeekBar).progress = animationProgress
                findViewById<TextView>(R.id.currentTime).text = getTimeFromLong(animationProgress.toLong())
            }
        })

        // While audio is paused the animator stays unstarted; the next playing state starts it
        // through onPlaybackStateChanged.
        if (!isAudioPaused) animator?.start()
    }

    private fun getTimeFromLong(timeMs: Long): String {
        // Values are milliseconds: 125000 gives "2:05".
        return "${timeMs / 1000 / 60}:${String.format("%02d", (timeMs / 1000) % 60)}"
    }

    private fun showPostSessionFragment() {
        // The view waits TRANSITION_DELAY, fades out over TRANSITION_DUR, and only then runs the
        // end action, so the ending is 800 ms after the end-of-session metadata.
        sessionView.animate()
                .alpha(0.0f)
                .setStartDelay(TRANSITION_DELAY)
                .setDuration(TRANSITION_DUR)
                .withEndAction {
                    // Elapsed time is read before the views are removed and is sent as
                    // played_duration in either the finished or the cancel event.
                    val elapsedTimeSeconds = SessionInfo.elapsedTime.toString()
                    animator?.cancel() // its updates write to the seek bar removed here
                    findViewById<FrameLayout>(R.id.sessionRoot).removeAllViews()

                    // If the user probably listened to the entire episode, they should get credit
                    val timeLeft = ((SessionInfo.totalDuration - SessionInfo.absoluteProgress) / 1000).toInt()
                    val sessionCompleted = timeLeft <= 30 // within 30 seconds of the end counts as completed

                    // When the activity is stopped, a fragment transaction is not attempted; the
                    // flag defers the post-session screen of a completed session until onStart runs
                    // again.
                    if (isActivityActive || !sessionCompleted) {
                        if (sessionCompleted) {
                            isSessionCompleted = true // keeps onConnected from starting playback again
                            goToPostSession()
                        } else {
                            // No result is set on this path, so a caller waiting for a result
                            // receives the default RESULT_CANCELED.
                            finish()
                        }
                    } else {
                        isSessionCompleted = true
                        goToPostSession = true
                    }

                    if (sessionCompleted) {
                        FirebaseEvent.Builder("sequencer_finished")
                                .property("played_duration", elapsedTimeSeconds)
                                .build()
                                .send()

                        // userStore was assigned in init, which always ran before any metadata
                        // could arrive.
                        if (!trainingPlanId.isEmpty()) {
                            userStore.markTrainingPlanComplete(trainingPlanId, sessionBundleId)
                        }
                    } else {
                        FirebaseEvent.Builder("sequencer_cancel")
                                .property("played_duration", elapsedTimeSeconds)
                                .build()
                                .send()
                    }
                    Logger.logElapsedEvent(elapsedTimeSeconds)
                }
    }

    private fun goToPostSession() {
        // The total is rounded to the nearest minute: 150000 ms is 2.5 and becomes 3, while 89000
        // ms is about 1.48 and becomes 1.
        val duration = SessionInfo.totalDuration

        val durationInMinutes = (duration / 1000 / 60.0).roundToInt()
        val fragment = PostSessionFragment.newInstance(durationInMinutes)
        // The fragment fills sessionRoot, which the end action has already emptied of the session
        // view.
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.sessionRoot, fragment, fragment.tag)
                .commit()
    }

    companion object {
        private const val TAG = "PlaySession"
        private const val EMPTY_EPISODE = "empty_episode"
        private const val DIRECTORY_KEY = "directory_key"
        private const val TITLE_KEY = "title_key"
        private const val SESSION_BUNDLE_ID_KEY = "session_bundle_id_key"
        private const val COLLECTION_KEY = "collectionId"
        private const val TRAINING_ID_KEY = "trainingId"
        const val EPISODE_KEY = "episode_key"
        /**
         * Result code from closePlayer(false); callers that passed a request code to startEpisode
         * compare against it.
         */
        const val RESULT_PARSE_ERROR = 418
        private const val TRANSITION_DUR: Long = 500
        private const val TRANSITION_DELAY: Long = 300
        /**
         * Minimum seek bar movement, in the bar's millisecond units, before the drag listener
         * calls handleScroll again.
         */
        private const val FRAME_RATE: Int = 16

        private const val PAGE = "episode"

        /**
         * With a request code the caller gets the result set by closePlayer; without one that
         * result is dropped. A null trainingPlanId is read back in init as an empty string.
         */
        fun startEpisode(context: Activity,
                         episode: String,
                         sessionDirectory: String?,
                         title: String,
                         sessionBundleId: String,
                         requestCode: Int?,
                         collection: Collection?,
                         trainingPlanId: String? = null) {

            val intent = Intent(context, PlaySessionActivity::class.java)
            intent.putExtra(EPISODE_KEY, episode)
            intent.putExtra(DIRECTORY_KEY, sessionDirectory)
            intent.putExtra(TITLE_KEY, title)
            intent.putExtra(SESSION_BUNDLE_ID_KEY, sessionBundleId)
            intent.putExtra(COLLECTION_KEY, collection)
            intent.putExtra(TRAINING_ID_KEY, trainingPlanId)

            if (requestCode != null) context.startActivityForResult(intent, requestCode)
            else context.startActivity(intent)
        }
    }
}
