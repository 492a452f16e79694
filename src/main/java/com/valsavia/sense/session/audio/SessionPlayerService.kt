/*
 * Plays one audio session at a time behind a media session, keeps a foreground notification up
 * while it plays, and saves session data and an analytics event when playback stops or reaches its
 * end. onCreate builds the session and its callback. onPlayFromUri creates the player from the
 * request extras, attaches a state listener and moves the service to the foreground. Transport
 * callbacks pass through to the player and notification helper. Playback position is published to
 * clients in the metadata's track-number key, and SESSION_ENDED is written there on stop, after
 * which the player is released and nulled.
 */
package com.valsavia.sense.session.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DURATION
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat

import com.google.android.exoplayer2.Player
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.session.audio.helpers.AudioHelper
import com.valsavia.sense.session.audio.helpers.NotificationHelper
import com.valsavia.sense.session.audio.helpers.SenseAudioPlayer
import com.valsavia.sense.session.model.interaction.InteractionParser
import com.valsavia.sense.session.model.session.SessionInfo
import com.segment.analytics.Properties

import java.util.Date

import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Negative marker that handleStop writes into the track-number metadata key so clients can tell a
 * stopped session from a progress value.
 */
const val SESSION_ENDED: Long = -5000
private const val MY_MEDIA_ROOT_ID = "sense_media_root_id"
private const val LOG_TAG = "session_player_service"

class SessionPlayerService() : MediaBrowserServiceCompat() {

    private val TAG = "SessionPlayerService"

    private lateinit var mediaSession: MediaSessionCompat
    /**
     * Each update copies the previous metadata into a new builder, so keys set earlier, such as
     * the duration, carry over. It is set to an empty instance in initMediaSession before any
     * callback can run.
     */
    private lateinit var metadata: MediaMetadataCompat

    /**
     * True once startForegroundService has been called for the current session. handleStop resets
     * it so the next play request starts the service again.
     */
    private var isStarted = false
    /**
     * Null between sessions. Whether it is null decides if onPlayFromUri builds a new player or
     * reuses the running one.
     */
    private var player: SenseAudioPlayer? = null
    private var notifHelper: NotificationHelper? = null

    override fun onCreate() {
        super.onCreate()
        initMediaSession()
    }

    override fun onDestroy() {
        // The session is released before super.onDestroy so it does not outlive the service.
        mediaSession.release()
        super.onDestroy()
    }

