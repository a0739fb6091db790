// Stand-in for Google Play Billing's com.android.billingclient.api.PurchaseHistoryResponseListener (billing 3.x): the answer to queryPurchaseHistoryAsync.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
