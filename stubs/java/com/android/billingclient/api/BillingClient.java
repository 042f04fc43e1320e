// Stand-in for Google Play Billing's com.android.billingclient.api.BillingClient (a billing
// service that is not rebuilt): it answers unpaid. The connection always sets up; the account's
// purchases are ownedSubscriptions, which no main code fills (only a test may add a purchase to
// act as paid); product details are made from the request; a billing flow sells nothing and never
// reports a purchase. Answers arrive later on the main thread, as the service's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    /** The subscriptions the account owns. Empty: no main code adds to it. */
    static final List<Purchase> ownedSubscriptions = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private Builder() {
        }

        /** The stand-in has no pending purchases to enable. */
        public Builder enablePendingPurchases() {
            return this;
        }

        /** The listener is never told anything: the stand-in completes no purchase. */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final BillingResult result = ready ? new BillingResult(BillingResponseCode.OK, "")
                : disconnected();
        final List<Purchase> purchases = new ArrayList<>();
        if (ready && ProductType.SUBS.equals(params.getProductType())) {
            purchases.addAll(ownedSubscriptions);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result, purchases);
            }
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final BillingResult result = ready ? new BillingResult(BillingResponseCode.OK, "")
                : disconnected();
        final List<ProductDetails> details = new ArrayList<>();
        for (int i = 0; ready && i < params.getProductList().size(); i++) {
            QueryProductDetailsParams.Product product = params.getProductList().get(i);
            details.add(new ProductDetails(product.getProductId(), product.getProductType()));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(result, details);
            }
        });
    }

    /** Sells nothing: ITEM_ALREADY_OWNED for an owned product, else BILLING_UNAVAILABLE. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        for (BillingFlowParams.ProductDetailsParams product : params.getProductDetailsParamsList()) {
            for (Purchase purchase : ownedSubscriptions) {
                if (purchase.getSkus().contains(product.getProductDetails().getProductId())) {
                    return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Product already owned");
                }
            }
        }
        return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing stand-in: nothing can be bought");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        int code = ready ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.SERVICE_DISCONNECTED;
        for (Purchase purchase : ownedSubscriptions) {
            if (ready && purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchase.setAcknowledged();
                code = BillingResponseCode.OK;
            }
        }
        final BillingResult result = new BillingResult(code, "");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected: call startConnection first");
    }
}
