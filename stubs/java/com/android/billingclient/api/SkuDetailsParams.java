// Stand-in for Google Play Billing's com.android.billingclient.api.SkuDetailsParams (billing 3.x): the SKUs
// and SKU type querySkuDetailsAsync asks for.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    private String skuType;
    private List<String> skusList = new ArrayList<>();

    public String getSkuType() {
        return skuType;
    }

    public List<String> getSkusList() {
        return skusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            params.skusList = new ArrayList<>(skusList);
            return this;
        }

        public Builder setType(String type) {
            params.skuType = type;
            return this;
        }

        /**
         * No checks here; Play Billing throws IllegalArgumentException when the SKU type or list
         * is unset.
         */
        public SkuDetailsParams build() {
            return params;
        }
    }
}
