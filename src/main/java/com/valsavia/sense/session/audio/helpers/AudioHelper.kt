/*
 * Turns a map of interaction start times in seconds into one ExoPlayer playlist that plays each
 * audio clip at its scheduled time, with silence sources filling the gaps. It also converts
 * between playlist positions and absolute session time. getPlaylist fills a caller-supplied map
 * from playlist window index to window length in ms. getAbsolutePosition, getScrollPosition and
 * getWindowPosToSeekTo read only that map, so it must be filled before seeking.
 */
package com.valsavia.sense.session.audio.helpers

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.SilenceMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.valsavia.sense.session.model.interaction.Interaction
import com.valsavia.sense.session.model.interaction.PlayAudioInteraction
import java.util.SortedMap

class AudioHelper {

    companion object {
        /**
         * Converts seconds to milliseconds, and in getSilence converts milliseconds to the
         * microseconds that SilenceMediaSource takes.
         */
        private const val THOUSAND_MS = 1000
    }

    fun getAudioPlayer(context: Context): SimpleExoPlayer {
        return SimpleExoPlayer.Builder(context).build()
    }

    fun getPlaylist(
        context: Context,
        map: Map<Double, List<Interaction>>,
        durationMap: MutableMap<Int, Double>,
        directory: String?
    ): MediaSource {

        var timeMs = 0.0
        // Index of the next window, so durationMap keys run 0, 1, 2 with no gaps;
        // getScrollPosition relies on that.
        var currIndex = 0

        val playAudioTimes = getSortedAudio(map)
        val userAgent = Util.getUserAgent(context, "SensePlayer")
        val playlist = ConcatenatingMediaSource()

        for (it in playAudioTimes) {

            // Example: clips at 2.0 s (3 s long) and 10.0 s (1 s long) give windows of silence
            // 2000, clip 3000, silence 5000 and clip 1000 at indices 0 to 3. A clip that starts
            // before the previous one ends gives a negative gap and no silence window.
            val silenceDurationMs = it.key * THOUSAND_MS - timeMs
            val silence = getSilence(silenceDurationMs)
            silence?.let {
                durationMap[currIndex] = silenceDurationMs
                playlist.addMediaSource(it)
                currIndex++ // move up the window index to take into account the silence
            }

            // Only the first PlayAudioInteraction at a time is played; getSortedAudio has already
            // dropped times without one.
            val playAudioInteraction = it.value.first { it is PlayAudioInteraction } as PlayAudioInteraction

            val audioFileName = playAudioInteraction.audioFile

            val rawDurationMs = playAudioInteraction.duration * THOUSAND_MS
            timeMs = it.key * THOUSAND_MS + rawDurationMs

            playlist.addMediaSource(getLocalAudioFile(context, userAgent, audioFileName, directory))
            durationMap[currIndex] = rawDurationMs // no buffer for the response intervals
            currIndex++ // move up the window index to take into account the response audio file

        }
        return playlist
    }

    /**
     * Keeps only times that carry audio and orders them by start, so playlist order follows the
     * schedule.
     */
    private fun getSortedAudio(interactionsMap: Map<Double, List<Interaction>>): SortedMap<Double, List<Interaction>> {
        return interactionsMap
            .filter { it.value.any { interaction -> interaction is PlayAudioInteraction } }
            .toSortedMap()
    }

    private fun getSilence(durationMs: Double): MediaSource? {
        // A zero gap still adds a zero-length silence window with its own index.
        if (durationMs < 0) return null
        return SilenceMediaSource((durationMs * THOUSAND_MS).toLong())
    }

    private fun getLocalAudioFile(context: Context, userAgent: String, audioFileName: String, directory: String?): MediaSource {
        // With no directory the clip comes from the app assets; otherwise it comes from an Audio
        // folder under directory, which is concatenated as is and so needs a trailing separator.
        return directory?.let { dir -> getAudioFile(context, userAgent, audioFileName, dir) }
            ?: getAssetAudioFile(context, userAgent, audioFileName)
    }

    private fun getAssetAudioFile(context: Context, userAgent: String, audioFileName: String): MediaSource {
        return ProgressiveMediaSource.Factory(DefaultDataSourceFactory(context, userAgent))
            .setExtractorsFactory(DefaultExtractorsFactory())
            .createMediaSource(Uri.parse("asset:///$audioFileName.mp3"))
    }

    private fun getAudioFile(context: Context, userAgent: String, audioFileName: String, dir: String): MediaSource {
        return Uri.parse(dir + "Audio/" + audioFileName + ".mp3").let {
            ProgressiveMediaSource.Factory(DefaultDataSourceFactory(context, userAgent))
                .setExtractorsFactory(DefaultExtractorsFactory())
                .createMediaSource(it)
        }
    }

    fun getTotalDurationMs(map: Map<Double, List<Interaction>>): Long {
        val sortedAudio = getSortedAudio(map)
        // lastKey throws when no time carries audio. Example: last clip at 10.0 s and 1 s long
        // gives 11000.
        val startOfLastInteraction = sortedAudio.lastKey()
        val lastAudioInteraction = sortedAudio[sortedAudio.lastKey()]!!
            .first { it is PlayAudioInteraction } as PlayAudioInteraction
        val durationInMs = startOfLastInteraction * THOUSAND_MS + lastAudioInteraction.duration * THOUSAND_MS
        return durationInMs.toLong()
    }

    fun getWindowPosToSeekTo(
        windowIndex: Int,
        windowProgress: Long,
        seekDelta: Int,
        durationMap: Map<Int, Double>,
        totalDuration: Long
    ): Pair<Int, Double> {
        val absolutePos = getAbsolutePosition(windowIndex, windowProgress, durationMap)

        // Past the end the target lands one second before the total: total 11000 and target 12000
        // give 10000.
        var targetPosition = absolutePos + seekDelta
        if (targetPosition < 0) {
            targetPosition = 0.0
        } else if (targetPosition > totalDuration) {
            targetPosition = totalDuration.toDouble() - THOUSAND_MS
        }

        return getScrollPosition(targetPosition, durationMap)
    }

    fun getAbsolutePosition(windowIndex: Int, windowProgress: Long, durationMap: Map<Int, Double>): Double {

        var absolutePosition = 0.0
        // Whole windows before the current one, then progress: index 2 at 1500 in the example
        // gives 2000 + 3000 + 1500 = 6500.
        for (i in 0 until windowIndex) {
            absolutePosition += durationMap[i] ?: 0.0
        }

        absolutePosition += windowProgress

        return absolutePosition
    }

    fun getScrollPosition(absolutePosition: Double, durationMap: Map<Int, Double>): Pair<Int, Double> {

        var priorWindowTimes = 0.0

        for (i in 0 until durationMap.size) {

            // The first window ending past the position wins: 6500 falls in window 2 (ending at
            // 10000) at offset 1500. A position exactly on a boundary goes to the later window at
            // offset 0.
            if ((priorWindowTimes + (durationMap[i] ?: 0.0)) > absolutePosition) return Pair(i, absolutePosition - priorWindowTimes)
            priorWindowTimes += (durationMap[i] ?: 0.0)
        }
        // A position at or past the end of all windows, or an empty map, resolves to the playlist
        // start.
        return Pair(0, 0.0)
    }
}
