/*
 * Holds the five views of one playlist session card, looked up once when the holder is built so
 * that binding does not search the layout again. Each id must exist in the inflated layout, or the
 * non-null property fails during construction.
 */
package com.valsavia.sense.library

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.valsavia.sense.R

class PlaylistVSessionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val item: ConstraintLayout = view.findViewById(R.id.playlistSessionBundleItem)
    val checkmark: AppCompatImageView = view.findViewById(R.id.playlistSessionCheckmark)
    val title: TextView = view.findViewById(R.id.playlistSessionBundleTitle)
    val duration: TextView = view.findViewById(R.id.playlistSessionBundleDuration)
    val lock: ImageView = view.findViewById(R.id.playlistSessionLockIcon)
}
