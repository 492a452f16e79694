package com.valsavia.sense.login.redeem

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Hands the link's token to the view model; a missing token is redeemed as an empty one, which the
 * server refuses like any bad token.
 */
class RedeemTokenFactory(private val token: String?) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return RedeemTokenViewModel(token.orEmpty()) as T
    }
}
