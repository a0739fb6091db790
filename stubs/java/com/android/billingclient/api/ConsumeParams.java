// Stand-in for Google Play Billing's com.android.billingclient.api.ConsumeParams (billing 3.x): the purchase token
// it applies to.
package com.android.billingclient.api;

public class ConsumeParams {
    private String purchaseToken;

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return params;
        }
    }
}
