/*
 * A stand-in for RevenueCat's com.revenuecat.purchases.Purchases (purchases-android 2.x), written
 * for this project, doing only what the app calls. There is no store here, so it answers as a
 * device without billing does:
 *
 * - getEntitlements gives the store's catalogue, read from purchases-catalogue.json on the
 *   classpath: entitlement id -> offering id -> the SKU's details in Play's SkuDetails JSON.
 * - identify gives the purchaser's info: no active entitlements.
 * - makePurchase ends in onError with PurchaseNotAllowedError (billing unavailable), unless a test
 *   has called approvePurchasesForTest(true): then the purchase succeeds, the purchaser holds the
 *   SKU's entitlement until the end of its trial period (else its subscription period), and
 *   identify says so until reset().
 *
 * Answers arrive on the main thread, as the SDK delivers them.
 */
package com.revenuecat.purchases;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Period;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Purchases {

    private static final String CATALOGUE = "purchases-catalogue.json";

    public static Purchases sharedInstance;

    private static volatile boolean approvePurchases = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile PurchaserInfo purchaserInfo = PurchaserInfo.unpaid();

    /**
     * context and apiKey go unused; RevenueCat uses the key to reach its backend.
     */
    public static Purchases configure(Context context, String apiKey) {
        sharedInstance = new Purchases();
        return sharedInstance;
    }

    /** For tests only: lets purchases succeed (true) or fail as without billing (false). */
    public static void approvePurchasesForTest(boolean approve) {
        approvePurchases = approve;
    }

    public void getEntitlements(ReceiveEntitlementsListener listener) {
        mainHandler.post(() -> listener.onReceived(loadCatalogue()));
    }

    /**
     * appUserID is ignored: every user gets the one purchaserInfo, where RevenueCat answers per
     * user.
     */
    public void identify(String appUserID, ReceivePurchaserInfoListener listener) {
        mainHandler.post(() -> listener.onReceived(purchaserInfo));
    }

    public void makePurchase(Activity activity, SkuDetails skuDetails, MakePurchaseListener listener) {
        mainHandler.post(() -> {
            if (!approvePurchases) {
                listener.onError(new PurchasesError(PurchasesErrorCode.PurchaseNotAllowedError,
                        "Billing is not available on this device."), false);
                return;
            }
            String sku = skuDetails.getSku();
            // Replaces the info whole, so a second purchase drops the first entitlement;
            // RevenueCat keeps both while active.
            purchaserInfo = new PurchaserInfo(Collections.singleton(entitlementOf(sku)),
                    Collections.singletonMap(sku, expirationDate(skuDetails)));
            listener.onCompleted(purchaseOf(sku), purchaserInfo);
        });
    }

    public void reset() {
        purchaserInfo = PurchaserInfo.unpaid();
    }

    private static Map<String, Entitlement> loadCatalogue() {
        try (InputStream in = Purchases.class.getClassLoader().getResourceAsStream(CATALOGUE)) {
            JSONObject catalogue = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            Map<String, Entitlement> entitlements = new LinkedHashMap<>();
            for (Iterator<String> e = catalogue.keys(); e.hasNext(); ) {
                String entitlementId = e.next();
                JSONObject offeringsJson = catalogue.getJSONObject(entitlementId);
                Map<String, Offering> offerings = new LinkedHashMap<>();
                for (Iterator<String> o = offeringsJson.keys(); o.hasNext(); ) {
                    String offeringId = o.next();
                    offerings.put(offeringId, new Offering(new SkuDetails(offeringsJson.getJSONObject(offeringId).toString())));
                }
                entitlements.put(entitlementId, new Entitlement(offerings));
            }
            return entitlements;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read " + CATALOGUE, e);
        }
    }

    private static String entitlementOf(String sku) {
        for (Map.Entry<String, Entitlement> entitlement : loadCatalogue().entrySet()) {
            for (Offering offering : entitlement.getValue().getOfferings().values()) {
                if (offering.getSkuDetails().getSku().equals(sku)) return entitlement.getKey();
            }
        }
        throw new IllegalArgumentException("No entitlement has SKU " + sku);
    }

    private static Date expirationDate(SkuDetails skuDetails) {
        String period = skuDetails.getFreeTrialPeriod().isEmpty()
                ? skuDetails.getSubscriptionPeriod() : skuDetails.getFreeTrialPeriod();
        Period length = Period.parse(period);
        Calendar expiration = Calendar.getInstance();
        expiration.add(Calendar.YEAR, length.getYears());
        expiration.add(Calendar.MONTH, length.getMonths());
        expiration.add(Calendar.DAY_OF_YEAR, length.getDays());
        return expiration.getTime();
    }

    private static Purchase purchaseOf(String sku) {
        try {
            return new Purchase(new JSONObject()
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface ReceiveEntitlementsListener {
        void onReceived(Map<String, Entitlement> entitlements);

        void onError(PurchasesError error);
    }

    public interface ReceivePurchaserInfoListener {
        void onReceived(PurchaserInfo purchaserInfo);

        void onError(PurchasesError error);
    }

    public interface MakePurchaseListener {
        void onCompleted(Purchase purchase, PurchaserInfo purchaserInfo);

        void onError(PurchasesError error, boolean userCancelled);
    }
}