    private fun initMediaSession() {
        mediaSession = MediaSessionCompat(this, LOG_TAG)
        mediaSession.setCallback(object : MediaSessionCompat.Callback() {

            // Only onPlayFromUri assigns these. handleStop, saveSessionData and sendEvent read
            // them, so a stop requires an earlier play request.
            lateinit var episode: String
            lateinit var sessionBundleId: String

            override fun onPlayFromUri(uri: Uri?, extras: Bundle?) {
                super.onPlayFromUri(uri, extras)
                // Extras must be non-null. Missing keys fall back to the given defaults.
                episode = extras!!.getString("episode", "")
                sessionBundleId = extras.getString("sessionBundleId", "")
                val title = extras.getString("title")
                val mp3Dir = extras.getString("dir")
                // A request for the session already playing (a reconnect) keeps its player and
                // its listener.
                val isNewPlayer = player == null

                if (isNewPlayer) {
                    // The interaction map is built from the episode and directory before the
                    // player exists, because the player takes it at construction.
                    val interactionMap = InteractionParser.getInteractionMap(this@SessionPlayerService, episode, mp3Dir).markerMap
                    player = SenseAudioPlayer(this@SessionPlayerService, interactionMap, AudioHelper(), mp3Dir)
                    player?.prepare()
                    player?.play()
                } else {
                    // The running player is reused, and its current position is republished so a
                    // reconnecting client sees where playback stands.
                    metadata = MediaMetadataCompat.Builder(metadata)
                        .putLong(METADATA_KEY_TRACK_NUMBER, player?.absoluteProgress?.toLong() ?: 0)
                        .build()
                    mediaSession.setMetadata(metadata)
                }

                val audioPlayer = player!!
                // The listener captures this flag, so only the player's first STATE_READY writes
                // the duration. Later READY states after buffering or seeking leave the metadata
                // alone.
                var isPreparing = true
                // The listener is added only to a new player. A reused player keeps the listener
                // it got on creation.
                if (isNewPlayer) audioPlayer.audioPlayer.addListener(object : Player.EventListener {
                    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                        if (isPreparing && playbackState == Player.STATE_READY) {
                            isPreparing = false
                            metadata = MediaMetadataCompat.Builder(metadata)
                                .putLong(METADATA_KEY_DURATION, audioPlayer.totalDuration)
                                .putLong(METADATA_KEY_TRACK_NUMBER, audioPlayer.absoluteProgress.toLong())
                                .build()
                            mediaSession.setMetadata(metadata)
                        } else if (playbackState == Player.STATE_ENDED) {
                            player?.setElapsedTime()
                            handleStop()
                        }
                    }
                })

                val channelId =
                    when (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        true -> createNotificationChannel("my_service", "My Background Service")
                        else -> "my_service"
                    }
                notifHelper = NotificationHelper(this@SessionPlayerService, episode, title ?: "")
                val notification = notifHelper!!.getNotification(channelId, mediaSession, true)

                // startForegroundService is issued once per session. On O and later the platform
                // expects startForeground to follow shortly, which the call below does.
                if (!isStarted) {
                    ContextCompat.startForegroundService(this@SessionPlayerService, Intent(this@SessionPlayerService, SessionPlayerService::class.java))
                    isStarted = true
                }

                // The same notification ID is used on every call, so a repeat request replaces the
                // existing notification.
                this@SessionPlayerService.startForeground(418, notification.build())
            }

            override fun onPlay() {
                super.onPlay()
                player?.play()
                notifHelper?.handlePlay(mediaSession)
            }

            override fun onPause() {
                super.onPause()
                player?.pause()
                // Passing false leaves the notification showing while the service leaves the
                // foreground during a pause.
                this@SessionPlayerService.stopForeground(false)
                notifHelper?.handlePause(mediaSession)
            }

            override fun onStop() {
                super.onStop()
                player?.exit()
                handleStop()
            }

            // The order matters: data is saved and copied into SessionInfo while the player still
            // exists. If release ran first, saveSessionData would see a null player and record
            // zeros.
            private fun handleStop() {
                saveSessionData(sessionBundleId, episode, player)

                SessionInfo.elapsedTime = player?.elapsedTimeMs ?: 0L
                SessionInfo.absoluteProgress = player?.absoluteProgress ?: 0.0
                SessionInfo.totalDuration = player?.totalDuration ?: 0L

                metadata = MediaMetadataCompat.Builder(metadata)
                    .putLong(METADATA_KEY_TRACK_NUMBER, SESSION_ENDED)
                    .build()
                mediaSession.setMetadata(metadata)
                // stopSelf and stopForeground(true) stop the service and remove its notification.
                stopSelf()
                isStarted = false

                this@SessionPlayerService.stopForeground(true)
                // The ended player is let go, so a later request loads its episode afresh.
                player?.release()
                player = null
            }

            private fun saveSessionData(sessionBundleId: String, episode: String, audioPlayer: SenseAudioPlayer?) {
                var elapsedSeconds: Double
                var absoluteProgressSecs: Double
                var totalDurationSecs: Double
                var launchTimeSecs: Double
                // With no player, every figure is zero and an error is logged, but the data is
                // still saved and the event still sent.
                if (audioPlayer != null) {
                    elapsedSeconds = audioPlayer.elapsedTimeMs / 1000.0
                    absoluteProgressSecs = audioPlayer.absoluteProgress / 1000.0
                    totalDurationSecs = audioPlayer.totalDuration / 1000.0
                    launchTimeSecs = audioPlayer.launchTimeMs / 1000.0
                } else {
                    elapsedSeconds = 0.0
                    absoluteProgressSecs = 0.0
                    totalDurationSecs = 0.0
                    launchTimeSecs = 0.0
                    Log.e(TAG, "Player is null, can't save session data")
                }
                // The ID is the episode name up to ".json", matched case-insensitively, so
                // "calm01.json" gives "calm01". The episode must contain ".json", or indexOf
                // returns -1 and substring throws.
                val sessionId = episode.substring(0, episode.indexOf(".json", ignoreCase = true))
                // Counts as completed when playback stopped within 30 seconds of the end
                val completed = abs(absoluteProgressSecs - totalDurationSecs) <= 30
                val timeNow = (System.currentTimeMillis() / 1000.0)
                // This is wall-clock time since the player's launch time, kept apart from the
                // player's own elapsed-time figure reported as mindful_activity_seconds.
                val secondsElapsed = timeNow - launchTimeSecs
                val dataMap = mutableMapOf<String, Any>(
                        Pair("completed", completed),
                        Pair("elapsed_seconds", secondsElapsed),
                        Pair("mindful_activity_seconds", elapsedSeconds),
                        Pair("mindful_minutes", if (completed) (totalDurationSecs / 60.0).roundToLong() else 0L),
                        Pair("session_bundle_id", sessionBundleId),
                        Pair("session_id", sessionId),
                        Pair("timestamp_date", Date(System.currentTimeMillis()))
                )
                Log.d(TAG, "saveSessionData() dataMap: $dataMap")
                SenseApplication.userStore.saveSessionData(dataMap)
                sendEvent(elapsedSeconds, secondsElapsed, totalDurationSecs, absoluteProgressSecs, completed)
            }

            // Each duration is rounded to whole seconds. The event name depends on the same
            // completed flag that was saved with the session data.
            private fun sendEvent(playedDuration: Double, elapsedDuration: Double, mediaDuration: Double, mediaTime: Double, completed: Boolean) {
                // This shadows the episode field with the name trimmed at ".json", as in
                // saveSessionData.
                val episode = episode.substring(0, episode.indexOf(".json", ignoreCase = true))
                val props = Properties().putValue("played_duration", Math.round(playedDuration))
                        .putValue("elapsed_duration", Math.round(elapsedDuration))
                        .putValue("media_duration", Math.round(mediaDuration))
                        .putValue("media_time", Math.round(mediaTime))
                        .putValue("bundle", sessionBundleId)
                        .putValue("episode", episode)

                val eventName = if (completed) "sequencer_finished" else "sequencer_cancel"
                SenseApplication.events.track(eventName, props)
            }

            override fun onRewind() {
                super.onRewind()
                player?.rewind()
                // After a rewind or fast-forward the new position is republished. onSeekTo does
                // not publish it.
                updateProgress()
            }

            override fun onFastForward() {
                super.onFastForward()
                player?.fastForward()
                updateProgress()
            }

            override fun onSeekTo(pos: Long) {
                super.onSeekTo(pos)
                player?.seekTo(pos)
            }

            private fun updateProgress() {
                metadata = MediaMetadataCompat.Builder(metadata)
                    .putLong(METADATA_KEY_TRACK_NUMBER, player?.absoluteProgress?.toLong() ?: 0)
                    .build()
                mediaSession.setMetadata(metadata)
            }

        })

