/*
 * Fetches purchase entitlements through the Purchases shared instance and publishes one chosen
 * offering as a PurchaseOffering on a BehaviorSubject, so late subscribers get the latest one. The
 * chosen SkuDetails, sku and price stay in fields between calls. Errors are logged with their code
 * and reported through Logger, and they publish nothing.
 */
package com.valsavia.sense.store

import com.android.billingclient.api.SkuDetails
import com.valsavia.sense.model.PurchaseOffering
import com.valsavia.sense.utils.Logger
import com.valsavia.sense.utils.MLog
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.getEntitlementsWith
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

object OfferingsStore {

    private val offeringSubject = BehaviorSubject.create<PurchaseOffering>()
    val offering: Observable<PurchaseOffering> = offeringSubject

    /**
     * Overwritten on each successful fetch; null when no entitlement or offering exists.
     */
    private var skuDetails: SkuDetails? = null
    private var sku: String? = null
    private var price: String? = null

    fun fetchOfferings() {
        val purchases = Purchases.sharedInstance
        // The success path picks by map iteration order and publishes only when fromSkuWithPrice
        // returns non-null, so subscribers otherwise keep the previous offering.
        purchases.getEntitlementsWith(onError = { error ->
            MLog.e("Purchases", "Error: " + error.code)
            MLog.e("Purchases", "Message: " + error.message)
            MLog.e("Purchases", "Underlying Error: " + error.underlyingErrorMessage)

            when (error.code) {
                // Only these two codes get an extra hint; every error is still reported to Logger
                // below.
                PurchasesErrorCode.PurchaseNotAllowedError ->
                    MLog.e("Purchases", "Purchases not allowed on this device.")
                PurchasesErrorCode.PurchaseInvalidError ->
                    MLog.e("Purchases", "Purchase invalid, check payment source.")
                else -> {
                }
            }

            Logger.logException(Exception(error.message))
        }, onSuccess = { entitlements ->
            // Use the first offering of the first entitlement
            skuDetails = entitlements.entries.firstOrNull()?.value?.offerings?.entries?.firstOrNull()?.value?.skuDetails
            sku = skuDetails?.sku
            price = skuDetails?.price

            val offering = PurchaseOffering.fromSkuWithPrice(sku, price, skuDetails)
            offering?.let { offeringSubject.onNext(it) }
        })
    }
}
