/*
 * Caches one session bundle row's views for a RecyclerView adapter: each is found by id once, when
 * the holder is created, so binding code reuses them without further lookups.
 */
package com.valsavia.sense.library

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.valsavia.sense.R

class SessionBundleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val sessionBundleItem: ConstraintLayout = view.findViewById(R.id.sessionBundleItem)
    val title: TextView = view.findViewById(R.id.sessionBundleTitle)
    val description: TextView = view.findViewById(R.id.sessionBundleDescription)
    val lockIcon: ImageView = view.findViewById(R.id.lockIcon)
}
