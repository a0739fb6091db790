package com.android.billingclient.api;

/** Test access to the billing stand-in: pay or not, what is still owned (not consumed), back to unpaid. */
public final class TestBilling {
    public static void pay() {
        BillingClient.paid = true;
    }

    public static int owned() {
        return BillingClient.owned.size();
    }

    /** A subscription bought in the store earlier, known only to the purchase history. */
    public static void bought(String sku) throws Exception {
        BillingClient client = BillingClient.newBuilder(org.robolectric.RuntimeEnvironment.getApplication()).setListener((r, p) -> { }).build();
        client.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult r) { }

            public void onBillingServiceDisconnected() { }
        });
        pay();
        client.launchBillingFlow(null, BillingFlowParams.newBuilder().setSkuDetails(new SkuDetails(
                new org.json.JSONObject().put("productId", sku).put("type", BillingClient.SkuType.SUBS).toString())).build());
        BillingClient.owned.clear();
        BillingClient.paid = false;
    }

    public static void reset() {
        BillingClient.reset();
    }
}