        // Only play, pause, rewind and fast-forward are advertised as supported actions.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        val playbackStateBuilder = PlaybackStateCompat.Builder()
            .setActions(PlaybackStateCompat.ACTION_PLAY
                    or PlaybackStateCompat.ACTION_PAUSE
                    or PlaybackStateCompat.ACTION_REWIND
                    or PlaybackStateCompat.ACTION_FAST_FORWARD
            )
        mediaSession.setPlaybackState(playbackStateBuilder.build())
        // Browser clients connect through this token, so it has to be set here in onCreate.
        sessionToken = mediaSession.sessionToken
        // This empty metadata gives the later MediaMetadataCompat.Builder(metadata) calls a base
        // to copy from.
        metadata = MediaMetadataCompat.Builder().build()
        mediaSession.setMetadata(metadata)
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): MediaBrowserServiceCompat.BrowserRoot? {
        // Every client gets the same root.
        return MediaBrowserServiceCompat.BrowserRoot(MY_MEDIA_ROOT_ID, rootHints)
    }

    override fun onLoadChildren(parentId: String, result: Result<List<MediaBrowserCompat.MediaItem>>) {
        // No browsable items are offered. Clients drive playback through the session token
        // instead.
        result.sendResult(null)
    }

    private fun createNotificationChannel(channelId: String, channelName: String): String {
        // IMPORTANCE_NONE creates the channel at the lowest importance, and VISIBILITY_PRIVATE
        // limits what the lock screen shows.
        val chan = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE)
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(chan)
        return channelId
    }
}
