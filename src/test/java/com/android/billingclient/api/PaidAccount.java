package com.android.billingclient.api;

import org.json.JSONException;

/**
 * Test code only: makes the billing stand-in's account own a subscription, so that a test can act
 * as a paying user. The stand-in itself answers unpaid.
 */
public final class PaidAccount {
    private PaidAccount() {
    }

    public static void subscribe(String productId) throws JSONException {
        BillingClient.ownedSubscriptions.add(new Purchase("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"test-token\"}", ""));
    }

    public static void cancel() {
        BillingClient.ownedSubscriptions.clear();
    }
}
