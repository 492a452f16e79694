/*
 * Renders each ConfirmationObject in the given list as one inflated confirmation_item row, setting
 * its icon resource and description text. The list is read on every bind and count, so its
 * contents at bind time decide what is shown.
 */
package com.valsavia.sense.onboarding

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.valsavia.sense.R

class ConfirmationAdapter(val items : ArrayList<ConfirmationObject>, val context: Context) : RecyclerView.Adapter<ConfirmationViewHolder>() {
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConfirmationViewHolder {
    val v = LayoutInflater.from(context).inflate(R.layout.confirmation_item, parent, false)
    return ConfirmationViewHolder(v)
  }

  override fun onBindViewHolder(holder: ConfirmationViewHolder, position: Int) {
    val item = items[position]
    holder.icon.setImageResource(item.icon)
    holder.description.text = item.description
  }

  override fun getItemCount(): Int {
    return items.size
  }
}
