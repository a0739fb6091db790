// Stand-in for Google Play Billing's com.android.billingclient.api.ConsumeResponseListener (billing 3.x): the answer to consumeAsync.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
