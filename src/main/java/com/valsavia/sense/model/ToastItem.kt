/*
 * A plain title-and-body pair whose empty defaults allow construction without arguments.
 */
package com.valsavia.sense.model

data class ToastItem(
    val title: String = "",
    val body: String = ""
)
