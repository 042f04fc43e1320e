// Stand-in for Google Play Billing's
// com.android.billingclient.api.AcknowledgePurchaseResponseListener (a billing service; the stand-
// in answers unpaid): told the result of an acknowledgement.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
