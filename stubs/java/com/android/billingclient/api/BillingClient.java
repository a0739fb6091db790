// Stand-in for Google Play Billing's com.android.billingclient.api.BillingClient (billing 3.x). There is no
// store here: it lists a fixed catalogue (three coin packs, two premium subscriptions) and answers unpaid,
// so a billing flow ends with USER_CANCELED and nothing is owned. Only test code in this package may set
// `paid`; then a flow ends with a purchase whose signature is the hex HMAC-SHA256 of its original JSON
// under the key "stub-billing-key". Answers are delivered on the main looper, as the real client does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BillingClient {
    /** Set by test code only: true lets billing flows end in a purchase. */
    static boolean paid;
    /** Purchases made and not yet consumed, and every purchase made, shared by all clients. */
    static final List<Purchase> owned = new ArrayList<>();
    static final List<Purchase> history = new ArrayList<>();
    private static int orders;

    /** Back to unpaid with nothing owned (for test code). */
    static void reset() {
        paid = false;
        owned.clear();
        history.clear();
    }

    private static final String[][] CATALOGUE = {
            {"coins_small_amount", SkuType.INAPP, "$0.99", "990000", "100 Memecoins", "A small pack of coins"},
            {"coins_medium_amount", SkuType.INAPP, "$3.99", "3990000", "500 Memecoins", "A medium pack of coins"},
            {"coins_big_amount", SkuType.INAPP, "$9.99", "9990000", "2000 Memecoins", "A big pack of coins"},
            {"monthly_premium", SkuType.SUBS, "$2.99", "2990000", "Premium (monthly)", "No ads, one month"},
            {"yearly_premium", SkuType.SUBS, "$19.99", "19990000", "Premium (yearly)", "No ads, one year"},
    };

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The flag is ignored here; the library's build throws IllegalArgumentException unless
         * pending purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Unlike the library, which binds to the Play Store service and can fail, this marks the
     * client ready at once and always answers OK; onBillingServiceDisconnected is never called.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!ready) {
            main.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null));
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        for (String[] sku : CATALOGUE) {
            if (sku[1].equals(params.getSkuType()) && params.getSkusList().contains(sku[0])) {
                details.add(skuDetails(sku));
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    /**
     * No purchase screen appears and the activity is ignored. Because owned is static, an SKU
     * bought through any client answers ITEM_ALREADY_OWNED on every other client until it is
     * consumed.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        SkuDetails sku = params.getSkuDetails();
        if (sku == null) return result(BillingResponseCode.DEVELOPER_ERROR);
        if (!paid) {
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        } else if (find(sku.getSku()) != null) {
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null));
        } else {
            Purchase purchase = newPurchase(sku);
            owned.add(purchase);
            history.add(purchase);
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases));
        }
        return result(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), ofType(owned, skuType));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        Map<String, PurchaseHistoryRecord> latest = new LinkedHashMap<>();
        for (Purchase purchase : ofType(history, skuType)) {
            try {
                latest.put(purchase.getSku(), new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        int code = ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        main.post(() -> responseListener.onPurchaseHistoryResponse(result(code), ready ? new ArrayList<>(latest.values()) : null));
    }

    /**
     * Acknowledging here does not check isReady, while the library answers SERVICE_DISCONNECTED on
     * a client that is not connected. A match replaces the owned copy with re-signed JSON, but
     * history keeps the unacknowledged one.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (int i = 0; i < owned.size(); i++) {
            if (owned.get(i).getPurchaseToken().equals(params.getPurchaseToken())) {
                owned.set(i, signed(owned.get(i).getOriginalJson(), "acknowledged", true));
                code = BillingResponseCode.OK;
            }
        }
        int answer = code;
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result(answer)));
    }

    /**
     * Like acknowledgePurchase, this works on a client that is not connected, where the library
     * would answer SERVICE_DISCONNECTED.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        boolean removed = false;
        for (int i = owned.size() - 1; i >= 0; i--) {
            if (owned.get(i).getPurchaseToken().equals(token)) {
                owned.remove(i);
                removed = true;
            }
        }
        int code = removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> responseListener.onConsumeResponse(result(code), token));
    }

    private static Purchase find(String sku) {
        for (Purchase purchase : owned) {
            if (purchase.getSku().equals(sku)) return purchase;
        }
        return null;
    }

    private static List<Purchase> ofType(List<Purchase> purchases, String skuType) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (skuType.equals(typeOf(purchase.getSku()))) list.add(purchase);
        }
        return list;
    }

    private static String typeOf(String sku) {
        for (String[] entry : CATALOGUE) {
            if (entry[0].equals(sku)) return entry[1];
        }
        return null;
    }

    private static SkuDetails skuDetails(String[] sku) {
        try {
            JSONObject json = new JSONObject()
                    .put("productId", sku[0]).put("type", sku[1]).put("price", sku[2])
                    .put("price_amount_micros", Long.parseLong(sku[3])).put("price_currency_code", "USD")
                    .put("title", sku[4]).put("description", sku[5]);
            return new SkuDetails(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Purchase newPurchase(SkuDetails sku) {
        orders++;
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", String.format("GPA.0000-0000-0000-%05d", orders))
                    .put("packageName", context.getPackageName())
                    .put("productId", sku.getSku())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", tokenOf("stub-purchase-token-" + sku.getSku() + "-" + orders))
                    .put("autoRenewing", SkuType.SUBS.equals(sku.getType()))
                    .put("acknowledged", false);
            return signed(json.toString(), null, false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Purchase signed(String originalJson, String key, boolean value) {
        try {
            if (key != null) originalJson = new JSONObject(originalJson).put(key, value).toString();
            return new Purchase(originalJson, hmac(originalJson));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A purchase token the stub server can check on its own: {@code <id>.<hex HMAC-SHA256 of id>}. */
    private static String tokenOf(String id) {
        return id + "." + hmac(id);
    }

    private static String hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec("stub-billing-key".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
