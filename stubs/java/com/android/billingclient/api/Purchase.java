// Stand-in for Google Play Billing's com.android.billingclient.api.Purchase (billing 3.x): a purchase
// read from its original JSON; the billing stand-in signs that JSON (see BillingClient).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final String originalJson;
    private final String signature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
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

    public String getOrderId() {
        return json().optString("orderId");
    }

    public String getPackageName() {
        return json().optString("packageName");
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

    public int getPurchaseState() {
        return json().optInt("purchaseState", 1) == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return json().optBoolean("acknowledged", true);
    }

    public boolean isAutoRenewing() {
        return json().optBoolean("autoRenewing");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchaseList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchaseList) {
            this.billingResult = billingResult;
            this.purchaseList = purchaseList;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchaseList;
        }
    }
}
