/*
 * Holds the views of one debug session row, looked up once when the row is created so that binding
 * does not repeat the lookups.
 */
package com.valsavia.sense.debug

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.valsavia.sense.R

class DebugSessionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val title: TextView? = view.findViewById(R.id.debugSessionTitle)
    val details: TextView? = view.findViewById(R.id.debugSessionDetails)
    val status: TextView? = view.findViewById(R.id.debugSessionStatus)
    /**
     * Unlike the nullable texts, play and delete are used directly when a row is bound, so the row
     * layout must contain both ids.
     */
    val play = view.findViewById<AppCompatImageView>(R.id.debugSessionPlay)
    val delete = view.findViewById<AppCompatImageView>(R.id.debugSessionDelete)
}
