// Stand-in for Google Play's in-app billing service (com.android.vending.billing, part of the Play Store
// app and not served by any registry). A billing service is not rebuilt: a purchase that the app starts
// is only recorded as pending and stays unpaid, so it never completes and nothing becomes owned. Only a
// test's own call to setPaid marks a purchase as paid; nothing in the app, a setting or the start does.
// The backend stand-in asks it (isPaid) whether a purchase the app reports was paid.
package com.android.vending.billing;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Extras of the purchase screen's result. */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /** The purchase screen that getBuyIntent points at; it carries the purchase's token. */
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final String EXTRA_PURCHASE_TOKEN = "purchase_token";

    private static final int STATE_PENDING = 0;
    private static final int STATE_PAID = 1;
    private static final int STATE_CONSUMED = 2;

    private static InAppBillingService instance;

    private static class Purchase {
        String packageName;
        String productId;
        String orderId;
        String token;
        String developerPayload;
        long time;
        int state = STATE_PENDING;

        String toJson() {
            try {
                return new JSONObject()
                        .put("orderId", orderId)
                        .put("packageName", packageName)
                        .put("productId", productId)
                        .put("purchaseTime", time)
                        .put("purchaseState", 0)
                        .put("developerPayload", developerPayload)
                        .put("purchaseToken", token)
                        .toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Every purchase started in this process, by token, in the order started. */
    private final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();
    private int orderCount;

    public static synchronized InAppBillingService getInstance() {
        if (instance == null) {
            instance = new InAppBillingService();
        }
        return instance;
    }

    /**
     * Records a pending, unpaid purchase and returns the intent of the store's purchase screen. There
     * is no such screen here, so the activity that starts it gets no result unless a test calls
     * setPaid and hands the returned intent back.
     */
    public synchronized Intent getBuyIntent(String packageName, String productId, String developerPayload) {
        Purchase purchase = new Purchase();
        purchase.packageName = packageName;
        purchase.productId = productId;
        purchase.developerPayload = developerPayload;
        purchase.orderId = "ORDER." + (++orderCount);
        purchase.token = UUID.randomUUID().toString();
        purchase.time = System.currentTimeMillis();
        purchases.put(purchase.token, purchase);
        return new Intent(ACTION_PURCHASE).putExtra(EXTRA_PURCHASE_TOKEN, purchase.token);
    }

    /** The purchase data (JSON) of each purchase of the package that is paid and not consumed. */
    public synchronized List<String> getPurchases(String packageName) {
        List<String> owned = new ArrayList<String>();
        for (Purchase purchase : purchases.values()) {
            if (purchase.state == STATE_PAID && purchase.packageName.equals(packageName)) {
                owned.add(purchase.toJson());
            }
        }
        return owned;
    }

    /** Uses up an owned purchase; anything not paid, or already consumed, is not owned. */
    public synchronized int consumePurchase(String packageName, String purchaseToken) {
        Purchase purchase = purchases.get(purchaseToken);
        if (purchase == null || purchase.state != STATE_PAID || !purchase.packageName.equals(packageName)) {
            return RESULT_ITEM_NOT_OWNED;
        }
        purchase.state = STATE_CONSUMED;
        return RESULT_OK;
    }

    /**
     * What the store tells the seller's server about an order (the server asks, as a real server asks the
     * store): whether this order of productId with this token was paid, consumed or not.
     */
    public synchronized boolean isPaid(String productId, String orderId, String purchaseToken) {
        Purchase purchase = purchases.get(purchaseToken);
        return purchase != null && purchase.state != STATE_PENDING && purchase.productId.equals(productId)
                && purchase.orderId.equals(orderId);
    }

    /**
     * For tests only: marks the latest pending purchase of productId as paid and returns the result
     * the store's purchase screen hands back (deliver it to the activity with RESULT_OK). Null when no
     * purchase of productId is pending.
     */
    public synchronized Intent setPaid(String productId) {
        Purchase latest = null;
        for (Purchase purchase : purchases.values()) {
            if (purchase.state == STATE_PENDING && purchase.productId.equals(productId)) {
                latest = purchase;
            }
        }
        if (latest == null) {
            return null;
        }
        latest.state = STATE_PAID;
        return new Intent()
                .putExtra(RESPONSE_CODE, RESULT_OK)
                .putExtra(INAPP_PURCHASE_DATA, latest.toJson())
                .putExtra(INAPP_DATA_SIGNATURE, "");
    }
}
