// Stand-in for Google Play Billing's com.android.billingclient.api.SkuDetails (billing 3.x): a product's
// store listing, read from its JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        // Checks only that the text parses; Play Billing also throws IllegalArgumentException for
        // an empty productId or type.
        new JSONObject(jsonSkuDetails);
        this.originalJson = jsonSkuDetails;
    }

    private JSONObject json() {
        try {
            return new JSONObject(originalJson);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public String getSku() {
        return json().optString("productId");
    }

    public String getType() {
        return json().optString("type");
    }

    public String getPrice() {
        return json().optString("price");
    }

    public long getPriceAmountMicros() {
        return json().optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return json().optString("price_currency_code");
    }

    public String getTitle() {
        return json().optString("title");
    }

    public String getDescription() {
        return json().optString("description");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + originalJson;
    }
}
