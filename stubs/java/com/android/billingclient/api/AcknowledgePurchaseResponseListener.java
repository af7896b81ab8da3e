// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener (not served; a billing
// service is not rebuilt): receives the answer to BillingClient.acknowledgePurchase.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
