// Stand-in for Play Billing's BillingClient (the library is not served here). It talks to no store:
// setup succeeds, the store lists each subscription the app asks about (one offer: a 14-day free
// trial, then a recurring price), holds no purchases for this account, and a purchase flow ends
// without a purchase (USER_CANCELED), so every user stays unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ERROR = 6;
        public static final int DEVELOPER_ERROR = 5;
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
        public static final String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        Builder(Context context) {}

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            if (ProductType.SUBS.equals(product.productType)) details.add(subscription(product.productId));
        }
        main.post(() -> responseListener.onProductDetailsResponse(
                BillingResult.of(BillingResponseCode.OK, ""), details));
    }

    /** The store's listing of a subscription: yearly ids bill per year, the others per month. */
    private static ProductDetails subscription(String productId) {
        boolean yearly = productId.contains("year");
        ProductDetails.PricingPhase trial = new ProductDetails.PricingPhase("Free", 0L, "P14D");
        ProductDetails.PricingPhase recurring = yearly
                ? new ProductDetails.PricingPhase("$249.99", 249_990_000L, "P1Y")
                : new ProductDetails.PricingPhase("$24.99", 24_990_000L, "P1M");
        ProductDetails.SubscriptionOfferDetails offer = new ProductDetails.SubscriptionOfferDetails(
                productId + ":offer", new ProductDetails.PricingPhases(Arrays.asList(trial, recurring)));
        return new ProductDetails(productId, productId, Collections.singletonList(offer));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        main.post(() -> responseListener.onQueryPurchasesResponse(
                BillingResult.of(BillingResponseCode.OK, ""), Collections.emptyList()));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        main.post(() -> listener.onPurchasesUpdated(
                BillingResult.of(BillingResponseCode.USER_CANCELED, "No store on this device"), null));
        return BillingResult.of(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(BillingResult.of(BillingResponseCode.OK, "")));
    }
}
