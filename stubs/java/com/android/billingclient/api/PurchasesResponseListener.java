// Stand-in for Google Play Billing's com.android.billingclient.api.PurchasesResponseListener (a
// billing service; the stand-in answers unpaid): receives the account's purchases.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
