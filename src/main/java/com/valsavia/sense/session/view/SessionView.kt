/*
 * Builds the session screen. Construction reads the display size, loads episode data through
 * InteractionParser and uses its flags to decide whether to add a PotatoView and the seek-bar
 * layout; the button layout is always added. Afterwards the caller drives the view through
 * handlePlay, handlePause and handleScroll. These swap the play/pause icon and pass the playing
 * state or scroll on to the potato view when one exists.
 */
package com.valsavia.sense.session.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.valsavia.sense.R
import com.valsavia.sense.potato.PotatoView
import com.valsavia.sense.session.model.interaction.EpisodeData
import com.valsavia.sense.session.model.interaction.InteractionParser

class SessionView @JvmOverloads constructor(
        episode: String,
        directory: String?,
        context: Context,
        attributeSet: AttributeSet? = null,
        defStyleAttr: Int = 0) : ConstraintLayout(context, attributeSet, defStyleAttr) {
    private var viewHeight: Int = 0
    private var viewWidth: Int = 0
    /**
     * Stays null when the episode data turns the potato off, so every ?. call on it then does
     * nothing.
     */
    private var potatoView: PotatoView? = null
    private var cancelled = false

    private lateinit var episodeData: EpisodeData

    init {
        init(episode, directory)
    }

    private fun init(episode: String, directory: String?) {
        val metrics = DisplayMetrics()
        // The context must be an Activity; any other Context makes this cast throw a
        // ClassCastException during construction.
        val windowManager = (context as Activity).windowManager
        windowManager.defaultDisplay.getMetrics(metrics)
        viewHeight = metrics.heightPixels
        viewWidth = metrics.widthPixels

        val inflater = LayoutInflater.from(context)

        // This must run in init: showScrubber() reads the lateinit episodeData, and reading it
        // before this assignment throws UninitializedPropertyAccessException.
        episodeData = InteractionParser.getInteractionMap(context, episode, directory)
        if (episodeData.showPotato) {
            initPotato()
        }
        initButtons(inflater)
        if (episodeData.showScrubber) {
            initSeekBar(inflater)
        }

    }

    private fun initPotato() {
        potatoView = PotatoView(context)
        addView(potatoView)
    }


    private fun initButtons(inflater: LayoutInflater) {
        // attachToRoot is true, so the inflated views are added directly as children of this
        // ConstraintLayout.
        inflater.inflate(R.layout.session_buttons, this, true)
    }

    private fun initSeekBar(inflater: LayoutInflater) {
        inflater.inflate(R.layout.session_seek_bar, this, true)

    }

    fun handlePause() {
        // Requires a view with id playPause among this view's children; the lookup is repeated on
        // every call.
        findViewById<ImageView>(R.id.playPause).setImageResource(R.drawable.svg_play)
        potatoView?.setAudioPlaying(false)
    }

    fun handlePlay() {
        findViewById<ImageView>(R.id.playPause).setImageResource(R.drawable.svg_pause)
        potatoView?.setAudioPlaying(true)
    }

    fun handleScroll() {
        potatoView?.scroll()
    }

    fun showScrubber(): Boolean {
        return episodeData.showScrubber
    }

    fun onBack() {
        cancelled = true
    }

}
