// Stand-in for Google Play Billing's com.android.billingclient.api.BillingFlowParams (billing 3.x): the
// product a billing flow is launched for.
package com.android.billingclient.api;

public class BillingFlowParams {
    private SkuDetails skuDetails;

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String getSku() {
        return skuDetails == null ? null : skuDetails.getSku();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
