/*
 * Builds and posts the media-style notification for SessionPlayerService and keeps the media
 * session's PlaybackStateCompat in step with it. The four transport actions are built once per
 * instance as pending intents that send media button events to the service through
 * MediaButtonReceiver. handlePlay and handlePause first set the session state. They then rebuild
 * the notification with the matching play or pause button and post it under one fixed id, so each
 * call replaces the visible notification instead of adding another.
 */
package com.valsavia.sense.session.audio.helpers

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver
import com.valsavia.sense.R
import com.valsavia.sense.session.activity.PlaySessionActivity
import com.valsavia.sense.session.audio.SessionPlayerService

class NotificationHelper(
    private val playerService: SessionPlayerService,
    private val episode: String,
    private val title: String
) {
    /**
     * Play and pause share the middle slot of the notification; getNotification adds only one of
     * them.
     */
    private val playAction = NotificationCompat.Action(
        R.drawable.play_button,
        "Play",
        MediaButtonReceiver.buildMediaButtonPendingIntent(
            playerService,
            PlaybackStateCompat.ACTION_PLAY
        )
    )

    private val pauseAction = NotificationCompat.Action(
        R.drawable.pause_button,
        "Pause",
        MediaButtonReceiver.buildMediaButtonPendingIntent(
            playerService,
            PlaybackStateCompat.ACTION_PAUSE
        )
    )

    private val forwardAction = NotificationCompat.Action(
        R.drawable.forward_button,
        "Forward",
        MediaButtonReceiver.buildMediaButtonPendingIntent(
            playerService,
            PlaybackStateCompat.ACTION_FAST_FORWARD
        )
    )

    private val rewindAction = NotificationCompat.Action(
        R.drawable.rewind_button,
        "Rewind",
        MediaButtonReceiver.buildMediaButtonPendingIntent(
            playerService,
            PlaybackStateCompat.ACTION_REWIND
        )
    )

    /**
     * When updateState is true the session is always set to playing, whatever isPlaying says.
     */
    fun getNotification(
        channelId: String,
        mediaSession: MediaSessionCompat,
        isPlaying: Boolean,
        updateState: Boolean = true
    ): NotificationCompat.Builder {

        if (updateState) {
            setPlayAction(mediaSession)
        }

        // Both the cancel button and swiping the notification away send ACTION_STOP. The compact
        // view shows actions 0 to 2, which are rewind, play or pause, and forward in the order
        // they are added below.
        val notificationBuilder = NotificationCompat.Builder(playerService, channelId)
            .setStyle(MediaStyle()
                .setMediaSession(mediaSession.sessionToken)
                .setShowActionsInCompactView(0, 1, 2)
                .setShowCancelButton(true)
                .setCancelButtonIntent(
                    MediaButtonReceiver.buildMediaButtonPendingIntent(
                        playerService,
                        PlaybackStateCompat.ACTION_STOP
                    )
                )
            )
            .setContentIntent(createContentIntent())
            .setContentTitle(title)
            .setLargeIcon(
                BitmapFactory.decodeResource(playerService.resources, R.drawable.logo)
            )
            .setSmallIcon(R.drawable.ic_lumos_brain)
            .setDeleteIntent(
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                    playerService,
                    PlaybackStateCompat.ACTION_STOP
                )
            )
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setColor(ContextCompat.getColor(playerService, R.color.gray_737373))
            .addAction(rewindAction)

        // The middle action is chosen here, between rewind and forward, so it becomes index 1 of
        // the compact view.
        if (isPlaying) {
            notificationBuilder.addAction(pauseAction)
        } else {
            notificationBuilder.addAction(playAction)
        }

        notificationBuilder.addAction(forwardAction)
        return notificationBuilder
    }

    private fun createContentIntent(): PendingIntent {
        val notifyIntent = Intent(playerService, PlaySessionActivity::class.java)
        // SINGLE_TOP reuses PlaySessionActivity if it is already on top instead of stacking a
        // second copy.
        notifyIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        notifyIntent.putExtra(PlaySessionActivity.EPISODE_KEY, episode)
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 95, so the
        // current episode extra is the one delivered.
        return PendingIntent.getActivity(playerService, 95, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT)
    }

    fun handlePlay(mediaSession: MediaSessionCompat) {
        setPlayAction(mediaSession)

        // updateState is false because the session state was set just above.
        val notificationBuilder = getNotification("my_service", mediaSession, true, updateState = false)

        with (playerService.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager) {
            // Fixed id 418 makes each post replace the notification already shown.
            notify(418, notificationBuilder.build())
        }
    }

    fun handlePause(mediaSession: MediaSessionCompat) {
        setPauseAction(mediaSession)

        // updateState must stay false here, or getNotification would overwrite the paused state
        // just set with playing.
        val notificationBuilder = getNotification("my_service", mediaSession, false, updateState = false)

        with (playerService.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager) {
            notify(418, notificationBuilder.build())
        }
    }

    private fun setPlayAction(mediaSession: MediaSessionCompat) {
        // While playing, pause is offered and play is not; setPauseAction does the reverse. Fast
        // forward, rewind and stop are offered in both states.
        val stateBuilder = PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_FAST_FORWARD or PlaybackStateCompat.ACTION_REWIND
                        or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_STOP
            )

        // The playback position is not known here, so it is reported as unknown rather than as a
        // made-up value for the system to extrapolate from.
        stateBuilder.setState(
            PlaybackStateCompat.STATE_PLAYING,
            PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
            1f,
            SystemClock.elapsedRealtime()
        )
        mediaSession.setPlaybackState(stateBuilder.build())
    }

    private fun setPauseAction(mediaSession: MediaSessionCompat) {
        val stateBuilder = PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_FAST_FORWARD or PlaybackStateCompat.ACTION_REWIND
                        or PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_STOP
            )
        // Same unknown position, speed and timestamp as setPlayAction; only the state differs.
        stateBuilder.setState(
            PlaybackStateCompat.STATE_PAUSED,
            PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
            1f,
            SystemClock.elapsedRealtime()
        )
        mediaSession.setPlaybackState(stateBuilder.build())
    }
}
