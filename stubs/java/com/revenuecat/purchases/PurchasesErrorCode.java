/*
 * A stand-in for RevenueCat's com.revenuecat.purchases.PurchasesErrorCode (purchases-android 2.x),
 * written for this project, with only the codes the app names or the stand-in gives.
 */
package com.revenuecat.purchases;

public enum PurchasesErrorCode {
    PurchaseNotAllowedError("The device or user is not allowed to make the purchase."),
    PurchaseInvalidError("The purchase is invalid.");

    private final String description;

    PurchasesErrorCode(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
