// Stand-in for Google Play Billing's com.android.billingclient.api.SkuDetailsResponseListener (billing 3.x): the answer to querySkuDetailsAsync.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
