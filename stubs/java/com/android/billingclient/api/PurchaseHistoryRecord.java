// Stand-in for Google Play Billing's com.android.billingclient.api.PurchaseHistoryRecord (billing 3.x):
// the most recent purchase of a SKU, read from its original JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryRecord {
    private final String originalJson;
    private final String signature;

    public PurchaseHistoryRecord(String jsonPurchaseInfo, String signature) throws JSONException {
        new JSONObject(jsonPurchaseInfo);
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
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

    public long getPurchaseTime() {
        return json().optLong("purchaseTime");
    }

    public String getPurchaseToken() {
        JSONObject json = json();
        return json.optString("token", json.optString("purchaseToken"));
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
