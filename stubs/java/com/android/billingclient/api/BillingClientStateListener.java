// Stand-in for Google Play Billing's com.android.billingclient.api.BillingClientStateListener (a
// billing service; the stand-in answers unpaid): told when the connection is set up.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
