/*
 * Holds a collection row's views, looked up once per inflated view so that binding code can reuse
 * them.
 */
package com.valsavia.sense.library

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.valsavia.sense.R
import com.valsavia.sense.potato.BackgroundPotato

class CollectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val collectionTitle: TextView? = view.findViewById(R.id.collectionTitle)
    val collectionDescription: TextView? = view.findViewById(R.id.collectionDescription)
    val collectionListItem: ConstraintLayout? = view.findViewById(R.id.collectionListItem)
    /**
     * This field is declared non-null, so a layout without R.id.potato fails here, while the three
     * nullable fields tolerate absent views.
     */
    val potato: BackgroundPotato = view.findViewById(R.id.potato)
}
