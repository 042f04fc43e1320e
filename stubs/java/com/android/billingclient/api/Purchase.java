// Stand-in for Google Play Billing's com.android.billingclient.api.Purchase (a billing service;
// the stand-in answers unpaid): one purchase of the account, read from its JSON text. The
// stand-in's JSON holds "productId", "purchaseToken", "purchaseState" (a PurchaseState value,
// PURCHASED when absent) and "acknowledged".
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    private final String originalJson;
    private final ArrayList<String> productIds = new ArrayList<>();
    private final String purchaseToken;
    private final int purchaseState;
    private boolean acknowledged;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        originalJson = jsonPurchaseInfo;
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        if (json.has("productId")) {
            productIds.add(json.getString("productId"));
        }
        purchaseToken = json.optString("purchaseToken");
        purchaseState = json.optInt("purchaseState", PurchaseState.PURCHASED);
        acknowledged = json.optBoolean("acknowledged");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    /** The product ids of this purchase. */
    public ArrayList<String> getSkus() {
        return new ArrayList<>(productIds);
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    void setAcknowledged() {
        acknowledged = true;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
