// Stand-in for Google Play Billing's com.android.billingclient.api.PurchasesUpdatedListener (billing 3.x): the result of a billing flow, with the purchases made.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
