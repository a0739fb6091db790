// Stand-in for Google Play Billing's com.android.billingclient.api.BillingClientStateListener (billing 3.x):
// told when the connection to the store is set up or lost.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
