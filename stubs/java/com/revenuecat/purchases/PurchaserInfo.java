/*
 * A stand-in for RevenueCat's com.revenuecat.purchases.PurchaserInfo (purchases-android 2.x),
 * written for this project, doing only what the app calls: the active entitlements, the active
 * subscription SKUs and their expiration dates.
 */
package com.revenuecat.purchases;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public class PurchaserInfo {

    private final Set<String> activeEntitlements;
    private final Map<String, Date> expirationDatesBySku;

    PurchaserInfo(Set<String> activeEntitlements, Map<String, Date> expirationDatesBySku) {
        this.activeEntitlements = activeEntitlements;
        this.expirationDatesBySku = expirationDatesBySku;
    }

    static PurchaserInfo unpaid() {
        return new PurchaserInfo(Collections.emptySet(), Collections.emptyMap());
    }

    public Set<String> getActiveEntitlements() {
        return activeEntitlements;
    }

    public Set<String> getActiveSubscriptions() {
        // Every SKU with a date, even a past one; RevenueCat lists only unexpired subscriptions.
        return expirationDatesBySku.keySet();
    }

    public Date getExpirationDateForSku(String sku) {
        return expirationDatesBySku.get(sku);
    }
}
