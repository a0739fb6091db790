// Stand-in for Google Play Billing's com.android.billingclient.api.AcknowledgePurchaseParams (billing 3.x): the purchase token
// it applies to.
package com.android.billingclient.api;

/**
 * Unlike the library, build accepts a missing token instead of throwing.
 */
public class AcknowledgePurchaseParams {
    private String purchaseToken;

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return params;
        }
    }
}
