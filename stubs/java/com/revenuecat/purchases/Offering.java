/*
 * A stand-in for RevenueCat's com.revenuecat.purchases.Offering (purchases-android 2.x), written
 * for this project, doing only what the app calls: the store details of its SKU.
 */
package com.revenuecat.purchases;

import com.android.billingclient.api.SkuDetails;

public class Offering {

    private final SkuDetails skuDetails;

    Offering(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }
}
