/*
 * Shows a two-column store of coin packs, subscription offers and rewards, and carries out
 * purchases both through the Play Billing library, via the application's shared
 * BillingClientLifecycle, and through the app's server, via getRequestManager(). onCreateView
 * subscribes to the lifecycle's LiveData events. SKU lists flow into products(), which fetches the
 * server's subscription offers once both in-app and subscription SKUs have arrived. updateData()
 * builds the MarketAdapter only after that server reply. A finished Play purchase is stored in
 * AppPreferences and then sent by verifyPurchase() to a server endpoint, after which it is
 * acknowledged or consumed and cleared from preferences.
 */
package com.solvonex.animesik.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.google.gson.Gson;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.solvonex.animesik.AnimesikApplication;
import com.solvonex.animesik.R;
import com.solvonex.animesik.activity.BaseMediaActivity;
import com.solvonex.animesik.activity.NewNavigationActivity;
import com.solvonex.animesik.activity.PremiumActivity;
import com.solvonex.animesik.activity.SignInActivity;
import com.solvonex.animesik.adapter.MarketAdapter;
import com.solvonex.animesik.api.LogErrorListener;
import com.solvonex.animesik.api.LogListener;
import com.solvonex.animesik.api.LogResponseListener;
import com.solvonex.animesik.api.response.AvailableReward;
import com.solvonex.animesik.api.response.ReplenishResponse;
import com.solvonex.animesik.api.response.Subscription;
import com.solvonex.animesik.api.response.SubscriptionData;
import com.solvonex.animesik.api.response.WrappedResponse;
import com.solvonex.animesik.data.Product;
import com.solvonex.animesik.util.BillingClientLifecycle;
import com.solvonex.animesik.util.AnalyticsLogger;
import com.solvonex.animesik.util.DialogUtils;
import com.solvonex.animesik.util.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private TextView signIn;

    /**
     * Request code for PremiumActivity; onActivityResult re-queries purchases only when this code
     * comes back with RESULT_OK.
     */
    public static final int REQUEST_PREMIUM = 2770;
    private AppPreferences prefs;
    /**
     * Reset to 0 by getAvailablePurchases and incremented on each server subscription reply.
     */
    private int requests;
    private MarketAdapter adapter;
    private AvailableReward availableReward;
    private TextView balance;
    private BillingClientLifecycle billingClientLifecycle;

    private boolean isConsuming;
    private SwipeRefreshLayout refresh;

    /**
     * Set true when the host reports SHOP_ACTIVITY_OPENED and false on SHOP_ACTIVITY_CLOSED.
     */
    private boolean pause;
    public static final String SHOP_ACTIVITY_CLOSED = "shop_activity_closed";
    public static final String SHOP_ACTIVITY_OPENED = "shop_activity_opened";
    public static final String SUBSCRIBE = "subscribe";
    public static final String REWARDED = "rewarded";

    private boolean registered;
    private final String TAG = "BillingLifecycleShop";

    /**
     * Collects SKU details from both the in-app and the subscription observers; products() appends
     * to it, getAmount() searches it and MarketAdapter is built from it.
     */
    private List<SkuDetails> skus = new ArrayList<>();
    /**
     * Server subscription offers, replaced as a whole by each successful getAvailableSubs reply.
     */
    private List<SubscriptionData> subs = new ArrayList<>();
    /**
     * Gate for updateData: it stays 0 until the server subscription list arrives, so the adapter
     * is never built from SKUs alone. getAvailablePurchases and getAvailableSubs reset it.
     */
    private int subRequest;
    /**
     * Taken from the "start_premium" argument; when true, the first subscription SKU delivery
     * launches a purchase flow, and the flag is then cleared so this happens at most once per
     * view.
     */
    private boolean showPremiumBilling;
    /**
     * Starts true; when false, onMarketItemClick shows the no-surveys dialog for every reward
     * item.
     */
    private boolean isRewardAvailable = true;


    public ShopFragment() {

    }

    /**
     * Returns null when the fragment is detached or hosted by another activity type, so each
     * caller null-checks before refreshUi().
     */
    public NewNavigationActivity getNavActivity() {
        NewNavigationActivity navigationActivity = null;
        if (getActivity() != null && getActivity() instanceof NewNavigationActivity) {
            navigationActivity = (NewNavigationActivity) getActivity();
        }
        return navigationActivity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results, and other request codes, are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PREMIUM:
                    getAvailablePurchases();
                    break;
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments bundle.
        showPremiumBilling = getArguments().getBoolean("start_premium");

        View view = inflater.inflate(R.layout.fragment_shop, null);
        recyclerView = view.findViewById(R.id.coin_market_recycler_view);
        balance =  view.findViewById(R.id.coin_market_balance);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(),2);
        // Row layout: the item at position 0 spans both columns, and every later item takes one.
        // Positions 1 and 2 therefore share the second row, 3 and 4 the third, and so on.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position == 0? 2:1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        signIn = view.findViewById(R.id.please_sign_in);
        refresh = view.findViewById(R.id.shop_refresh);


        prefs = new AppPreferences(getActivity());

        SpannableString underlineString = new SpannableString(getResources().getString(R.string.If_you_want_to));
        // Underlines and colours the last seven characters of the resource string; a string
        // shorter than seven characters would give setSpan a negative start and throw.
        underlineString.setSpan(new UnderlineSpan(), underlineString.length() - 7, underlineString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        underlineString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.purple)), underlineString.length() - 7, underlineString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        signIn.setText(underlineString);



        // The balance text is written 300 ms later on the UI thread, not immediately.
        updateBalance();

        setupProgress(view.findViewById(R.id.coin_market_progress_layout));

        signIn.setOnClickListener(this::onSignInClick);

        // The prompt starts visible and is hidden for accounts whose uid getter returns non-null;
        // updateShopUI re-evaluates this later.
        if (prefs.getAccount().getFirebase_uid() != null) {
            signIn.setVisibility(View.GONE);
        }

        setupProgress((RelativeLayout) view);
        showProgress();

        // The result is discarded here; onBillingReady is where the returned value drives a
        // history query.
        verifySubscription();

        view.findViewById(R.id.coin_market_back).setOnClickListener(this::onBackClick);

        if (getActivity() != null) {
            // The lifecycle object is shared through the Application, so purchases and events
            // outlive this fragment. The lines below use billingClientLifecycle without a null
            // check, so the fragment must be attached at this point.
            billingClientLifecycle = ((AnimesikApplication) getActivity().getApplication()).billingClientLifecycle;
            getLifecycle().addObserver(billingClientLifecycle);
        }

        refresh.setOnRefreshListener(this::onRefresh);

        // Each observer is bound to this fragment as LifecycleOwner, so deliveries stop once the
        // fragment is destroyed.
        billingClientLifecycle.billingReadyEvent.observe(this, this::onBillingReady);

        this.billingClientLifecycle.inAppSkusWithSkuDetails.observe(this, new Observer<HashMap<String, SkuDetails>>() {
            @Override
            public void onChanged(HashMap<String, SkuDetails> stringSkuDetailsHashMap) {
                // In-app SKUs are appended to the same skus list as subscription SKUs.
                getSkus(stringSkuDetailsHashMap);
            }
        });
        this.billingClientLifecycle.subsSkusWithSkuDetails.observe(this, new Observer<HashMap<String, SkuDetails>>() {
            @Override
            public void onChanged(HashMap<String, SkuDetails> stringSkuDetailsHashMap) {
                getSkus(stringSkuDetailsHashMap);

                if (showPremiumBilling) {
                    // HashMap iteration order is not defined, so "first" is whichever value
                    // iteration yields first; with a single subscription SKU it is that one.
                    List<SkuDetails> subSkus = new ArrayList<>(stringSkuDetailsHashMap.values());

                    if (subSkus.size() > 0) {
                        BillingClientLifecycle instance = billingClientLifecycle;
                        FragmentActivity activity = getActivity();
                        BillingFlowParams.Builder mBuilder = BillingFlowParams.newBuilder();
                        BillingFlowParams flowParams = mBuilder.setSkuDetails(subSkus.get(0)).build();

                        int responseCode = instance.launchBillingFlow(activity, flowParams);

                        // The progress overlay stays up until purchaseUpdateEvent or a false
                        // errorEvent hides it.
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            showProgress(1);
                        }
                    }
                    // Cleared even when the map was empty or the launch failed, so the automatic
                    // flow is never retried.
                    showPremiumBilling = false;
                }


            }
        });
        this.billingClientLifecycle.purchaseUpdateEvent.observe(this, new Observer<List<Purchase>>() {
            @Override
            public void onChanged(List<Purchase> purchases) {
                Log.d(TAG, "onChanged: purchaseUpdateEvent");
                hideProgress();
                if (purchases != null) {
                    // Each purchase is stored in prefs and then sent through verifyPurchase() in
                    // turn.
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
            }
        });
        this.billingClientLifecycle.purchaseHistoryEvent.observe(this, new Observer<List<PurchaseHistoryRecord>>() {
            @Override
            public void onChanged(List<PurchaseHistoryRecord> purchases) {
                Log.d(TAG, "onChanged: purchasesEvent");
                if (purchases != null) {
                    for (PurchaseHistoryRecord purchase : purchases) {
                        // Each history record is re-sent to the no-ads endpoint; a success only
                        // replaces the account.
                        verifyPurchase(purchase);
                    }
                }
            }
        });
        this.billingClientLifecycle.consumeEvent.observe(this, this::onConsumeEvent);
        this.billingClientLifecycle.errorEvent.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                Log.d(TAG, "onChanged: errorEvent");
                // Only an explicit false hides progress; null and true leave the overlay as it is.
                if (aBoolean != null && !aBoolean) {
                    hideProgress();
                }
            }
        });
        AnalyticsLogger.logFragmentEvent(this, "shop_view");
        return view;
    }

    @Override
    protected void onMessage(String type, Object data) {
        Log.d(TAG, "onMessage: ");
        switch (type) {
            case SHOP_ACTIVITY_CLOSED:
                Log.d(TAG, "onMessage: closed");
                pause = false;
                break;
            case SHOP_ACTIVITY_OPENED:
                Log.d(TAG, "onMessage: opened");
                pause = true;
                break;
            case "account_created":
               Log.d(TAG, "onMessage: created");
               getAvailablePurchases();
               break;
            // Launches a flow for the adapter's no-ads SKU when the adapter exists and has one,
            // then re-queries purchases in every case.
            case SUBSCRIBE:
                Log.d(TAG, "onMessage: subs");
                if (adapter != null) {
                    SkuDetails noAds = adapter.getNoAds();
                    if (noAds != null) {
                        BillingClientLifecycle lifecycle = this.billingClientLifecycle;
                        FragmentActivity activity = getActivity();
                        BillingFlowParams.Builder mBuilder = BillingFlowParams.newBuilder();
                        BillingFlowParams flowParams = mBuilder.setSkuDetails(noAds).build();

                        int responseCode = lifecycle.launchBillingFlow(activity, flowParams);

                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            showProgress(1);
                        } else {
                            toast(getString(R.string.Problem_uccurred));
                        }
                    }
                }
                Log.d(TAG, "onMessage: created");
                getAvailablePurchases();
                break;

            // Broadcast by buyVip and buyNoWatermark after a successful server reply, so the
            // balance and list redraw here.
            case "update_ui":
                Log.d(TAG, "onMessage: update UI");
                updateShopUI();
                break;
        }

    }

    /**
     * Removes the stored purchase once consumption is reported, so a later product click is no
     * longer blocked by the pending-purchase check.
     */
    private void onConsumeEvent(Object o) {
        Log.d(TAG, "onChanged: consumeEvent");
        prefs.clearPurchase();
        hideProgress();
    }

    private void postBalanceUpdate() {
        // updateBalanceText writes to a view, so it is marshalled onto the UI thread.
        runOnUiThread(() -> updateBalanceText());
    }

    private void onBillingReady(Object o) {
        Log.d(TAG, "onChanged: billingReadyEvent");
        // Purchase history is queried only when verifySubscription() returns true; available
        // purchases are queried every time billing becomes ready.
        if (verifySubscription()) {
            billingClientLifecycle.queryPurchaseHistory();
        }

        getAvailablePurchases();
    }


    public void updateShopUI() {
        Log.d(TAG, "updateShopUI:");
        updateBalance();
        // The sign-in prompt's visibility is updated only after the adapter has been built.
        if (adapter != null) {
            adapter.notifyDataSetChanged();

            if (prefs.getAccount().getFirebase_uid() != null) {
                signIn.setVisibility(View.GONE);
            } else {
                signIn.setVisibility(View.VISIBLE);
            }
        }
    }

    private void onMarketItemClick(Object item, int position) {
        if (this.billingClientLifecycle == null) {
            return;
        }
        if (item instanceof AvailableReward) {
            Log.d(TAG, "reward");
            // When rewards remain and isRewardAvailable is true, this branch does nothing further.
            if (((AvailableReward) item).getRemaining() <= 0 || !isRewardAvailable) {
                DialogUtils.showSimpleOkDialog(getActivity(), getString(R.string.No_Surveys), (dialog) -> {
                }, false);
            }

        } else if (item instanceof Product) {
            Log.d(TAG, "product");
            Product product = (Product) item;
            // A purchase still stored in prefs blocks any new one: the user sees an error and the
            // stored purchase is sent for verification again.
            Purchase purchase = prefs.getPurchase();
            if (purchase != null) {
                toast(getString(R.string.Problem_uccurred));
                verifyPurchase();
                return;
            }
            if (product.getType().equals("coins")) {
                BillingClientLifecycle lifecycle = this.billingClientLifecycle;
                FragmentActivity activity = getActivity();
                BillingFlowParams.Builder mBuilder = BillingFlowParams.newBuilder();
                // The Product carries its SkuDetails, which become the billing flow parameters
                // directly.
                BillingFlowParams flowParams = mBuilder.setSkuDetails(product.getSkuDetails()).build();

                int responseCode = lifecycle.launchBillingFlow(activity, flowParams);

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    showProgress(1);
                } else {
                    toast(getString(R.string.Problem_uccurred));
                }

            } else if (product.getType().equals("monthly_premium")) {
                // Only accounts without an active subscription open PremiumActivity, and only when
                // restrictDoubleTap() returns false; the result arrives in onActivityResult.
                if (!prefs.hasActiveSubscription()) {
                    if (!restrictDoubleTap()) {
                        AnalyticsLogger.logFragmentEvent(this, "shop_premium_click");
                        startActivityForResult(new Intent(getActivity(), PremiumActivity.class), REQUEST_PREMIUM);
                    }
                }
            }
        } else if (item instanceof SubscriptionData) {
            Log.d(TAG, "subs");
            SubscriptionData subscriptionData = (SubscriptionData) item;
            // Each paid option asks for confirmation, showing the new expiry and the price in
            // coins; "yes" calls buyVip or buyNoWatermark, and "no" does nothing.
            if (subscriptionData.getType_name().equals("VIP")) {
                if (getActivity() != null) {
                    DialogUtils.showYesNoDialog(getActivity(), (getString(R.string.Are_you_sure_you_want_vip) + " " +  prefs.getAccount().getNewSubscriptionExpiration(1, subscriptionData.getTerm()) +
                            " " + getString(R.string.for_str) + " " + subscriptionData.getPrice() + " " + getString(R.string.Memecoins_str)), (dialog) -> buyVip(subscriptionData, dialog), (dialog) -> {

                    });
                }
            } else if (subscriptionData.getType_name().equals("NO_WATERMARK")) {
                if (getActivity() != null) {
                    DialogUtils.showYesNoDialog(getActivity(), (getString(R.string.Are_you_sure_you_want_no_watermark) + " " +  prefs.getAccount().getNewSubscriptionExpiration(2, subscriptionData.getTerm()) +
                            " " + getString(R.string.for_str) + " " + subscriptionData.getPrice() + " " + getString(R.string.Memecoins_str)), (dialog) -> buyNoWatermark(subscriptionData, dialog), (dialog) -> {

                    });
                }
            }
        }

    }

    /**
     * Appends the new SKUs, then scans the whole list for both SKU types. The server offers are
     * fetched only after each type has arrived at least once. For example, when the in-app map
     * arrives first, inapp is true and subs is false, so there is no call; when the subscription
     * map follows, both are true and getAvailableSubs runs. updateData is called every time but
     * does nothing until subRequest is at least 1.
     */
    public void products(List<SkuDetails> skuDetailsList) {
        if (skus != null) {
            skus.addAll(skuDetailsList);

            Iterator<SkuDetails> iterator = skus.iterator();
            boolean inapp = false;
            // This local boolean shadows the subs field inside this block.
            boolean subs = false;
            while (iterator.hasNext()) {
                SkuDetails skuDetails = iterator.next();
                if (skuDetails.getType().equals(BillingClient.SkuType.INAPP)) {
                    inapp = true;
                } else if (skuDetails.getType().equals(BillingClient.SkuType.SUBS)) {
                    subs = true;
                }
            }

            Log.d(TAG, "products: subs" + subs);

            Log.d(TAG, "products: inapp" + inapp);

            if (subs && inapp) {
                getAvailableSubs();
            }
        }

        updateData();
    }


    /**
     * Looks up the SKU whose getSku() equals id and extracts digits from its getTitle(). Returns "0" when
     * nothing matches.
     */
    private String getAmount(String id) {
        if (skus != null) {
            Iterator<SkuDetails> iterator = skus.iterator();
            while (iterator.hasNext()) {
                SkuDetails next = iterator.next();
                if (next.getSku().equals(id)) {
                    return getPrice(next.getTitle());
                }
            }
        }
        return "0";
    }

    private String getPrice(String productId) {
        // Returns the first run of digits in the text: a title of "500 Coins" gives "500", and a
        // title with no digits gives "0".
        Pattern pattern = Pattern.compile("(\\d+)");
        Matcher matcher = pattern.matcher(productId);

        if (matcher.find()) {
            return matcher.group(0);
        }

        return "0";
    }

    private void updateBalance() {
        Log.d(TAG, "updateBalance: " + prefs.getCashText());
        // new Handler() binds to the calling thread's Looper, and the balance is re-read from
        // prefs when the post runs, 300 ms later.
        new Handler().postDelayed(()->postBalanceUpdate(), 300);
    }

    private void updateBalanceText() {
        this.balance.setText(prefs.getCashText());
    }

    private void getAvailablePurchases() {
        // Resetting both counters makes updateData wait for a fresh server reply; the query
        // results come back through the lifecycle observers.
        requests = 0;
        subRequest = 0;
        this.billingClientLifecycle.queryAvailablePurchases();
    }

    private void getSkus(HashMap<String, SkuDetails> skuDetailsHashMap) {
        Log.d(TAG, "onChanged: skusWithSkuDetails");
        Log.i(TAG, "onSkuDetailsResponse: count " + skuDetailsHashMap.size());
        // Any SKU delivery stops the pull-to-refresh spinner.
        refresh.setRefreshing(false);
        if (skuDetailsHashMap != null) {
            products(new ArrayList<>(skuDetailsHashMap.values()));
        }
    }

    private void handlePurchase(Purchase purchase) {
        Log.d(TAG, "handlePurchase: ");
        // The purchase is stored before verification so it can be resumed by updateData or a later
        // click if the server call fails.
        prefs.setPurchase(purchase);
        Log.d(TAG, "handlePurchase: from prefs");
        verifyPurchase();
    }

    private void getAvailableSubs() {
        subRequest = 0;
        Log.d(TAG, "getAvailableSubs: ");
        // Without a request manager or an account token, only the spinner is stopped, subRequest
        // stays 0 and the adapter is not built.
        if (getRequestManager() != null && prefs.getAccount().getToken() != null) {
            getRequestManager().subscriptions(prefs.getAccount().getToken(), new LogListener<SubscriptionData[]>(SubscriptionData[].class) {
                @Override
                public void error(VolleyError error, String body) {
                    if (getActivity() != null) {
                        refresh.setRefreshing(false);
                    }
                }

                @Override
                public void response(SubscriptionData[] response) {

                    if (response != null) {
                        Log.d(TAG, "getAvailableSubs: inside");
                        subs = Arrays.asList(response);
                        // The first successful reply sets subRequest to 1, which lets the
                        // updateData call below build the adapter.
                        subRequest++;
                        requests++;

                        updateData();
                    } else {
                        // A null body is handled like a network error: the spinner stops, and the
                        // adapter is not built.
                        error(null, "");
                    }
                }
            });
        } else {
            refresh.setRefreshing(false);
        }
    }

    private void buyNoWatermark(SubscriptionData subscriptionData, Boolean aBoolean) {
        // The balance check uses the locally cached account; the server call runs only when cash
        // is at least the price.
        if (prefs.getAccount().getCash()>=subscriptionData.getPrice()) {
            if (getRequestManager()!=null) {
                getRequestManager().subscribeNoWatermark(prefs.getAccount().getToken(), subscriptionData.getSubtype(), new LogListener<WrappedResponse>(WrappedResponse.class) {
                    @Override
                    public void error(VolleyError error, String body) {
                        if (getActivity()!=null) {
                            toast(getString(R.string.please_check_your_internet));
                        }
                    }

                    @Override
                    public void response(WrappedResponse response) {
                        AnalyticsLogger.logFragmentEvent(ShopFragment.this, "buy_no_watermark");

                        // The server returns the updated account, which replaces the stored one.
                        // The "update_ui" message then makes the host send update_ui back, which
                        // lands in onMessage.
                        prefs.setAccount(response.getAccount());
                        adapter.notifyDataSetChanged();
                        updateBalance();
                        toast(getString(R.string.congratulations_you_removed_watermark));
                        if (getActivity() != null) {
                            getBaseActivity().sendMessage("update_ui", null);
                        }
                    }
                });
            }

        }else{
            toast(getString(R.string.not_enough_memecoins));
        }
    }

    private void buyVip(SubscriptionData subscriptionData, Boolean aBoolean) {
        // Same flow as buyNoWatermark, but it calls the VIP subscribe endpoint and shows the VIP
        // message.
        if (prefs.getAccount().getCash()>=subscriptionData.getPrice()) {
            if (getRequestManager()!=null) {
                getRequestManager().subscribeVip(prefs.getAccount().getToken(), subscriptionData.getSubtype(), new LogListener<WrappedResponse>(WrappedResponse.class) {
                    @Override
                    public void error(VolleyError error, String body) {
                        if (getActivity()!=null) {
                            toast(getString(R.string.please_check_your_internet));
                        }
                    }

                    @Override
                    public void response(WrappedResponse response) {
                        AnalyticsLogger.logFragmentEvent(ShopFragment.this, "buy_vip");

                        prefs.setAccount(response.getAccount());
                        adapter.notifyDataSetChanged();
                        updateBalance();
                        toast(getString(R.string.congratulations_you_are_vip));
                        if (getActivity() != null) {
                            getBaseActivity().sendMessage("update_ui", null);
                        }
                    }
                });
            }

        }else{
            toast(getString(R.string.not_enough_memecoins));
        }
    }

    /**
     * Sends a history record's purchase token to subscribeNoAds. Errors are ignored and the account
     * is replaced only on success.
     */
    private void verifyPurchase(PurchaseHistoryRecord purchase) {
        Log.d(TAG, "verifyPurchase: ");
        // Uses the same endpoint as the monthly_premium branch of verifyPurchase(), but does not
        // acknowledge, clear the stored purchase or hide progress.
        getRequestManager().subscribeNoAds(prefs.getAccount().getToken(), purchase.getPurchaseToken(), new LogListener<WrappedResponse>(WrappedResponse.class) {
            @Override
            public void error(VolleyError error, String body) {
            }

            @Override
            public void response(WrappedResponse response) {
                prefs.setAccount(response.getAccount());
                AnalyticsLogger.logFragmentEvent(ShopFragment.this, "shop_premium_purchase");
            }
        });
    }

    private void updateData() {
        Log.d(TAG, "updateData: ");
        if (subRequest >=1) {
            AnalyticsLogger.logFragmentEvent(this, "BILLING SHOW SUCCESS");
            refresh.setRefreshing(false);

            Log.d(TAG, "updateData: ready");
            // A fresh adapter is built from the current skus and subs lists on each call past the
            // gate, and its click listener is reattached.
            adapter = new MarketAdapter(skus, subs, prefs);
            recyclerView.setAdapter(adapter);
            adapter.setListener((item,position)->onMarketItemClick(item,position));
            hideProgress();

            // Resumes a purchase left in prefs, for example one whose server verification failed
            // before.
            if (prefs.getPurchase() != null) {
                verifyPurchase();
            }


        }

    }

    /**
     * Dispatches the stored purchase by getSku(). "monthly_premium" and "yearly_premium" go to their
     * subscription endpoints and are acknowledged. Anything else is treated as coins: it is
     * replenished once, then consumed. Does nothing when no purchase is stored.
     */
    private void verifyPurchase() {
        Log.d(TAG, "verifyPurchase: from prefs");
        if (prefs.getPurchase() != null) {
            // Routing uses the stored purchase's SKU string; only these two values reach
            // subscription endpoints.
            if (prefs.getPurchase().getSku().equals("monthly_premium")) {
                Log.d(TAG, "verifyPurchase: no ads from prefs");
                if (getRequestManager()!=null) {
                    getRequestManager().subscribeNoAds(prefs.getAccount().getToken(), prefs.getPurchase().getPurchaseToken(), new LogListener<WrappedResponse>(WrappedResponse.class) {
                        @Override
                        public void error(VolleyError error, String body) {
                            // On failure the purchase stays in prefs, so the next updateData or
                            // product click retries it.
                            if (getActivity()!=null) {
                                toast(getString(R.string.please_check_your_internet));
                                hideProgress();
                            }
                        }

                        @Override
                        public void response(WrappedResponse response) {
                            Log.d(TAG, "verifyPurchase: no ads from prefs response ");
                            prefs.setAccount(response.getAccount());
                            // Re-read because a consume event can clear the stored purchase while
                            // the request is in flight; the token is acknowledged before prefs are
                            // cleared.
                            if (prefs.getPurchase() != null) {
                                billingClientLifecycle.acknowledgePurchase(prefs.getPurchase().getPurchaseToken());
                            }
                            prefs.clearPurchase();
                            hideProgress();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            updateBalance();
                            if (getNavActivity() != null) {
                                getNavActivity().refreshUi();
                            }

                        }
                    });
                }

            } else if (prefs.getPurchase().getSku().equals("yearly_premium")) {
                Log.d(TAG, "verifyPurchase: no ads year from prefs");
                if (getRequestManager()!=null) {
                    getRequestManager().subscribePremiumYear(prefs.getAccount().getToken(), prefs.getPurchase().getPurchaseToken(), new LogListener<WrappedResponse>(WrappedResponse.class) {
                        @Override
                        public void error(VolleyError error, String body) {
                            if (getActivity()!=null) {
                                toast(getString(R.string.please_check_your_internet));
                                hideProgress();
                            }
                        }

                        @Override
                        public void response(WrappedResponse response) {
                            Log.d(TAG, "verifyPurchase: no ads year from prefs response ");
                            prefs.setAccount(response.getAccount());
                            if (prefs.getPurchase() != null) {
                                billingClientLifecycle.acknowledgePurchase(prefs.getPurchase().getPurchaseToken());
                            }
                            prefs.clearPurchase();
                            hideProgress();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            updateBalance();
                            if (getNavActivity() != null) {
                                getNavActivity().refreshUi();
                            }

                        }
                    });
                }

            }else if (!prefs.isPurchaseVerified()) {
                if (getRequestManager()!=null) {
                    prefs.getAccount().getCash();
                    getRequestManager().replenish(prefs.getAccount().getToken(), prefs.getPurchase(), new LogResponseListener() {
                        @Override
                        public void response(String response) {
                            // The reply is parsed with Gson, and the balance is set from the
                            // server's cash value even when the purchase is not verified.
                            ReplenishResponse res = new Gson().fromJson(response, ReplenishResponse.class);
                            prefs.setCash(res.getCash());
                            if (res.isVerified()) {
                                AnalyticsLogger.logFragmentEvent(ShopFragment.this, "buy_memecoins");
                                // The flag is set before consumePurchase, so a retry after a
                                // failed consume goes straight to consumption.
                                prefs.setPurchaseVerified(true);
                                billingClientLifecycle.consumePurchase(prefs.getPurchase());
                                updateBalance();
                                // A second balance refresh is posted 300 ms after the immediate
                                // one.
                                new Handler().postDelayed(()->refreshBalance(), 300);
                                toast(getString(R.string.You_have_purchased) + " " + getAmount(prefs.getPurchase().getSku()) + " " + getResources().getString(R.string.Memecoins_str));
                                if (getNavActivity() != null) {
                                    getNavActivity().refreshUi();
                                }
                            } else {
                                toast(getString(R.string.Problem_uccurred));
                            }

                            hideProgress();
                        }

                        private void refreshBalance() {
                            updateBalance();
                        }
                    }, new LogErrorListener() {
                        @Override
                        protected void onResponse(VolleyError error) {
                            // On network failure the purchase stays stored and unverified, so it
                            // is replenished again on a later attempt.
                            if (getActivity()!=null) {
                                toast(getString(R.string.please_check_your_internet));
                                hideProgress();
                                error.printStackTrace();
                            }
                        }


                    });
                }
            } else {
                billingClientLifecycle.consumePurchase(prefs.getPurchase());
            }
            // Posted in every branch with a stored purchase, so the balance is refreshed 3 s later
            // regardless of whether the server calls have finished.
            new Handler().postDelayed(()->updateBalance(), 3000);
        }
    }

    private void onRefresh() {
        getAvailablePurchases();
    }

    /**
     * Returns true only when the account lists a subscription of type 0 whose expiry time in ms is
     * earlier than now; if several match, the last one in the list is checked. For example, an
     * expiry of 1000 with a current time of 2000 gives true. A null account or a null list gives
     * false.
     */
    private boolean verifySubscription() {
        Log.d(TAG, "verifySubscription: ");
        if (prefs.getAccount() != null) {
            List<Subscription> subs = prefs.getAccount().getSubsciptions();
            if (subs != null) {
                Subscription premium = null;
                Iterator<Subscription> subIterator = subs.iterator();
                while (subIterator.hasNext()) {
                    Subscription subscription = subIterator.next();
                    if (subscription.getType() == 0) {
                        premium = subscription;
                    }
                }
                if (premium != null) {
                    if (premium.getExpirity_time_ms() < System.currentTimeMillis()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void onBackClick(View view) {
        // Ignored while the activity is already finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().onBackPressed();
        }
    }

    private void onSignInClick(View view) {
        if (getActivity() != null) {
            // Started from the activity, not the fragment, so the result goes to the activity with
            // BaseMediaActivity's request code.
            getActivity().startActivityForResult(new Intent(getActivity(), SignInActivity.class), BaseMediaActivity.SIGN_IN_REQUEST_CODE);
        }
    }

}
