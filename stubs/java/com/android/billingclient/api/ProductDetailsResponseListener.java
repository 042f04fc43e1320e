// Stand-in for Google Play Billing's com.android.billingclient.api.ProductDetailsResponseListener
// (a billing service; the stand-in answers unpaid): receives the details of the asked products.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
