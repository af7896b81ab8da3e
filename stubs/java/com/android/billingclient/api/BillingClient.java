// Stand-in for Google Play Billing's BillingClient (not served; a billing service is not rebuilt).
// It answers on the main thread: connection OK, details for every product asked for, the owned
// purchases a test gave (none by default), and an unpaid (USER_CANCELED) billing flow.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BillingClient {

    private static final String TAG = "BillingClient";

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    // Owned purchases by product type, as a test gave them.
    private static final Map<String, List<Purchase>> ownedPurchases = new HashMap<>();

    // Outcome of the next billing flow only; null means the default USER_CANCELED answer.
    private static BillingResult nextFlowResult;
    private static List<Purchase> nextFlowPurchases;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        /**
         * Pending purchases always reach the listener here; there is nothing to switch on.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("a PurchasesUpdatedListener is required");
            }
            return new BillingClient(listener);
        }
    }

    /**
     * Ready from the moment the setup answer is delivered until endConnection.
     */
    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * One ProductDetails for each product asked for; a subscription gets one offer with a fresh
     * token.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!ready) {
            post(() -> listener.onProductDetailsResponse(
                    new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<>()));
            return;
        }
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            List<ProductDetails.SubscriptionOfferDetails> offers = null;
            if (ProductType.SUBS.equals(product.productType)) {
                offers = Collections.singletonList(
                        new ProductDetails.SubscriptionOfferDetails(UUID.randomUUID().toString()));
            }
            details.add(new ProductDetails(product.productId, offers));
        }
        post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!ready) {
            post(() -> listener.onQueryPurchasesResponse(
                    new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<>()));
            return;
        }
        List<Purchase> owned;
        synchronized (BillingClient.class) {
            owned = new ArrayList<>(ownedPurchases.getOrDefault(params.productType, Collections.emptyList()));
        }
        post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned));
    }

    /**
     * The flow is accepted at once (OK); its outcome then reaches the PurchasesUpdatedListener.
     * Nobody pays here, so that is USER_CANCELED unless a test set the outcome of this flow.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        for (BillingFlowParams.ProductDetailsParams product : params.productDetailsParamsList) {
            Log.d(TAG, "billing flow for " + product.productDetails.getProductId()
                    + (product.offerToken != null ? " (offer " + product.offerToken + ")" : ""));
        }
        BillingResult result = new BillingResult(BillingResponseCode.USER_CANCELED);
        List<Purchase> purchases = null;
        synchronized (BillingClient.class) {
            if (nextFlowResult != null) {
                result = nextFlowResult;
                purchases = nextFlowPurchases;
                nextFlowResult = null;
                nextFlowPurchases = null;
            }
        }
        final BillingResult outcome = result;
        final List<Purchase> bought = purchases;
        post(() -> purchasesUpdatedListener.onPurchasesUpdated(outcome, bought));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        post(() -> listener.onConsumeResponse(new BillingResult(code), params.purchaseToken));
    }

    // ---- Test side: only a test calls these, to play the store. ----

    /**
     * Sets the owned purchases answered for one product type (ProductType.INAPP or SUBS); an empty
     * list clears them.
     */
    public static synchronized void setOwnedPurchases(String productType, List<Purchase> purchases) {
        ownedPurchases.put(productType, new ArrayList<>(purchases));
    }

    /**
     * Sets the outcome of the next billing flow only: a response code and the purchases (null for
     * none), as the PurchasesUpdatedListener will get them.
     */
    public static synchronized void setNextBillingFlowResult(int responseCode, List<Purchase> purchases) {
        nextFlowResult = new BillingResult(responseCode);
        nextFlowPurchases = purchases == null ? null : new ArrayList<>(purchases);
    }

    // ---- End of test side. ----

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
