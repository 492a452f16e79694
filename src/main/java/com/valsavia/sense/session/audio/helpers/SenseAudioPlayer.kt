/*
 * Wraps an ExoPlayer for one session's scheduled audio. prepare builds the playlist through
 * AudioHelper and fills durationMap, which every seek then uses to map absolute session time to a
 * playlist window and an offset. It also counts listening time, adding the span between each play
 * and the next pause to elapsedTimeMs.
 */
package com.valsavia.sense.session.audio.helpers

import android.content.Context
import com.google.android.exoplayer2.ExoPlayer
import com.valsavia.sense.session.model.interaction.Interaction

class SenseAudioPlayer(
    private val context: Context,
    private val interactionsMap: Map<Double, List<Interaction>>,
    private val audioHelper: AudioHelper,
    private val directory: String?
) {

    companion object {
        /**
         * Seek steps in ms, added to the absolute position and then clamped by AudioHelper.
         */
        const val REWIND_MS = -10000
        const val FAST_FORWARD_MS = 10000
    }

    // A player that has not been started by play() counts as paused, so exit() adds no time.
    var isPaused = true
    /**
     * Empty until prepare runs, and a seek before that goes to the playlist start.
     */
    private val durationMap = mutableMapOf<Int, Double>()
    val audioPlayer: ExoPlayer = audioHelper.getAudioPlayer(context)
    var elapsedTimeMs = 0L
    var startTimeMs = 0L
    var launchTimeMs = 0L

    fun prepare() {
        val playlist = audioHelper.getPlaylist(context, interactionsMap, durationMap, directory)

        audioPlayer.prepare(playlist)
        launchTimeMs = System.currentTimeMillis()
    }

    fun play() {
        isPaused = false
        playWhenReady(true)

        startTimeMs = System.currentTimeMillis()
    }

    fun pause() {
        isPaused = true
        playWhenReady(false)
        // Adds the span since the last play: play at 1000 and pause at 4000 adds 3000.
        setElapsedTime()
    }

    fun exit() {
        if (!isPaused) { pause() }
    }

    fun setElapsedTime() {
        elapsedTimeMs += System.currentTimeMillis() - startTimeMs
    }

    private fun playWhenReady(shouldPlay: Boolean) {
        audioPlayer.playWhenReady = shouldPlay
    }

    fun release() {
        audioPlayer.release()
    }

    fun rewind() {
        seekWithDelta(REWIND_MS)
    }

    fun fastForward() {
        seekWithDelta(FAST_FORWARD_MS)
    }

    private fun seekWithDelta(deltaMs: Int) {
        // The window and in-window position become absolute time, are shifted and then mapped
        // back, so one step can cross silence and clip windows.
        val (currentIndex, seekPosition) = audioHelper.getWindowPosToSeekTo(
            audioPlayer.currentWindowIndex,
            audioPlayer.currentPosition,
            deltaMs,
            durationMap,
            totalDuration
        )
        audioPlayer.seekTo(currentIndex, seekPosition.toLong())
    }

    /**
     * position is an absolute playlist time in milliseconds. A value at or beyond the total lands
     * on the last millisecond, since getScrollPosition resolves those to the start.
     */
    fun seekTo(position: Long) {
        val (index, positionInIndex) = audioHelper.getScrollPosition(
            minOf(position, totalDuration - 1).toDouble(), durationMap
        )

        audioPlayer.seekTo(index, positionInIndex.toLong())
    }

    /**
     * Recomputed from interactionsMap on every read.
     */
    val totalDuration: Long get() = audioHelper.getTotalDurationMs(interactionsMap)

    val absoluteProgress: Double get() = audioHelper.getAbsolutePosition(
        audioPlayer.currentWindowIndex,
        audioPlayer.currentPosition,
        durationMap
    )
}
