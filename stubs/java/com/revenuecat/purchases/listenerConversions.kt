/*
 * A stand-in for the Kotlin lambda forms of RevenueCat's purchases-android 2.x listener methods
 * (its listenerConversions.kt), written for this project, with only those the app calls.
 */
package com.revenuecat.purchases

import android.app.Activity
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

fun Purchases.getEntitlementsWith(
    onError: (PurchasesError) -> Unit,
    onSuccess: (Map<String, Entitlement>) -> Unit
) {
    getEntitlements(object : Purchases.ReceiveEntitlementsListener {
        override fun onReceived(entitlements: Map<String, Entitlement>) = onSuccess.invoke(entitlements)
        override fun onError(error: PurchasesError) = onError.invoke(error)
    })
}

fun Purchases.identifyWith(
    appUserID: String,
    onError: (PurchasesError) -> Unit,
    onSuccess: (PurchaserInfo) -> Unit
) {
    identify(appUserID, object : Purchases.ReceivePurchaserInfoListener {
        override fun onReceived(purchaserInfo: PurchaserInfo) = onSuccess.invoke(purchaserInfo)
        override fun onError(error: PurchasesError) = onError.invoke(error)
    })
}

fun Purchases.makePurchaseWith(
    activity: Activity,
    skuDetails: SkuDetails,
    onError: (PurchasesError, Boolean) -> Unit,
    onSuccess: (Purchase, PurchaserInfo) -> Unit
) {
    makePurchase(activity, skuDetails, object : Purchases.MakePurchaseListener {
        override fun onCompleted(purchase: Purchase, purchaserInfo: PurchaserInfo) = onSuccess.invoke(purchase, purchaserInfo)
        override fun onError(error: PurchasesError, userCancelled: Boolean) = onError.invoke(error, userCancelled)
    })
}
