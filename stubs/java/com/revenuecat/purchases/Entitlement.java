/*
 * A stand-in for RevenueCat's com.revenuecat.purchases.Entitlement (purchases-android 2.x),
 * written for this project, doing only what the app calls: its offerings by offering id.
 */
package com.revenuecat.purchases;

import java.util.Map;

public class Entitlement {

    private final Map<String, Offering> offerings;

    Entitlement(Map<String, Offering> offerings) {
        this.offerings = offerings;
    }

    public Map<String, Offering> getOfferings() {
        return offerings;
    }
}
