// Stand-in for Google Play Billing's com.android.billingclient.api.AcknowledgePurchaseResponseListener (billing 3.x): the answer to acknowledgePurchase.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
