/*
 * Holds the views of one history row so the adapter can bind the date, title and click listener
 * without repeated lookups.
 */
package com.valsavia.sense.fragment

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.valsavia.sense.R

class HistoryHolder(
        view: View
) : RecyclerView.ViewHolder(view) {
    val item: ConstraintLayout = view.findViewById(R.id.historyItem)
    /**
     * Date and title are nullable, so the adapter binds them with safe calls.
     */
    val date: TextView? = view.findViewById(R.id.historyDate)
    val title: TextView? = view.findViewById(R.id.historyTitle)
}
