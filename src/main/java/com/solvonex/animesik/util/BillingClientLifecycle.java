package com.solvonex.animesik.util;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.solvonex.animesik.data.Product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The application's one billing client. Each screen adds it to its lifecycle and observes the
 * LiveData below: the SKU maps of the in-app coin products and of the premium subscriptions, the
 * purchases the store reports, the subscription history, consumes and errors.
 */
public class BillingClientLifecycle implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {

    private static final String TAG = "BillingLifecycle";
    private static final List<String> INAPP_SKUS = Arrays.asList(Product.COINS_SMALL, Product.COINS_MEDIUM, Product.COINS_BIG);
    private static final List<String> SUBS_SKUS = Arrays.asList(Product.PREMIUM_MONTH, Product.PREMIUM_YEAR);

    private static volatile BillingClientLifecycle INSTANCE;

    /** Set each time the client is connected; screens query the store from it. */
    public MutableLiveData<Boolean> billingReadyEvent = new MutableLiveData<>();
    public MutableLiveData<HashMap<String, SkuDetails>> inAppSkusWithSkuDetails = new MutableLiveData<>();
    public MutableLiveData<HashMap<String, SkuDetails>> subsSkusWithSkuDetails = new MutableLiveData<>();
    /** Purchases made through a billing flow or still owned. */
    public SingleLiveEvent<List<Purchase>> purchaseUpdateEvent = new SingleLiveEvent<>();
    /** The subscription purchase history, for restoring an expired premium subscription. */
    public SingleLiveEvent<List<PurchaseHistoryRecord>> purchaseHistoryEvent = new SingleLiveEvent<>();
    /** The purchase token of each finished consume. */
    public SingleLiveEvent<String> consumeEvent = new SingleLiveEvent<>();
    /** false when a billing step ended without a result; true when it failed but a query follows. */
    public SingleLiveEvent<Boolean> errorEvent = new SingleLiveEvent<>();

    private final Application app;
    private BillingClient billingClient;

    private BillingClientLifecycle(Application app) {
        this.app = app;
    }

    public static BillingClientLifecycle getInstance(Application app) {
        // One per application: a new application (as each test has) gets its own client and events.
        if (INSTANCE == null || INSTANCE.app != app) {
            synchronized (BillingClientLifecycle.class) {
                if (INSTANCE == null || INSTANCE.app != app) {
                    INSTANCE = new BillingClientLifecycle(app);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Connects on the first screen's creation. The connection is shared by every screen of the
     * application, so a screen's end does not close it.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        Log.d(TAG, "ON_CREATE");
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(app).setListener(this).enablePendingPurchases().build();
        }
        // A screen created while the client is connected still gets its ready event.
        if (billingClient.isReady()) {
            billingReadyEvent.postValue(true);
        } else {
            billingClient.startConnection(this);
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Log.d(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            querySkuDetails();
            billingReadyEvent.postValue(true);
        } else {
            errorEvent.postValue(false);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");
    }

    /** Loads the store listings of the coin products and of the subscriptions. */
    public void querySkuDetails() {
        querySkuDetails(BillingClient.SkuType.INAPP, INAPP_SKUS, inAppSkusWithSkuDetails);
        querySkuDetails(BillingClient.SkuType.SUBS, SUBS_SKUS, subsSkusWithSkuDetails);
    }

    private void querySkuDetails(String type, List<String> skus, MutableLiveData<HashMap<String, SkuDetails>> target) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(type).setSkusList(skus).build();
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                HashMap<String, SkuDetails> map = new HashMap<>();
                for (SkuDetails skuDetails : skuDetailsList) {
                    map.put(skuDetails.getSku(), skuDetails);
                }
                target.postValue(map);
            } else {
                errorEvent.postValue(false);
            }
        });
    }

    /** The products to buy and the purchases still owned. */
    public void queryAvailablePurchases() {
        querySkuDetails();
        queryPurchases();
    }

    /** Reports the owned purchases not yet acknowledged or consumed through purchaseUpdateEvent. */
    public void queryPurchases() {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : ownedPurchases()) {
            if (!purchase.isAcknowledged()) {
                purchases.add(purchase);
            }
        }
        purchaseUpdateEvent.postValue(purchases);
    }

    private List<Purchase> ownedPurchases() {
        List<Purchase> purchases = new ArrayList<>();
        for (String type : new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
            Purchase.PurchasesResult result = billingClient.queryPurchases(type);
            if (result.getPurchasesList() != null) {
                purchases.addAll(result.getPurchasesList());
            }
        }
        return purchases;
    }

    public void queryPurchaseHistory() {
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, (billingResult, records) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                purchaseHistoryEvent.postValue(records);
            }
        });
    }

    /** Returns the billing flow's response code. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        return billingClient.launchBillingFlow(activity, params).getResponseCode();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            purchaseUpdateEvent.postValue(purchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            errorEvent.postValue(true);
            queryPurchases();
        } else {
            errorEvent.postValue(false);
        }
    }

    public void acknowledgePurchase(String purchaseToken) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.acknowledgePurchase(params, billingResult ->
                Log.d(TAG, "acknowledgePurchase: " + billingResult.getResponseCode()));
    }

    public void consumePurchase(Purchase purchase) {
        consumePurchase(purchase.getPurchaseToken());
    }

    public void consumePurchase(String purchaseToken) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.consumeAsync(params, (billingResult, token) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                consumeEvent.postValue(token);
            } else {
                errorEvent.postValue(false);
            }
        });
    }

    /** Consumes every owned purchase, so that products can be bought again. */
    public void consumePurchases() {
        for (Purchase purchase : ownedPurchases()) {
            consumePurchase(purchase);
        }
    }
}
