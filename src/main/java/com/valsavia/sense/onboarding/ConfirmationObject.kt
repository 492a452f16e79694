/*
 * One recap row: an icon drawable resource id and the text shown beside it.
 */
package com.valsavia.sense.onboarding

data class ConfirmationObject(val icon: Int, val description: String)
