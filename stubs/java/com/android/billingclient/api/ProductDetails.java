// Stand-in for Google Play Billing's com.android.billingclient.api.ProductDetails (a billing
// service; the stand-in answers unpaid): details made from the asked product: its id as name and,
// for a subscription, one offer whose token names the product.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class ProductDetails {
    private final String productId;
    private final List<SubscriptionOfferDetails> offers;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            offers = new ArrayList<>();
            offers.add(new SubscriptionOfferDetails("offer:" + productId));
        } else {
            offers = null;
        }
    }

    String getProductId() {
        return productId;
    }

    public String getName() {
        return productId;
    }

    /** The offers of a subscription; null for a one-time product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }

    public static class SubscriptionOfferDetails {
        private final String offerToken;

        SubscriptionOfferDetails(String offerToken) {
            this.offerToken = offerToken;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}
