/*
 * Shows the premium subscription screen with a monthly and a yearly plan, and runs purchases
 * through the application's shared billing lifecycle object. Billing results arrive as observed
 * LiveData events. Readiness triggers a purchase query, product details fill skuDetailsList and
 * the price labels, and purchase updates are stored in preferences and then sent to the server for
 * verification. After a successful verification reply the returned account is stored, the purchase
 * is consumed and cleared, RESULT_OK is set, and the screen closes if the user started the
 * purchase here. When the stored account has no token, subscribing first creates an account on the
 * server.
 */
package com.solvonex.animesik.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.lifecycle.Observer;

import com.google.gson.Gson;
import com.android.volley.VolleyError;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.BillingFlowParams;
import com.solvonex.animesik.AnimesikApplication;
import com.solvonex.animesik.R;
import com.solvonex.animesik.api.LogErrorListener;
import com.solvonex.animesik.api.LogListener;
import com.solvonex.animesik.api.LogResponseListener;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.api.response.Subscription;
import com.solvonex.animesik.api.response.WrappedResponse;
import com.solvonex.animesik.data.Product;
import com.solvonex.animesik.util.AnalyticsLogger;
import com.solvonex.animesik.util.BillingClientLifecycle;
import com.solvonex.animesik.util.LocaleUtils;
import com.solvonex.animesik.util.NetworkErrorHandler;
import com.solvonex.animesik.util.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PremiumActivity extends BaseMediaActivity {
    private static final String TAG = "BillingLifecyclePremium";

    private View monthlyView;
    private View yearlyView;
    private View subscribeButton;
    /**
     * Tracks which plan view is highlighted so the previous one can be deselected.
     * onSubscribeClicked reads monthlyView.isSelected() rather than this field.
     */
    private View selectedPlanView;
    private TextView monthPriceView;
    private TextView yearPriceView;
    private TextView yearMonthView;
    private TextView descriptionView;
    private TextView trialSubtitleView;
    private AppPreferences session;
    private BillingClientLifecycle billingLifecycle;
    private ScrollView scrollView;
    private Group premiumGroup;
    /**
     * Set only by a subscribe click. A stored purchase verified without one, for example after
     * prices load, still updates the account and sets RESULT_OK but leaves the screen open.
     */
    private boolean finishOnVerified;
    /**
     * Starts empty and only grows. It holds details from both the subscription query and the
     * in-app query, and launchPurchase and the price helpers read from it.
     */
    private List<SkuDetails> skuDetailsList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        session = new AppPreferences(this);

        scrollView = findViewById(R.id.scroll_view);
        monthlyView = findViewById(R.id.ll_month);
        yearlyView = findViewById(R.id.ll_year);
        subscribeButton = findViewById(R.id.ll_subscribe);
        descriptionView = findViewById(R.id.description_text);
        monthPriceView = findViewById(R.id.tv_month_price);
        yearPriceView = findViewById(R.id.tv_year_price);
        trialSubtitleView = findViewById(R.id.premium_start_trial_subtitle);
        yearMonthView = findViewById(R.id.tv_year_month);
        premiumGroup = findViewById(R.id.group_premium);
        ImageView closeButton = findViewById(R.id.iv_close);

        // The trial subtitle is hidden when the layout leaves its text empty.
        if (trialSubtitleView.getText().toString().isEmpty()){
            trialSubtitleView.setVisibility(View.GONE);
        }
        closeButton.setOnClickListener(this::onCloseClicked);
        // With an active subscription the plan group is hidden and a congratulation text is shown.
        // Otherwise the plans and the offer text are shown.
        if (session.hasActiveSubscription()){
            premiumGroup.setVisibility(View.GONE);
            descriptionView.setText(R.string.congrats_you_have_premium);
        }else {
            premiumGroup.setVisibility(View.VISIBLE);
            descriptionView.setText(R.string.Access_everything_for);
        }

        monthlyView.setOnClickListener(this::onMonthlySelected);
        yearlyView.setOnClickListener(this::onYearlySelected);
        subscribeButton.setOnClickListener(this::onSubscribeClicked);

        // Monthly is the default plan until the user taps the yearly view.
        selectedPlanView = monthlyView;
        selectedPlanView.setSelected(true);

        setupProgress();
        // The progress indicator stays up until prices load, a purchase update or consume event
        // arrives, or errorEvent emits false.
        showProgress();

        // The result is discarded here. onBillingReady calls it again and acts on its value.
        hasExpiredSubscription();

        billingLifecycle = ((AnimesikApplication) getApplication()).billingClientLifecycle;
        // Registering the shared billing object as an observer passes this activity's lifecycle
        // events to it.
        getLifecycle().addObserver(billingLifecycle);

        billingLifecycle.billingReadyEvent.observe(this, this::onBillingReady);
        // Subscription and in-app details both go through onSkuDetailsChanged, so both are
        // appended to skuDetailsList.
        billingLifecycle.subsSkusWithSkuDetails.observe(this, new Observer<HashMap<String, SkuDetails>>() {
            @Override
            public void onChanged(HashMap<String, SkuDetails> skusWithSkuDetails) {
                onSkuDetailsChanged(skusWithSkuDetails);
            }
        });
        billingLifecycle.inAppSkusWithSkuDetails.observe(this, new Observer<HashMap<String, SkuDetails>>() {
            @Override
            public void onChanged(HashMap<String, SkuDetails> skusWithSkuDetails) {
                onSkuDetailsChanged(skusWithSkuDetails);
            }
        });
        billingLifecycle.purchaseUpdateEvent.observe(this, new Observer<List<Purchase>>() {
            @Override
            public void onChanged(List<Purchase> purchases) {
                Log.d(TAG, "onChanged: purchaseUpdateEvent");
                // The indicator is hidden on every purchase update, even when the list is null.
                // Each purchase is handed to handlePurchase in list order.
                hideProgress();

                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
            }
        });
        billingLifecycle.purchaseHistoryEvent.observe(this, new Observer<List<PurchaseHistoryRecord>>() {
            @Override
            public void onChanged(List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                Log.d(TAG, "onChanged: purchasesEvent");

                if (purchaseHistoryRecordList != null){
                    for (PurchaseHistoryRecord record : purchaseHistoryRecordList){
                        // Each history record is sent for server verification. This event follows
                        // the queryPurchaseHistory call that onBillingReady makes for an expired
                        // subscription.
                        verifyPurchaseRecord(record);

                    }
                }
            }
        });
        billingLifecycle.consumeEvent.observe(this, this::onConsumeEvent);
        billingLifecycle.errorEvent.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean state) {
                Log.d(TAG, "onChanged: errorEvent");
                // Only a false value hides the progress indicator. A null or true value leaves it
                // shown.
                if (state == null || state){

                }else {
                    hideProgress();
                }
            }
        });
    }

    private void onSkuDetailsChanged(HashMap<String, SkuDetails> skusWithSkuDetails) {
        Log.d(TAG, "onChanged: skusWithSkuDetails");
        Log.i(TAG, "onSkuDetailsResponse: count " + skusWithSkuDetails.size());
        if (skusWithSkuDetails != null){
            // The map's values are copied into a new list and appended through addSkuDetails.
            addSkuDetails(new ArrayList<>(skusWithSkuDetails.values()));
        }
    }

    /**
     * Entries are appended, never replaced, so repeated emissions add further copies. Lookups use
     * the first match. Prices refresh once any held entry has getType() equal to "subs".
     */
    public void addSkuDetails(List<SkuDetails> skuDetailsList) {
        if (this.skuDetailsList != null) {
            boolean isSubs = false;
            this.skuDetailsList.addAll(skuDetailsList);
            for (SkuDetails skuDetails : this.skuDetailsList) {
                if (skuDetails.getType().equals("subs")) {
                    isSubs = true;
                }
            }
            Log.d(TAG, "products: subs" + isSubs);
            if (isSubs) {
                refreshPrices();
            }
        }

    }

    /**
     * Returns null while no details are loaded or when productId has no entry. Otherwise it
     * returns getPrice() of the first match.
     */
    private String getPrice(String productId) {
        if (skuDetailsList != null && skuDetailsList.size() > 0) {
            if (findSkuDetails(skuDetailsList, productId) != null) {
                Product product = new Product(
                        findSkuDetails(skuDetailsList, productId), productId);
                return product.getSkuDetails().getPrice();
            }
        }
        return null;
    }

    private void handlePurchase(Purchase purchase) {
        Log.d(TAG, "handlePurchase: ");
        Log.d(TAG, "handlePurchase: from prefs");

        // The purchase is stored in preferences first. verifyStoredPurchase reads it from there,
        // and it stays stored until a successful verification or a consume event clears it.
        session.setPurchase(purchase);
        verifyStoredPurchase();

    }

    private void onCloseClicked(View view){
        onBackPressed();
    }

    private void onMonthlySelected(View view){
        // Tapping the plan that is already selected does nothing, so the switch event is logged
        // only on a real change.
        if (!view.isSelected()){
            selectedPlanView.setSelected(false);
            view.setSelected(true);
            selectedPlanView = view;
            AnalyticsLogger.logSimpleEvent(this, "switch_to_monthly");
        }
    }

    private void onYearlySelected(View view){
        if (!view.isSelected()){
            selectedPlanView.setSelected(false);
            view.setSelected(true);
            selectedPlanView = view;
            AnalyticsLogger.logSimpleEvent(this, "switch_to_yearly");
        }
    }

    private void onSubscribeClicked(View view){
        // The handler runs only when restrictDoubleTap() returns false.
        if (!restrictDoubleTap()) {
            // Set before any request so that a later successful verification closes the screen.
            finishOnVerified = true;
            if (monthlyView.isSelected()) {

                AnalyticsLogger.logActivityEvent(this, "subscribe_now",
                        "type", "monthly");

                // With a token the purchase launches at once. Without one, an account is created
                // using the device language and country, the reply JSON is parsed with Gson and
                // stored, and only then does the purchase launch.
                if (session.getAccount().getToken() != null) {
                    launchPurchase("monthly_premium");
                } else {
                    showProgress();
                    getRequestManager().createAccount(new LogResponseListener() {
                        @Override
                        public void response(String responseCode) {
                            hideProgress();

                            AccountResponse response = new Gson().fromJson(responseCode,
                                    AccountResponse.class);

                            session.setAccount(response);
                            launchPurchase("monthly_premium");
                        }
                    }, LocaleUtils.getLanguage(), LocaleUtils.getCountry(), new LogErrorListener() {

                        @Override
                        protected void onResponse(VolleyError errorCode) {
                            // If account creation fails, only the network error is shown and no
                            // purchase is launched.
                            NetworkErrorHandler.showNetworkError(PremiumActivity.this, errorCode);
                        }
                    });
                }
            } else {
                // The yearly branch is the same as the monthly one, using "yearly_premium".
                AnalyticsLogger.logActivityEvent(this, "subscribe_now",
                        "type", "yearly");

                if (session.getAccount().getToken() != null) {
                    launchPurchase("yearly_premium");
                } else {
                    showProgress();
                    getRequestManager().createAccount(new LogResponseListener() {
                        @Override
                        public void response(String responseCode) {
                            hideProgress();

                            AccountResponse response = new Gson().fromJson(responseCode,
                                    AccountResponse.class);

                            session.setAccount(response);
                            launchPurchase("yearly_premium");
                        }

                    }, LocaleUtils.getLanguage(), LocaleUtils.getCountry(), new LogErrorListener() {

                        @Override
                        protected void onResponse(VolleyError errorCode) {
                            NetworkErrorHandler.showNetworkError(PremiumActivity.this, errorCode);
                        }

                    });
                }
            }
        }
    }

    private void onBillingReady(Object billingReadyEvent){
        Log.d(TAG, "onChanged: billingReadyEvent");
        // With an expired subscription, consumePurchases runs before the query and the purchase
        // history is sent to the server to restore it. Both paths query purchases.
        if (hasExpiredSubscription()) {
            billingLifecycle.consumePurchases();
            billingLifecycle.queryPurchaseHistory();
            queryBilling();

        }else {
            queryBilling();
        }

    }

    private void onConsumeEvent(Object consumeEvent){
        Log.d(TAG, "onChanged: consumeEvent");
        // Clearing the stored purchase stops refreshPrices and launchPurchase from sending it for
        // verification again.
        session.clearPurchase();
        hideProgress();
    }

    /**
     * Called from addSkuDetails whenever any held entry is a subscription, so it can run more than
     * once. It hides the indicator and shows the content before filling the prices.
     */
    private void refreshPrices() {
        Log.d(TAG, "updateData: ");

        AnalyticsLogger.logSimpleEvent(this, "BILLING_SHOW_SUCCESS");

        hideProgress();
        Log.d(TAG, "updateData: ready");

        scrollView.setVisibility(View.VISIBLE);

        // A label is set only when details exist for that product, so a missing product keeps the
        // layout's own text.
        if (getPrice("monthly_premium") != null){
            monthPriceView.setText(getPrice("monthly_premium"));
        }
        if (getPrice("yearly_premium") != null){
            yearPriceView.setText(getPrice("yearly_premium"));
            yearMonthView.setText(getMonthlyEquivalentPrice("yearly_premium"));
        }

        // A purchase still stored from an earlier run is sent for verification again once prices
        // are shown.
        if (session.getPurchase() != null){
            verifyStoredPurchase();
        }
    }

    private void verifyStoredPurchase(){
        Log.d(TAG, "verifyPurchase: from prefs");

        // Both a stored purchase and an account token are required. getSku() is matched against the two
        // product ids, and any other value does nothing.
        if (session.getPurchase() != null && session.getAccount().getToken() != null) {
            if (session.getPurchase().getSku().equals("monthly_premium")) {

                Log.d(TAG, "verifyPurchase: no ads from prefs");

                if (getRequestManager() != null) {
                    // Monthly purchases go to subscribeNoAds and yearly ones to
                    // subscribePremiumYear. Both requests send the account token and the stored
                    // purchase token.
                    getRequestManager().subscribeNoAds(session.getAccount().getToken(),
                            session.getPurchase().getPurchaseToken(),
                            new LogListener<WrappedResponse>(WrappedResponse.class) {
                                @Override
                                public void error(VolleyError errorCode, String body) {
                                    // On failure the purchase stays stored, so a later
                                    // refreshPrices or subscribe click sends it again.
                                    toast(getString(R.string.please_check_your_internet));
                                    hideProgress();
                                }

                                @Override
                                public void response(WrappedResponse response) {
                                    Log.d(TAG, "verifyPurchase: no ads from prefs response ");
                                    // The reply's account replaces the stored one. The purchase is
                                    // then consumed using the token of the purchase stored at
                                    // reply time, and cleared.
                                    session.setAccount(response.getAccount());

                                    if (session.getPurchase() != null) {
                                        billingLifecycle.consumePurchase(session.getPurchase().getPurchaseToken());
                                    }

                                    session.clearPurchase();
                                    hideProgress();
                                    // RESULT_OK is set even when the screen stays open, so the
                                    // caller still sees the success when the user closes it later.
                                    setResult(RESULT_OK);
                                    if (finishOnVerified) {
                                        finish();
                                    }

                                }

                            });
                }

            } else if (session.getPurchase().getSku().equals("yearly_premium")) {
                Log.d(TAG, "verifyPurchase: no ads year from prefs");

                if (getRequestManager() != null) {
                    getRequestManager().subscribePremiumYear(session.getAccount().getToken(),
                            session.getPurchase().getPurchaseToken(),
                            new LogListener<WrappedResponse>(WrappedResponse.class) {

                                @Override
                                public void error(VolleyError errorCode, String body) {
                                    toast(getString(R.string.please_check_your_internet));
                                    hideProgress();
                                }

                                @Override
                                public void response(WrappedResponse response) {
                                    Log.d(TAG, "verifyPurchase: no ads year from prefs response ");
                                    session.setAccount(response.getAccount());

                                    if (session.getPurchase() != null) {
                                        billingLifecycle.consumePurchase(session.getPurchase().getPurchaseToken());
                                    }

                                    session.clearPurchase();
                                    hideProgress();
                                    setResult(RESULT_OK);
                                    if (finishOnVerified) {
                                        finish();
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * Every record goes through subscribeNoAds whatever its getSku() value. For analytics, only
     * "monthly_premium" counts as monthly and anything else counts as yearly.
     */
    private void verifyPurchaseRecord(final PurchaseHistoryRecord purchaseRecord) {
        Log.d(TAG, "verifyPurchase: ");
        if (session.getAccount().getToken() != null) {
            getRequestManager().subscribeNoAds(session.getAccount().getToken(),
                    purchaseRecord.getPurchaseToken(),
                    new LogListener<WrappedResponse>(WrappedResponse.class) {

                        // A failed history verification shows nothing and leaves the stored
                        // account unchanged.
                        @Override
                        public void error(VolleyError errorCode, String body) {

                        }

                        @Override
                        public void response(WrappedResponse response) {
                            // The account returned for each verified record replaces the stored
                            // one, and a premium_purchase event is logged for it.
                            session.setAccount(response.getAccount());

                            if (purchaseRecord != null) {
                                String type = "monthly_premium".equals(purchaseRecord.getSku()) ? "monthly" : "yearly";
                                AnalyticsLogger.logActivityEvent(PremiumActivity.this, "premium_purchase",
                                        "type", type);
                            }

                        }
                    });

        }
    }

    // true when the account's premium subscription (type 0) has already expired
    private boolean hasExpiredSubscription() {
        Log.d(TAG, "verifySubscription: ");
        if (session.getAccount() != null) {

            List<Subscription> subscriptions = session.getAccount().getSubsciptions();

            if (subscriptions != null) {
                Subscription activeSubscription = null;

                // When several type-0 entries exist, only the last one in list order is checked.
                for (Subscription subscription : subscriptions) {
                    if (subscription.getType() == 0) {
                        activeSubscription = subscription;
                    }
                }

                if (activeSubscription != null) {
                    // Returns true only when that entry's expiry time in milliseconds is earlier
                    // than now. No account, no list, or no type-0 entry gives false.
                    if (activeSubscription.getExpirity_time_ms() < System.currentTimeMillis()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private void launchPurchase(String currentSKU){

        // Nothing happens, and no message is shown, while details are not loaded or none match
        // currentSKU.
        if (skuDetailsList != null && skuDetailsList.size() > 0) {
            if (findSkuDetails(skuDetailsList, currentSKU) != null) {
                Product product = new Product(
                        findSkuDetails(skuDetailsList, currentSKU), currentSKU);

                // A new billing flow starts only when no purchase is stored. Otherwise a toast is
                // shown and the stored purchase is sent for verification instead.
                if (session.getPurchase() == null) {
                    // Only the two plan ids start a flow. Any other value of getType() does
                    // nothing.
                    if (product.getType().equals("monthly_premium")) {
                        BillingFlowParams.Builder paramsBuilder = BillingFlowParams.newBuilder();
                        paramsBuilder.setSkuDetails(product.getSkuDetails());
                        // In Play Billing, a response code of 0 means OK, so any other code shows
                        // the error toast.
                        if (billingLifecycle.launchBillingFlow(PremiumActivity.this, paramsBuilder.build()) == 0) {
                            showProgress(1);
                        } else {
                            toast(getString(R.string.Problem_uccurred));
                        }
                    } else if (product.getType().equals("yearly_premium")) {
                        BillingFlowParams.Builder paramsBuilder = BillingFlowParams.newBuilder();
                        paramsBuilder.setSkuDetails(product.getSkuDetails());
                        if (billingLifecycle.launchBillingFlow(PremiumActivity.this, paramsBuilder.build()) == 0) {
                            showProgress(1);
                        } else {
                            toast(getString(R.string.Problem_uccurred));
                        }
                    }

                } else {
                    toast(getString(R.string.Problem_uccurred));
                    verifyStoredPurchase();
                }
            }
        }
    }

    private void queryBilling() {
        // Asks the billing object for current purchases. Their results arrive through the observed
        // events set up in onCreate.
        billingLifecycle.queryPurchases();
    }

    /**
     * Returns null when no details exist for productId. refreshPrices calls it only after getPrice
     * has returned a value for the same id.
     */
    private String getMonthlyEquivalentPrice(String productId){
        // The yearly price is divided by this month count to give the per-month figure.
        int months = 12;

        if (skuDetailsList != null && skuDetailsList.size() > 0) {
            if (findSkuDetails(skuDetailsList, productId) != null) {
                Product product = new Product(
                        findSkuDetails(skuDetailsList, productId), productId);

                // Locale.US keeps "." as the separator. For example, a getPriceAmountMicros() of 59990000 gives
                // 59990000 / 12000000 = 4.999, shown as "5.00", then getPriceCurrencyCode(), "/" and the lowercased
                // month word. 1000000 * 12 = 12000000 fits in an int.
                return String.format(Locale.US, "%.2f", (float) product.getSkuDetails().getPriceAmountMicros()/
                        (1000000 * months)) + product.getSkuDetails().getPriceCurrencyCode() +
                        "/" + getString(R.string.Month_str).toLowerCase();
            }
        }
        return null;
    }

    /**
     * Returns the first entry whose getSku() equals SKU, or null when none does.
     */
    private SkuDetails findSkuDetails(List<SkuDetails> skuDetailsList, String SKU) {
        for (SkuDetails skuDetails : skuDetailsList) {
            if (skuDetails.getSku().equals(SKU)) {
                return skuDetails;
            }
        }
        return null;
    }


}
