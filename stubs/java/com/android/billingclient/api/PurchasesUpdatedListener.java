// Stand-in for Google Play Billing's com.android.billingclient.api.PurchasesUpdatedListener (a
// billing service; the stand-in answers unpaid): told of purchases made in a billing flow (the
// stand-in never makes one).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
