/*
 * Looks up the playlist row's container, title, checkmark, description, percent text and progress
 * bar once, when the holder is created, so that binding code can set these views on each reuse
 * without searching the layout again.
 */
package com.valsavia.sense.library

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.valsavia.sense.R

/**
 * RecyclerView ViewHolder, holds each view in the list of playlists
 */
class PlaylistViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val playlistItem = view.findViewById<ConstraintLayout>(R.id.playlistItem)
    val title = view.findViewById<TextView>(R.id.playlistTitle)
    val checkmark = view.findViewById<AppCompatImageView>(R.id.playlistCheckMark)
    val description = view.findViewById<TextView>(R.id.playlistDescription)
    val percent = view.findViewById<TextView>(R.id.playlistPercent)
    val progressBar = view.findViewById<ProgressBar>(R.id.playlistProgressBar)
}
