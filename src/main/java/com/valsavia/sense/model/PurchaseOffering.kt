/*
 * Parses a billing SKU id of underscore-separated fields into an offering that also keeps the
 * display price and its SkuDetails. A null argument, or an id that is too short or not numeric
 * where a number is expected, yields null instead of an exception.
 */
package com.valsavia.sense.model

import com.android.billingclient.api.SkuDetails
import com.valsavia.sense.utils.Logger

data class PurchaseOffering(val version: String,
                            val timePeriod: String,
                            val percentOff: Int,
                            val trialDays: Int = 0,
                            val price: String,
                            val skuDetails: SkuDetails) {

    var freeTrial: Boolean? = null

    companion object {
        fun fromSkuWithPrice(sku: String?, price: String?, skuDetails: SkuDetails?): PurchaseOffering? {
            try {
                if (sku != null && price != null && skuDetails != null) {
                    // For example, "v1_year_20_3_week" gives version v1, period year, 20 percent
                    // off and 21 trial days.
                    val parts = sku.split("_")

                    val version = parts[0]
                    val timePeriod = parts[1]
                    val percentOff = parts[2].toInt()
                    val trialPeriodInDays = if (parts.size > 3) {
                        val num = parts[3].toInt()
                        // Any unit other than "week" counts the number as days.
                        if (parts[4] == "week") num * 7 else num
                    } else {
                        0
                    }

                    return PurchaseOffering(version, timePeriod, percentOff, trialPeriodInDays, price, skuDetails)
                }
            } catch (e: Exception) {
                Logger.logException(e)
            }

            return null
        }
    }
}
