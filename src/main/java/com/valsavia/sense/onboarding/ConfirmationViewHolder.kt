/*
 * Caches the icon and description views of one confirmation_item row, so ConfirmationAdapter can
 * fill them on bind without repeating the lookups.
 */
package com.valsavia.sense.onboarding

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.valsavia.sense.R

class ConfirmationViewHolder : RecyclerView.ViewHolder {
  val icon: AppCompatImageView
  val description: TextView

  constructor(view : View) : super(view) {
    this.icon = view.findViewById(R.id.confirmationIcon)
    this.description = view.findViewById(R.id.confirmationDescription)
  }
}
