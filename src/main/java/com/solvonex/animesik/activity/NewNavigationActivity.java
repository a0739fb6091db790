/*
 * Hosts the main screen: a pager set up with paging disabled, a row of tab views and an end-side
 * drawer of menu entries. onCreate wires every view, routes the launch intent through handleIntent
 * and fetches configs. It then connects the shared billing lifecycle's events to a purchase
 * pipeline (store the purchase in preferences, verify it with the server, consume it, clear it),
 * registers for Play in-app updates and decides whether to show the rating dialog and the premium
 * prompt. AppPreferences holds the state most methods read and write: the stored account, the
 * pending purchase, counters and the previous analytics event that selectTab uses to time tabs.
 * Results from launched activities come back through onActivityResult by request code, and
 * onNewIntent sends later intents through the same handleIntent routing.
 */
package com.solvonex.animesik.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.os.ConfigurationCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.android.gms.tasks.Task;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.solvonex.animesik.AnimesikApplication;
import com.solvonex.animesik.R;
import com.solvonex.animesik.adapter.NavigationAdapter;
import com.solvonex.animesik.api.LogErrorListener;
import com.solvonex.animesik.api.LogListener;
import com.solvonex.animesik.api.LogResponseListener;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.api.response.Configs;
import com.solvonex.animesik.api.response.Subscription;
import com.solvonex.animesik.api.response.WrappedResponse;
import com.solvonex.animesik.data.LoginData;
import com.solvonex.animesik.fragment.ShopFragment;
import com.solvonex.animesik.util.AnalyticsLogger;
import com.solvonex.animesik.util.BillingClientLifecycle;
import com.solvonex.animesik.util.DialogUtils;
import com.solvonex.animesik.util.LocaleUtils;
import com.solvonex.animesik.util.NetworkErrorHandler;
import com.solvonex.animesik.util.PermissionUtils;
import com.solvonex.animesik.util.PostFormatter;
import com.solvonex.animesik.util.SystemInfo;
import com.solvonex.animesik.util.prefs.AppPreferences;
import com.solvonex.animesik.view.SwipeViewPager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

/**
 * Implements InstallStateUpdatedListener so that, once initAppUpdateManager registers this
 * activity, Play Core reports the install state of a flexible update to onStateUpdate;
 * handleUpdateInfo and onDestroy unregister it again.
 */
public class NewNavigationActivity extends BaseMediaActivity implements InstallStateUpdatedListener {
    /**
     * Shared instance taken from the application object in onCreate. It is added as an observer of
     * this activity's lifecycle, and its events are observed with this activity as owner, so the
     * billing callbacks below follow this activity's lifecycle.
     */
    private BillingClientLifecycle billingLifecycle;
    /**
     * Page indices used throughout: 0 wall, 1 notifications, 2 market, 3 profile, matching the
     * show*Tab handlers and the tint cases in selectTab. Paging is turned off in onCreate, so
     * pages change through setCurrentItem calls, and each change reaches selectTab through the
     * page-change listener.
     */
    private SwipeViewPager viewPager;
    /**
     * Content root that onDrawerSlide shifts sideways, so the content moves aside while the
     * end-side drawer opens.
     */
    private RelativeLayout navigationRoot;
    private DrawerLayout drawerLayout;
    /**
     * Tutorial overlay, made visible by a 1050 result that carries a true draw_tutorial extra and
     * hidden again when tapped.
     */
    private View tutorialDraw;
    private View rewardButton;
    private View copyLinkButton;
    private View sendMemecoinsButton;
    private ImageView wallImage;
    private ImageView profileImage;
    private ImageView marketImage;
    private ImageView notificationsImage;
    private ImageView notificationsBadge;
    private ImageView marketBadge;
    /**
     * Created once in onCreate; logout, onSignOutComplete and refreshProfile call into it for the
     * profile page, and logout only touches the UI when it exists.
     */
    private NavigationAdapter navigationAdapter;
    /**
     * Collects SkuDetails from both the subscription and the in-app observers. Entries are only
     * appended, and onSkuDetailsReceived scans the whole list for an entry of subscription type.
     */
    private List<SkuDetails> skuDetailsList = new ArrayList<>();
    private AppPreferences appPreferences;
    /**
     * Separate private preference file named ConfigPrefs, used in this class only for the
     * review_date_int timestamp that initReviewDate writes once.
     */
    private SharedPreferences configPrefs;
    /**
     * Null until initAppUpdateManager runs near the end of onCreate, which is why onResume and
     * onDestroy check it before use.
     */
    private AppUpdateManager appUpdateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_navigation);
        this.configPrefs = this.getSharedPreferences("ConfigPrefs", MODE_PRIVATE);
        this.appPreferences = new AppPreferences(this.getApplicationContext());
        // The stored post locale is normalised against the LanguageCodes resource array before any
        // page or request can read it; LocaleUtils.resolveLocale receives the saved value and the
        // supported codes.
        this.appPreferences.setPostLocale(LocaleUtils.resolveLocale(this.appPreferences.getPostLocale(), this.getResources().getStringArray(R.array.LanguageCodes)));
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        this.viewPager = this.findViewById(R.id.navigation_view_pager);
        this.navigationAdapter = new NavigationAdapter(this.getSupportFragmentManager(), this);
        this.viewPager.setAdapter(this.navigationAdapter);
        // With the tab indices 0 to 3 used here, a limit of 4 keeps the fragments of the other tab
        // pages attached while one is shown, so switching tabs does not rebuild them.
        this.viewPager.setOffscreenPageLimit(4);
        // Turns off swipe paging, leaving the tab views, deep links and activity results as the
        // ways to change page.
        this.viewPager.setPagingEnabled(false);
        this.drawerLayout = this.findViewById(R.id.drawer_layout);
        this.navigationRoot = this.findViewById(R.id.navigation_root);
        final View shop = this.findViewById(R.id.shop);
        final View share_app = this.findViewById(R.id.share_app);
        final View saved = this.findViewById(R.id.saved);
        final View sticker_packs_menu = this.findViewById(R.id.sticker_packs_menu);
        final View games = this.findViewById(R.id.menu_games);
        this.copyLinkButton = this.findViewById(R.id.copy_link);
        this.sendMemecoinsButton = this.findViewById(R.id.send_memecoins);
        final View settings = this.findViewById(R.id.settings);
        this.findViewById(R.id.youtube_layout);
        final View vk_layout = this.findViewById(R.id.vk_layout);
        final View draw_layout = this.findViewById(R.id.navigation_draw_layout);
        final View wall_layout = this.findViewById(R.id.navigation_wall_layout);
        final View profile_layout = this.findViewById(R.id.navigation_profile_layout);
        final View market_layout = this.findViewById(R.id.navigation_market_layout);
        final View notifications_layout = this.findViewById(R.id.navigation_notifications_layout);
        this.wallImage = this.findViewById(R.id.navigation_wall_image);
        this.profileImage = this.findViewById(R.id.navigation_profile_image);
        this.marketImage = this.findViewById(R.id.navigation_market_image);
        this.notificationsImage = this.findViewById(R.id.navigation_notifications_image);
        this.notificationsBadge = this.findViewById(R.id.navigation_notifications_badge);
        this.marketBadge = this.findViewById(R.id.navigation_market_badge);
        this.tutorialDraw = this.findViewById(R.id.tutorial_draw);
        this.rewardButton = this.findViewById(R.id.reward_button);
        TextView reward_amount = this.findViewById(R.id.reward_button_amount);
        // Must run after copyLinkButton is looked up above, because it sets that view's visibility
        // from the stored account.
        this.updateCopyLinkVisibility();
        TextView nickname = this.findViewById(R.id.open_profile_nickname);
        // Without a stored account or nickname the label keeps its layout text; openProfile later
        // sends whatever the label shows at click time.
        if (this.appPreferences.getAccount() != null && this.appPreferences.getAccount().getNickname() != null) {
            nickname.setText(this.appPreferences.getAccount().getNickname());
        }
        this.findViewById(R.id.open_profile_button).setOnClickListener(v -> {
            this.openProfile(nickname, v);
        });
        if (!this.appPreferences.hasActiveSubscription()) {
            AdRequest request = new AdRequest.Builder().build();
        }
        // toLanguageTags joins all system locales into one comma-separated string, so this
        // substring check matches when any locale tag contains "ru", for example "en-US,ru-RU".
        if (ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).toLanguageTags().contains("ru")) {
            vk_layout.setVisibility(View.VISIBLE);
        }
        // Seeding the previous event with the wall event and the current time makes selectTab(0)
        // below take its simple-event branch; the first later switch to another tab then logs the
        // seconds spent on the wall counted from this moment.
        this.appPreferences.setPreviousEvent("navigate_memes_wall");
        this.appPreferences.setPreviousEventTime(System.currentTimeMillis());
        this.selectTab(0);
        this.tutorialDraw.setOnClickListener(view -> {
            this.hideTutorial(view);
        });
        draw_layout.setOnClickListener(view -> {
            this.openWritePost(view);
        });
        wall_layout.setOnClickListener(view -> {
            this.showWallTab(view);
        });
        profile_layout.setOnClickListener(view -> {
            this.showProfileTab(view);
        });
        market_layout.setOnClickListener(view -> {
            this.showMarketTab(view);
        });
        notifications_layout.setOnClickListener(view -> {
            this.showNotificationsTab(view);
        });
        // onPageSelected forwards the page index to selectTab, keeping the tab highlight in sync with the
        // pager.
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                NewNavigationActivity.this.selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The toggle is used only as a drawer listener. onDrawerSlide moves the content by the
        // drawer's width times the slide offset, negated because the drawer opens from the end
        // edge: a 300 px drawer at offset 0.5 shifts the content 150 px to the left.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, R.string.open, R.string.close){

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                float moveFactor = (float)drawerView.getWidth() * slideOffset;
                NewNavigationActivity.this.navigationRoot.setTranslationX(-moveFactor);
            }
        };
        this.drawerLayout.addDrawerListener(drawerToggle);
        shop.setOnClickListener(v -> {
            this.openShop(v);
        });
        share_app.setOnClickListener(view -> {
            this.onShareAppClick(view);
        });
        settings.setOnClickListener(view -> {
            this.openSettings(view);
        });
        saved.setOnClickListener(view -> {
            this.openSavedMemes(view);
        });
        this.copyLinkButton.setOnClickListener(view -> {
            this.copyProfileLink(view);
        });
        games.setOnClickListener(view -> {
            this.openDeveloperPage(view);
        });
        this.sendMemecoinsButton.setOnClickListener(view -> {
            this.openSendCoins(view);
        });
        sticker_packs_menu.setOnClickListener(view -> {
            this.openStickerPacks(view);
        });
        // Runs after the pager and drawer exist, because routes in handleIntent call
        // viewPager.setCurrentItem and shareApp closes the drawer.
        this.handleIntent(this.getIntent());
        // Fetches remote configs; a null result leaves the stored configs untouched and errors are
        // ignored, so the previously stored configs stay in use.
        this.getRequestManager().configs(new LogListener<Configs>(Configs.class){

            @Override
            public void response(Configs configs) {
                if (configs != null) {
                    NewNavigationActivity.this.appPreferences.setConfigs(configs);
                }
            }

            @Override
            public void error(VolleyError error, String body) {
            }
        });
        this.isSubscriptionExpired();
        // The billing lifecycle comes from the application and is registered on this activity's
        // lifecycle before any of its events are observed below.
        this.billingLifecycle = ((AnimesikApplication)this.getApplication()).billingClientLifecycle;
        this.getLifecycle().addObserver(this.billingLifecycle);
        // Billing-ready goes to onBillingReadyEvent, which queries purchase history when the
        // stored subscription has expired and then requests SKU details.
        this.billingLifecycle.billingReadyEvent.observe(this, event -> {
            this.onBillingReadyEvent(event);
        });
        // Subscription and in-app detail maps both pass through onSkuDetailsLoaded into the same
        // skuDetailsList.
        this.billingLifecycle.subsSkusWithSkuDetails.observe(this, new Observer<HashMap<String, SkuDetails>>(){

            @Override
            public void onChanged(HashMap<String, SkuDetails> skuDetails) {
                NewNavigationActivity.this.onSkuDetailsLoaded(skuDetails);
            }
        });
        this.billingLifecycle.inAppSkusWithSkuDetails.observe(this, new Observer<HashMap<String, SkuDetails>>(){

            @Override
            public void onChanged(HashMap<String, SkuDetails> skuDetails) {
                NewNavigationActivity.this.onSkuDetailsLoaded(skuDetails);
            }
        });
        // A purchase update first hides any progress shown for the purchase flow, then stores and
        // verifies each purchase in turn through handlePurchase; a null list only hides the
        // progress.
        this.billingLifecycle.purchaseUpdateEvent.observe(this, new Observer<List<Purchase>>(){

            @Override
            public void onChanged(List<Purchase> purchases) {
                Log.d("BillingLifecycleNav", "onChanged: purchaseUpdateEvent");
                NewNavigationActivity.this.hideProgress();
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        NewNavigationActivity.this.handlePurchase(purchase);
                    }
                }
            }
        });
        // Each history record is sent to the server again by verifyPurchaseHistory; a null list
        // does nothing.
        this.billingLifecycle.purchaseHistoryEvent.observe(this, new Observer<List<PurchaseHistoryRecord>>(){

            @Override
            public void onChanged(List<PurchaseHistoryRecord> purchases) {
                Log.d("BillingLifecycleNav", "onChanged: purchasesEvent");
                if (purchases != null) {
                    for (PurchaseHistoryRecord purchase : purchases) {
                        NewNavigationActivity.this.verifyPurchaseHistory(purchase);
                    }
                }
            }
        });
        this.billingLifecycle.consumeEvent.observe(this, event -> {
            this.onConsumeEvent(event);
        });
        // Progress is hidden only for an explicit false; null and true leave it as it is.
        this.billingLifecycle.errorEvent.observe(this, new Observer<Boolean>(){

            @Override
            public void onChanged(Boolean consumed) {
                Log.d("BillingLifecycleNav", "onChanged: errorEvent");
                if (consumed != null && !consumed.booleanValue()) {
                    NewNavigationActivity.this.hideProgress();
                }
            }
        });
        // Incremented on every creation of this activity, before the prompt checks below read the
        // new value.
        this.appPreferences.setSessionCount(this.appPreferences.getSessionCount() + 1);
        this.initReviewDate();
        this.initAppUpdateManager();
        // The rating callbacks return Unit.INSTANCE because the builder takes Kotlin function
        // types; onRatingChanged sets the enjoy flag for a 5-star rating and onRatingSubmitted
        // logs the feedback text.
        RatingDialog.Builder ratingBuilder = new RatingDialog.Builder(this);
        ratingBuilder.threshold(4);
        ratingBuilder.session(5);
        ratingBuilder.onRatingChanged((rating, fromUser) -> {
            this.onRatingChanged(rating, fromUser);
            return Unit.INSTANCE;
        });
        ratingBuilder.onRatingBarFormSubmit(comment -> {
            this.onRatingSubmitted(comment);
            return Unit.INSTANCE;
        });
        ratingBuilder.title(R.string.rate_app, null);
        ratingBuilder.positiveButton(R.string.postive_rate, null, 0, null);
        ratingBuilder.negativeButton(R.string.negative_rate, null, 0, null);
        RatingDialog ratingDialog = ratingBuilder.build();
        // When the enjoy flag is set and there is a stored account without an active premium
        // subscription, the flag is cleared and show() is not called this time; in every other
        // case show() is called on the built dialog.
        if (this.appPreferences.isShowEnjoyDialog() && this.appPreferences.getAccount() != null && (this.appPreferences.getAccount().getPremiumSubscription() == null || !this.appPreferences.getAccount().getPremiumSubscription().isActive())) {
            this.appPreferences.setShowEnjoyDialog(false);
        } else {
            ratingDialog.show();
        }
        // The premium screen opens on exactly these session counts, for a stored account without
        // an active premium subscription. Because the count was incremented above, a stored 12
        // becomes 13 on this creation and matches.
        if ((this.appPreferences.getSessionCount() == 13 || this.appPreferences.getSessionCount() == 26 || this.appPreferences.getSessionCount() == 53 || this.appPreferences.getSessionCount() == 103 || this.appPreferences.getSessionCount() == 253) && this.appPreferences.getAccount() != null && (this.appPreferences.getAccount().getPremiumSubscription() == null || !this.appPreferences.getAccount().getPremiumSubscription().isActive())) {
            this.startActivityForResult(new Intent(this, PremiumActivity.class), ShopFragment.REQUEST_PREMIUM);
        }
        // On the very first open, easy mode is switched on and the install time saved before the
        // first-open flag is cleared, and the token refresh is skipped; every later creation calls
        // refreshAuthToken instead.
        if (this.appPreferences.isFirstOpen()) {
            this.appPreferences.setEasyMode(true);
            this.appPreferences.saveInstallTime();
            this.appPreferences.markFirstOpenDone();
        } else {
            this.refreshAuthToken();
        }
        // User properties are sent once for a signed-in account with a nickname: the flag set
        // right after stops later creations from sending them again, even when the nickname or
        // premium state changes.
        if (this.appPreferences.getAccount() != null && this.appPreferences.getAccount().isSignedIn() && this.appPreferences.getAccount().getNickname() != null && !this.appPreferences.isSetUserProperties()) {
            AnalyticsLogger.logUserProperties(this, "nickname", this.appPreferences.getAccount().getNickname(), "account_id", String.valueOf(this.appPreferences.getAccount().getId()), "createdAt", String.valueOf(this.appPreferences.getAccount().getCreatedAt()), "premium", String.valueOf(this.appPreferences.hasActiveSubscription()), "editor_mode", String.valueOf(this.appPreferences.isEasyMode()), "theme", SystemInfo.getUiTheme(this));
            this.appPreferences.setSetUserProperties(true);
        }
        SystemInfo.getAccounts(this);
    }

    /**
     * Looks up the account for the nickname shown in the drawer label, using the stored account's
     * token, and opens its profile screen with the response. Errors are ignored, so a failed
     * lookup shows nothing. A stored account is expected, since its token is read directly.
     */
    private void openProfile(TextView nickname, View view) {
        this.getRequestManager().getAccountNickname(nickname.getText().toString(), this.appPreferences.getAccount().getToken(), new LogListener<AccountResponse>(AccountResponse.class){

            @Override
            public void response(AccountResponse response) {
                NewNavigationActivity.this.startActivity(new Intent(NewNavigationActivity.this, ProfileFragmentActivity.class).putExtra("account", response));
            }

            @Override
            public void error(VolleyError error, String body) {
            }
        });
    }

    /**
     * Request code 434 is handled in onActivityResult: a successful result switches to the profile
     * page and sends reload. The type extra 0 is passed to ExportActivity.
     */
    private void openWritePost(View view) {
        AnalyticsLogger.logSimpleEvent(this, "WRITE_POST_CLICK");
        this.startActivityForResult(new Intent(this, ExportActivity.class).putExtra("type", 0), 434);
    }

    /**
     * Each tab handler only sets the page; the tint and the analytics follow from the page-change
     * listener calling selectTab.
     */
    private void showWallTab(View view) {
        this.viewPager.setCurrentItem(0);
    }

    private void showProfileTab(View view) {
        this.viewPager.setCurrentItem(3);
    }

    private void showMarketTab(View view) {
        this.viewPager.setCurrentItem(2);
    }

    private void showNotificationsTab(View view) {
        this.viewPager.setCurrentItem(1);
    }

    /**
     * A successful REQUEST_PREMIUM result makes onActivityResult send reload to the pages.
     */
    private void openShop(View view) {
        AnalyticsLogger.logSimpleEvent(this, "shop_premium_click");
        this.startActivityForResult(new Intent(this, PremiumActivity.class), ShopFragment.REQUEST_PREMIUM);
        // The same edge that openDrawer uses.
        this.drawerLayout.closeDrawer(GravityCompat.END);
    }

    /**
     * Sending coins needs a signed-in account; otherwise checkSignedIn asks for one.
     */
    private void openSendCoins(View view) {
        // checkSignedIn receives request code 0 here; the drawer closes only when the send screen
        // actually opens.
        if (this.checkSignedIn(this.appPreferences, 0)) {
            this.startActivity(new Intent(this, SendCoinsActivity.class));
            this.drawerLayout.closeDrawer(GravityCompat.END);
        }
    }

    private void openStickerPacks(View view) {
        this.startActivity(new Intent(this, StickerPacksActivity.class));
        this.drawerLayout.closeDrawer(GravityCompat.END);
    }

    private void onShareAppClick(View view) {
        this.shareApp();
    }

    /**
     * Results for 2170 are matched on resultCode in onActivityResult: 1122 logs out, 34 stores a
     * returned locale and restarts this activity, 44 restarts it and 5 refreshes the account.
     */
    private void openSettings(View view) {
        this.startActivityForResult(new Intent(this, SettingsActivity.class), 2170);
        this.drawerLayout.closeDrawer(GravityCompat.END);
    }

    /**
     * The copied text is a fixed profile prefix followed by the stored nickname, with the app name
     * as clip label; the drawer closes after the toast.
     */
    private void copyProfileLink(View view) {
        ((ClipboardManager)this.getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(this.getString(R.string.app_name), "https://memeapp.example/u/" + this.appPreferences.getAccount().getNickname()));
        Toast.makeText(this, this.getString(R.string.Copied_to_clipboard), Toast.LENGTH_LONG).show();
        this.drawerLayout.closeDrawer(GravityCompat.END);
    }

    private void hideTutorial(View v) {
        this.tutorialDraw.setVisibility(View.GONE);
    }

    /**
     * Starts an anonymous Firebase sign-in whose result is not inspected; a NullPointerException
     * thrown while starting it is printed and swallowed. pushToken then runs straight away,
     * without waiting for the sign-in to finish.
     */
    private void refreshAuthToken() {
        try {
            FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(this, task -> {
            });
        }
        catch (NullPointerException error) {
            error.printStackTrace();
        }
        this.pushToken();
    }

    /**
     * Only an account with a server token gets its push token synced; the instance id result
     * arrives asynchronously, through a listener scoped to this activity, and goes to
     * updatePushToken.
     */
    private void pushToken() {
        if (this.appPreferences.getAccount().getToken() != null) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, result -> this.updatePushToken(result));
        }
    }

    /**
     * The listener is registered before the info request, so install-state updates from any flow
     * that handleUpdateInfo starts reach onStateUpdate.
     */
    private void initAppUpdateManager() {
        this.appUpdateManager = AppUpdateManagerFactory.create(this);
        this.appUpdateManager.registerListener(this);
        this.requestUpdateInfo();
    }

    /**
     * 0 counts as unset: the first call stores the current time and returns false, and later calls
     * return true without changing the stored time.
     */
    private boolean initReviewDate() {
        if (this.configPrefs.getLong("review_date_int", 0L) == 0L) {
            this.configPrefs.edit().putLong("review_date_int", System.currentTimeMillis()).apply();
            return false;
        }
        return true;
    }

    /**
     * Asynchronous; the info goes to handleUpdateInfo. onActivityResult calls this again after a
     * failed update flow.
     */
    private void requestUpdateInfo() {
        this.appUpdateManager.getAppUpdateInfo().addOnSuccessListener(this::handleUpdateInfo);
    }

    private void handleUpdateInfo(AppUpdateInfo updateInfo) {
        // Only an available update that allows the flexible type starts the update flow with
        // request code 17362. In any other case the listener registered in initAppUpdateManager is removed.
        if (updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && updateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            try {
                this.appUpdateManager.startUpdateFlowForResult(updateInfo, AppUpdateType.FLEXIBLE, this, 17362);
            }
            catch (IntentSender.SendIntentException error) {
                error.printStackTrace();
            }
        } else if (this.appUpdateManager != null) {
            this.appUpdateManager.unregisterListener(this);
        }
    }

    /**
     * Asks the billing lifecycle for SKU details, which come back through the two SKU-details
     * observers registered in onCreate.
     */
    private void refreshBilling() {
        this.billingLifecycle.querySkuDetails();
    }

    /**
     * Shown only for a stored, signed-in account; called again after the sign-in, nickname and
     * settings results so the button follows account changes.
     */
    private void updateCopyLinkVisibility() {
        if (this.appPreferences.getAccount() != null && this.appPreferences.getAccount().isSignedIn()) {
            this.copyLinkButton.setVisibility(View.VISIBLE);
        } else {
            this.copyLinkButton.setVisibility(View.GONE);
        }
    }

    /**
     * Called from onResume, so a download that finished while the activity was in the background
     * still brings up the restart snackbar.
     */
    private void onUpdateStateChanged(AppUpdateInfo state) {
        // DOWNLOADED is the only state that shows the snackbar, the same value checked in
        // onStateUpdate.
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            this.showUpdateDownloadedSnackbar();
        }
    }

    /**
     * The purchase is written to preferences before verification, so when the server call fails it
     * stays stored and onBillingDataUpdated sends it for verification again later.
     */
    private void handlePurchase(Purchase purchase) {
        Log.d("BillingLifecycleNav", "handlePurchase: ");
        Log.d("BillingLifecycleNav", "handlePurchase: from prefs");
        this.appPreferences.setPurchase(purchase);
        this.verifyPurchaseFromPrefs();
    }

    /**
     * Verifies the pending purchase from preferences with the server: monthly_premium goes to
     * subscribeNoAds and yearly_premium to subscribePremiumYear, with identical result handling.
     * Any other SKU, a missing purchase or a missing account token leaves the purchase stored and
     * does nothing.
     */
    private void verifyPurchaseFromPrefs() {
        Log.d("BillingLifecycleNav", "verifyPurchase: from prefs");
        if (this.appPreferences.getPurchase() != null && this.appPreferences.getAccount().getToken() != null) {
            if (this.appPreferences.getPurchase().getSku().equals("monthly_premium")) {
                Log.d("BillingLifecycleNav", "verifyPurchase: no ads from prefs");
                if (this.getRequestManager() != null) {
                    this.getRequestManager().subscribeNoAds(this.appPreferences.getAccount().getToken(), this.appPreferences.getPurchase().getPurchaseToken(), new LogListener<WrappedResponse>(WrappedResponse.class){

                        // On failure the purchase stays in preferences for a later attempt; a
                        // connection toast is shown and progress hidden.
                        @Override
                        public void error(VolleyError error, String body) {
                            NewNavigationActivity.this.toast(NewNavigationActivity.this.getString(R.string.please_check_your_internet));
                            NewNavigationActivity.this.hideProgress();
                        }

                        // On success the server's account replaces the stored one, the purchase is
                        // consumed by its token and then cleared, and RESULT_OK (-1) becomes this
                        // activity's result.
                        @Override
                        public void response(WrappedResponse response) {
                            Log.d("BillingLifecycleNav", "verifyPurchase: no ads from prefs response ");
                            NewNavigationActivity.this.appPreferences.setAccount(response.getAccount());
                            if (NewNavigationActivity.this.appPreferences.getPurchase() != null) {
                                NewNavigationActivity.this.billingLifecycle.consumePurchase(NewNavigationActivity.this.appPreferences.getPurchase().getPurchaseToken());
                            }
                            NewNavigationActivity.this.appPreferences.clearPurchase();
                            NewNavigationActivity.this.hideProgress();
                            NewNavigationActivity.this.setResult(-1);
                        }
                    });
                }
            } else if (this.appPreferences.getPurchase().getSku().equals("yearly_premium")) {
                Log.d("BillingLifecycleNav", "verifyPurchase: no ads year from prefs");
                if (this.getRequestManager() != null) {
                    this.getRequestManager().subscribePremiumYear(this.appPreferences.getAccount().getToken(), this.appPreferences.getPurchase().getPurchaseToken(), new LogListener<WrappedResponse>(WrappedResponse.class){

                        @Override
                        public void error(VolleyError error, String body) {
                            NewNavigationActivity.this.toast(NewNavigationActivity.this.getString(R.string.please_check_your_internet));
                            NewNavigationActivity.this.hideProgress();
                        }

                        @Override
                        public void response(WrappedResponse response) {
                            Log.d("BillingLifecycleNav", "verifyPurchase: no ads year from prefs response ");
                            NewNavigationActivity.this.appPreferences.setAccount(response.getAccount());
                            if (NewNavigationActivity.this.appPreferences.getPurchase() != null) {
                                NewNavigationActivity.this.billingLifecycle.consumePurchase(NewNavigationActivity.this.appPreferences.getPurchase().getPurchaseToken());
                            }
                            NewNavigationActivity.this.appPreferences.clearPurchase();
                            NewNavigationActivity.this.hideProgress();
                            NewNavigationActivity.this.setResult(-1);
                        }
                    });
                }
            }
        }
    }

    /**
     * Appends the new details, then looks for any entry of type "subs" across the whole list. For
     * example, an in-app map arriving first finds none and does nothing; once subscription details
     * have arrived, that call and every later one call onBillingDataUpdated.
     */
    public void onSkuDetailsReceived(List<SkuDetails> details) {
        boolean subscriptionSkuDetailsAvailable;
        if (this.skuDetailsList != null) {
            this.skuDetailsList.addAll(details);
            subscriptionSkuDetailsAvailable = false;
            for (SkuDetails detail : this.skuDetailsList) {
                if (!detail.getType().equals("subs")) continue;
                subscriptionSkuDetailsAvailable = true;
            }
            Log.d("BillingLifecycleNav", "products: subs" + subscriptionSkuDetailsAvailable);
            if (subscriptionSkuDetailsAvailable) {
                this.onBillingDataUpdated();
            }
        }
    }

    /**
     * Each history record is posted to subscribeNoAds with its own purchase token, whatever its
     * SKU, when the stored account has a token. On success the stored account is replaced and a
     * premium_purchase event is logged, typed monthly for the exact monthly_premium SKU and yearly
     * for anything else.
     */
    private void verifyPurchaseHistory(PurchaseHistoryRecord purchase) {
        Log.d("BillingLifecycleNav", "verifyPurchase: ");
        if (this.appPreferences.getAccount().getToken() != null) {
            this.getRequestManager().subscribeNoAds(this.appPreferences.getAccount().getToken(), purchase.getPurchaseToken(), new LogListener<WrappedResponse>(WrappedResponse.class){

                @Override
                public void response(WrappedResponse wrappedResponse) {
                    NewNavigationActivity.this.appPreferences.setAccount(wrappedResponse.getAccount());
                    if (purchase != null) {
                        String type = !"monthly_premium".equals(purchase.getSku()) ? "yearly" : "monthly";
                        AnalyticsLogger.logActivityEvent(NewNavigationActivity.this, "premium_purchase", "type", type);
                    }
                }

                @Override
                public void error(VolleyError error, String body) {
                }
            });
        }
    }

    /**
     * Sends the token only when the stored account has no push token or a different one; the
     * request object carries just that field, and the returned account replaces the stored one.
     * Errors are ignored, so the next sync compares again.
     */
    private void updatePushToken(com.google.firebase.iid.InstanceIdResult result) {
        String token = result.getToken();
        if (this.appPreferences.getAccount().getAndroid_push_token() == null || !this.appPreferences.getAccount().getAndroid_push_token().equals(token)) {
            AccountResponse accountRequest = new AccountResponse();
            accountRequest.setAndroid_push_token(token);
            this.getRequestManager().updateAccount(this.appPreferences.getAccount().getToken(), accountRequest, new LogListener<AccountResponse>(AccountResponse.class){

                @Override
                public void response(AccountResponse response) {
                    NewNavigationActivity.this.appPreferences.setAccount(response);
                }

                @Override
                public void error(VolleyError error, String body) {
                }
            });
        }
    }

    /**
     * Opens the developer's store page through openUrl, which handles the case of no app able to
     * show it.
     */
    private void openDeveloperPage(View view) {
        this.openUrl("https://play.google.com/store/apps/dev?id=0000000000000000000");
    }

    /**
     * Scans the stored subscriptions and keeps the last one of type 0; it counts as expired when
     * its expiry time in milliseconds is before now, for example expiry 1000 against a clock
     * reading 2000. No account, no list or no type-0 entry gives false.
     */
    private boolean isSubscriptionExpired() {
        Log.d("BillingLifecycleNav", "verifySubscription: ");
        if (this.appPreferences.getAccount() != null) {
            List<Subscription> subscriptions = this.appPreferences.getAccount().getSubsciptions();
            if (subscriptions != null) {
                Subscription fullSubscription = null;
                for (Subscription subscription : subscriptions) {
                    if (subscription.getType() != 0) continue;
                    fullSubscription = subscription;
                }
                if (fullSubscription != null && fullSubscription.getExpirity_time_ms() < System.currentTimeMillis()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Purchase history is queried only when the stored subscription has expired, so its records
     * can be verified again; SKU details are requested in every case.
     */
    private void onBillingReadyEvent(Object event) {
        Log.d("BillingLifecycleNav", "onChanged: billingReadyEvent");
        if (this.isSubscriptionExpired()) {
            this.billingLifecycle.queryPurchaseHistory();
        }
        this.refreshBilling();
    }

    /**
     * Copies the map's values into a new list for onSkuDetailsReceived; the SKU keys are not used.
     */
    private void onSkuDetailsLoaded(HashMap<String, SkuDetails> skusWithSkuDetails) {
        Log.d("BillingLifecycleNav", "onChanged: skusWithSkuDetails");
        Log.i("BillingLifecycleNav", "onSkuDetailsResponse: count " + skusWithSkuDetails.size());
        if (skusWithSkuDetails != null) {
            this.onSkuDetailsReceived(new ArrayList<SkuDetails>(skusWithSkuDetails.values()));
        }
    }

    /**
     * Consume completion ends the purchase pipeline: the pending purchase is cleared and progress
     * hidden.
     */
    private void onConsumeEvent(Object event) {
        Log.d("BillingLifecycleNav", "onChanged: consumeEvent");
        this.appPreferences.clearPurchase();
        this.hideProgress();
    }

    /**
     * Runs once subscription details are known; a purchase still pending in preferences, such as
     * one whose earlier verification failed, is sent for verification again.
     */
    private void onBillingDataUpdated() {
        Log.d("BillingLifecycleNav", "updateData: ");
        AnalyticsLogger.logSimpleEvent(this, "BILLING SHOW SUCCESS");
        this.hideProgress();
        Log.d("BillingLifecycleNav", "updateData: ready");
        if (this.appPreferences.getPurchase() != null) {
            this.verifyPurchaseFromPrefs();
        }
    }

    /**
     * Only a rating of exactly 5.0 sets the enjoy flag; onCreate reads and clears it on a later
     * creation.
     */
    private void onRatingChanged(float rating, boolean fromUser) {
        if (rating == 5.0f) {
            this.appPreferences.setShowEnjoyDialog(true);
        }
    }

    private void onRatingSubmitted(String comment) {
        AnalyticsLogger.logActivityEvent(this, "rating_dialog_submit", "text", comment);
    }

    /**
     * The saved screen opens only when PermissionUtils.requestPermissions returns true for the
     * storage permissions with request code 2343; its 3500 result is forwarded to ExportActivity
     * when it carries data.
     */
    private void openSavedMemes(View view) {
        if (PermissionUtils.requestPermissions(2343, this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            this.startActivityForResult(new Intent(this, SavedMemeActivity.class), 3500);
            this.drawerLayout.closeDrawer(GravityCompat.END);
        }
    }

    /**
     * Posted from the 34234 result handler; it syncs the push token now that the account has a
     * server token and sends account_created to the pages.
     */
    private void onAccountCreated() {
        this.pushToken();
        this.sendMessage("account_created", null);
    }

    /**
     * With a Google account signed in, Firebase and Google sign-out run and the profile page is
     * logged out once the Google sign-out completes; otherwise the profile page is logged out at
     * once. The reward button is hidden, and restart is called in both cases without waiting for
     * the asynchronous sign-out. When the adapter is null only restart runs.
     */
    public void logout() {
        if (this.navigationAdapter != null) {
            if (com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(this) != null) {
                if (this.mAuth != null) {
                    this.mAuth.signOut();
                }
                this.mGoogleSignInClient.signOut().addOnCompleteListener(this, task -> {
                    this.onSignOutComplete(task);
                });
            } else {
                this.navigationAdapter.logoutProfile();
            }
            this.rewardButton.setVisibility(View.GONE);
        }
        this.restart();
    }

    /**
     * Lets other code reach the framework back handling directly, skipping the page handling in
     * onBackPressed.
     */
    public void defaultBackPressed() {
        super.onBackPressed();
    }

    private void onSignOutComplete(Task task) {
        this.navigationAdapter.logoutProfile();
    }

    /**
     * Sends update_ui to the pages; also called by refreshAccount and after the 4323 result.
     */
    public void refreshUi() {
        this.updateAdState();
        this.sendMessage("update_ui", null);
    }

    private void updateAdState() {
        this.appPreferences.hasActiveSubscription();
    }

    /**
     * Has the adapter replace the profile page, when the adapter exists.
     */
    private void refreshProfile() {
        if (this.navigationAdapter != null) {
            this.navigationAdapter.replaceProfile();
        }
    }

    /**
     * Refreshes the profile page and the UI whatever the account state is.
     */
    private void refreshAccount() {
        if (this.appPreferences.getAccount() != null && this.appPreferences.getAccount().getFirebase_uid() != null) {
            this.updateAdState();
        }
        this.refreshProfile();
        this.refreshUi();
    }

    /**
     * Plain-text share of the share_app_text string through a system chooser; the drawer closes
     * afterwards.
     */
    private void shareApp() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.share_app_text));
        AnalyticsLogger.logSimpleEvent(this, "share_app");
        this.startActivity(Intent.createChooser(share, "Share App"));
        this.drawerLayout.closeDrawer(GravityCompat.END);
    }

    /**
     * When no app can view the URL, ActivityNotFoundException is caught and a toast shown instead
     * of crashing.
     */
    private void openUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            this.startActivity(i);
        }
        catch (ActivityNotFoundException error) {
            error.printStackTrace();
            Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.Unable_find_browser), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each block tests its own request code and the blocks are not chained with else, so every
     * result is checked against all of them in order.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 17362 is the request code passed to startUpdateFlowForResult in handleUpdateInfo. A failed
        // update flow repeats the info request.
        if (requestCode == 17362 && resultCode != RESULT_OK && resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
            this.requestUpdateInfo();
        }
        // The returned locale is stored, then this activity is finished and started anew so every
        // page is rebuilt with it; the locale extra is read from data.
        if (requestCode == 34 && resultCode == RESULT_OK) {
            this.appPreferences.setPostLocale((Locale)data.getSerializableExtra("locale"));
            this.finish();
            this.startActivity(new Intent(this, NewNavigationActivity.class));
        }
        // Null data is tolerated here; only a true draw_tutorial extra shows the tutorial overlay.
        if (requestCode == 1050 && resultCode == RESULT_OK && data != null && data.getBooleanExtra("draw_tutorial", false)) {
            this.tutorialDraw.setVisibility(View.VISIBLE);
        }
        // Refreshes the account and copy-link visibility; checkSignedIn runs with request code 132
        // and false as its last argument.
        if (requestCode == 132 && resultCode == RESULT_OK) {
            this.refreshAccount();
            this.checkSignedIn(this.appPreferences, 132, false);
            this.updateCopyLinkVisibility();
        }
        if (requestCode == SIGN_IN_REQUEST_CODE && resultCode == RESULT_OK) {
            this.refreshAccount();
            this.updateCopyLinkVisibility();
        }
        // After a nickname is set, the account and copy link are refreshed; when signInRequestCode
        // is 4312 a sign_in_ready broadcast is sent and checkRank runs.
        if (requestCode == NICKNAME_REQUEST_CODE && resultCode == RESULT_OK) {
            this.refreshAccount();
            this.updateCopyLinkVisibility();
            if (this.signInRequestCode == 4312) {
                this.sendBroadcast(new Intent("sign_in_ready"));
                this.checkRank();
            }
        }
        // Needs a stored account with a token, whatever the result code. onAccountCreated is
        // posted to the pager so it runs after this result handling; on RESULT_OK the returned
        // extras are passed on to ExportActivity under request 434.
        if (requestCode == 34234 && this.appPreferences.getAccount().getToken() != null) {
            this.viewPager.post(() -> this.onAccountCreated());
            if (resultCode == RESULT_OK) {
                this.startActivityForResult(new Intent(this, ExportActivity.class).putExtras(data), 434);
            }
        }
        // The returned extras go to ExportActivity under 434, whose result comes back to the 434
        // block below.
        if (requestCode == 3423 && resultCode == RESULT_OK) {
            this.startActivityForResult(new Intent(this, ExportActivity.class).putExtras(data), 434);
        }
        // Any result code is accepted here as long as data came back.
        if (requestCode == 3500 && data != null) {
            this.startActivityForResult(new Intent(this, ExportActivity.class).putExtras(data), 434);
        }
        // A finished export switches to the profile page (index 3) and reloads the pages.
        if (requestCode == 434 && resultCode == RESULT_OK) {
            this.viewPager.setCurrentItem(3);
            this.sendMessage("reload", null);
        }
        if (requestCode == ShopFragment.REQUEST_PREMIUM && resultCode == RESULT_OK) {
            this.sendMessage("reload", null);
        }
        // Any result code, including a cancel, sends shop_activity_closed and refreshes the UI.
        if (requestCode == 4323) {
            this.sendMessage("shop_activity_closed", null);
            this.refreshUi();
        }
        // Refreshes the account and shows the profile page when the pager exists.
        if (requestCode == 2015 && resultCode == RESULT_OK) {
            this.refreshAccount();
            if (this.viewPager != null) {
                this.viewPager.setCurrentItem(3);
            }
        }
        if (requestCode == 34324 && resultCode == RESULT_OK) {
            this.sendMessage("reload");
        }
        // Results from openSettings, matched on resultCode.
        if (requestCode == 2170) {
            if (resultCode == 1122) {
                this.logout();
                this.updateCopyLinkVisibility();
            }
            // Same locale handling as the 34 request above, here arriving as a result code; the
            // locale extra is read from data.
            if (resultCode == 34) {
                this.appPreferences.setPostLocale((Locale)data.getSerializableExtra("locale"));
                this.finish();
                this.startActivity(new Intent(this, NewNavigationActivity.class));
            }
            if (resultCode == 44) {
                this.finish();
                this.startActivity(new Intent(this, NewNavigationActivity.class));
            }
            if (resultCode == 5) {
                this.refreshAccount();
                this.updateCopyLinkVisibility();
                if (this.signInRequestCode == 4312) {
                    this.sendBroadcast(new Intent("sign_in_ready"));
                    this.checkRank();
                }
            }
        }
    }

    /**
     * On every resume: checkRank runs, pending follower or promote flags trigger a reload, an
     * unactivated account with a Firebase uid is fetched again and the update state is checked.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.checkRank();
        // Both flags are cleared before the messages go out; a new promote also brings the wall to
        // the front and sends go_top, and either flag then sends reload with 0.
        if (this.appPreferences.isUpdateFollowers() || this.appPreferences.isNewPromote()) {
            this.appPreferences.setUpdateFollowers(false);
            if (this.appPreferences.isNewPromote()) {
                if (this.viewPager != null) {
                    this.viewPager.setCurrentItem(0);
                }
                this.sendMessage("go_top", null);
            }
            this.appPreferences.setNewPromote(false);
            this.sendMessage("reload", 0);
        }
        // A stored account is expected here. The raw body is parsed with Gson; only when the fresh
        // account is activated is it stored, the pages reloaded and the congratulations dialog
        // shown. A still-inactive account or an error changes nothing, so the check repeats on the
        // next resume.
        if (this.appPreferences.getAccount().getFirebase_uid() != null && !this.appPreferences.getAccount().isActivated()) {
            this.getRequestManager().getAccount(this.appPreferences.getAccount().getToken(), new LogResponseListener(){

                @Override
                public void response(String body) {
                    WrappedResponse accountResponse = new Gson().fromJson(body, WrappedResponse.class);
                    if (accountResponse.getAccount().isActivated()) {
                        AnalyticsLogger.logSimpleEvent(NewNavigationActivity.this, "ACCOUNT_ACTIVATED");
                        NewNavigationActivity.this.appPreferences.setAccount(accountResponse.getAccount());
                        NewNavigationActivity.this.sendMessage("reload", null);
                        DialogUtils.showSimpleOkDialog(NewNavigationActivity.this, NewNavigationActivity.this.getResources().getString(R.string.congratulations_activated), ok -> {
                        }, false);
                    }
                }
            }, new LogErrorListener(){

                @Override
                protected void onResponse(VolleyError error) {
                }
            });
        }
        if (this.appUpdateManager != null) {
            this.appUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> {
                this.onUpdateStateChanged(info);
            });
        }
    }

    /**
     * Back on any page but the wall returns to the wall; back on the wall sends scroll_wall to the
     * pages instead of leaving.
     */
    @Override
    public void onBackPressed() {
        if (this.viewPager.getCurrentItem() != 0) {
            this.viewPager.setCurrentItem(0);
        } else if (this.viewPager.getCurrentItem() == 0) {
            this.sendMessage("scroll_wall");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Unregisters the install listener added in initAppUpdateManager so Play Core stops calling
     * this destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.appUpdateManager != null) {
            this.appUpdateManager.unregisterListener(this);
        }
    }

    /**
     * Intents delivered to the running instance take the same routing as the launch intent in
     * onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.handleIntent(intent);
    }

    /**
     * Play Core install-state callback; a finished download offers the restart snackbar.
     */
    @Override
    public void onStateUpdate(InstallState state) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            this.showUpdateDownloadedSnackbar();
        }
    }

    /**
     * Anchored on the nain_root view; its action installs the update through restartApp.
     */
    private void showUpdateDownloadedSnackbar() {
        // LENGTH_INDEFINITE keeps the message until its action is used.
        Snackbar snackbar = Snackbar.make(this.findViewById(R.id.nain_root), this.getString(R.string.update_downloaded), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(this.getString(R.string.restart), view -> {
            this.restartApp(view);
        });
        snackbar.setActionTextColor(this.getResources().getColor(R.color.background));
        snackbar.show();
    }

    /**
     * completeUpdate asks Play Core to install the downloaded flexible update, which restarts the
     * app.
     */
    private void restartApp(View view) {
        this.appUpdateManager.completeUpdate();
    }

    /**
     * -1 means the pager has not been looked up yet.
     */
    public int getCurrentPage() {
        if (this.viewPager != null) {
            return this.viewPager.getCurrentItem();
        }
        return -1;
    }

    /**
     * Clears every tab tint, tints the one for position and times tab usage. When the previous
     * event is this tab's own event or empty, only this tab's event is logged; otherwise the
     * previous event is logged with the seconds since it began and this tab's event becomes
     * current. Example: wall stored at 100000 ms, notifications chosen at 130500 ms gives 130 -
     * 100 = 30 time_sec for navigate_memes_wall.
     */
    private void selectTab(int position) {
        this.clearTabColors();
        switch (position) {
            case 0: {
                this.wallImage.setColorFilter(this.getResources().getColor(R.color.main_tab_select));
                // Selecting the same tab again logs the simple event but keeps the stored start
                // time, so time keeps adding up for that tab.
                if (this.appPreferences.getPreviousEvent().equals("navigate_memes_wall") || this.appPreferences.getPreviousEvent().isEmpty()) {
                    AnalyticsLogger.logSimpleEvent(this, "navigate_memes_wall");
                } else {
                    AnalyticsLogger.logActivityEvent(this, this.appPreferences.getPreviousEvent(), "time_sec", String.valueOf(System.currentTimeMillis() / 1000L - this.appPreferences.getPreviousEventTime() / 1000L));
                    this.appPreferences.setPreviousEvent("navigate_memes_wall");
                    this.appPreferences.setPreviousEventTime(System.currentTimeMillis());
                }
                break;
            }
            case 1: {
                this.notificationsImage.setColorFilter(this.getResources().getColor(R.color.main_tab_select));
                if (this.appPreferences.getPreviousEvent().equals("navigate_notifications") || this.appPreferences.getPreviousEvent().isEmpty()) {
                    AnalyticsLogger.logSimpleEvent(this, "navigate_notifications");
                } else {
                    AnalyticsLogger.logActivityEvent(this, this.appPreferences.getPreviousEvent(), "time_sec", String.valueOf(System.currentTimeMillis() / 1000L - this.appPreferences.getPreviousEventTime() / 1000L));
                    this.appPreferences.setPreviousEvent("navigate_notifications");
                    this.appPreferences.setPreviousEventTime(System.currentTimeMillis());
                }
                // Only the notifications and market cases ask their page to update its badge.
                this.sendMessage("update_notification_badge");
                break;
            }
            case 2: {
                this.marketImage.setColorFilter(this.getResources().getColor(R.color.main_tab_select));
                if (this.appPreferences.getPreviousEvent().equals("navigate_message") || this.appPreferences.getPreviousEvent().isEmpty()) {
                    AnalyticsLogger.logSimpleEvent(this, "navigate_message");
                } else {
                    AnalyticsLogger.logActivityEvent(this, this.appPreferences.getPreviousEvent(), "time_sec", String.valueOf(System.currentTimeMillis() / 1000L - this.appPreferences.getPreviousEventTime() / 1000L));
                    this.appPreferences.setPreviousEvent("navigate_message");
                    this.appPreferences.setPreviousEventTime(System.currentTimeMillis());
                }
                this.sendMessage("update_message_badge");
                break;
            }
            // Last case, so reaching the end of the switch needs no break.
            case 3: {
                this.profileImage.setColorFilter(this.getResources().getColor(R.color.main_tab_select));
                if (this.appPreferences.getPreviousEvent().equals("navigate_profile") || this.appPreferences.getPreviousEvent().isEmpty()) {
                    AnalyticsLogger.logSimpleEvent(this, "navigate_profile");
                } else {
                    AnalyticsLogger.logActivityEvent(this, this.appPreferences.getPreviousEvent(), "time_sec", String.valueOf(System.currentTimeMillis() / 1000L - this.appPreferences.getPreviousEventTime() / 1000L));
                    this.appPreferences.setPreviousEvent("navigate_profile");
                    this.appPreferences.setPreviousEventTime(System.currentTimeMillis());
                }
            }
        }
    }

    private void clearTabColors() {
        this.wallImage.clearColorFilter();
        this.profileImage.clearColorFilter();
        this.marketImage.clearColorFilter();
        this.notificationsImage.clearColorFilter();
    }

    /**
     * Opens from the end edge, the same edge every closeDrawer call here uses; does nothing before
     * onCreate has found the layout.
     */
    public void openDrawer() {
        if (this.drawerLayout != null) {
            this.drawerLayout.openDrawer(GravityCompat.END);
        }
    }

    /**
     * Routes an intent in priority order: nickname prompt, private message, bare link,
     * notification type, deep link. The nickname, message, link and notification routes return
     * early, while a deep link falls through to the action and login_data checks. Several routes
     * read the stored account directly.
     */
    private void handleIntent(Intent intent) {
        Uri data;
        String type;
        String action;
        // The nickname screen takes precedence over every other route and ends the routing; it
        // opens only when the stored account has no nickname.
        if (intent.getBooleanExtra("show_nickname", false) && this.appPreferences.getAccount().getNickname() == null) {
            this.startActivityForResult(new Intent(this, NicknameActivity.class), NICKNAME_REQUEST_CODE);
            return;
        }
        String text = intent.getStringExtra("text");
        String link = intent.getStringExtra("link");
        // A non-empty text or link with an account_id is a private message and opens the chat.
        // Without an account_id, a link goes on to the bare link route below.
        if (text != null && !text.isEmpty() || link != null && !link.isEmpty()) {
            if (intent.getStringExtra("account_id") != null) {
                // account_id must be a decimal integer string for Integer.valueOf. Progress is
                // shown before the id check, and the route returns for any id value, so an id of 0
                // or less opens nothing.
                int id = Integer.valueOf(intent.getStringExtra("account_id"));
                this.showProgress();
                if (id > 0) {
                    if (this.getRequestManager() != null) {
                        this.getRequestManager().getAccountDetails(id, this.appPreferences.getAccount().getToken(), new LogListener<AccountResponse>(AccountResponse.class){

                            @Override
                            public void error(VolleyError error, String body) {
                                NetworkErrorHandler.showNetworkError(NewNavigationActivity.this, error);
                                NewNavigationActivity.this.hideProgress();
                            }

                            @Override
                            public void response(AccountResponse response) {
                                // The chat screen is started under request code 737, and progress
                                // is hidden once it has been started.
                                NewNavigationActivity.this.startActivityForResult(new Intent(NewNavigationActivity.this, MessagesActivity.class).putExtra("account", response), 737);
                                NewNavigationActivity.this.hideProgress();
                            }
                        });
                    }
                }
                return;
            }
        }
        // Reached with a link but no account_id, or with neither text nor link; the link is handed
        // to whatever app handles ACTION_VIEW.
        String url = intent.getStringExtra("link");
        if (url != null && !url.isEmpty()) {
            this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return;
        }
        String notificationType = intent.getStringExtra("type");
        // These three notification types open the post named by the post_id extra, which must be a
        // decimal integer string.
        if (notificationType != null && (notificationType.equals("post_upvoted") || notificationType.equals("post_commented") || notificationType.equals("mention_in_comment"))) {
            this.startActivity(new Intent(this, PostDetailsActivity.class).putExtra("post_id", Integer.valueOf(intent.getStringExtra("post_id"))));
            return;
        }
        Uri deepLink = intent.getData();
        if (deepLink != null) {
            // Strip scheme and host to get the deep link path
            String param = deepLink.toString();
            if (param.startsWith("https://")) {
                param = param.substring(8);
            } else if (param.startsWith("http://")) {
                param = param.substring(7);
            }
            if (param.startsWith("www.")) {
                param = param.substring(4);
            }
            if (param.startsWith("memeapp.example/")) {
                param = param.substring(16);
            }
            if (param.startsWith("memeapp://")) {
                param = param.substring(10);
            }
            // Only the whole remaining path, in any letter case, opens the premium screen.
            if (param.equalsIgnoreCase("premium")) {
                this.startActivityForResult(new Intent(this, PremiumActivity.class), ShopFragment.REQUEST_PREMIUM);
            } else if (param.startsWith("p/")) {
                // The part after p/ goes through PostFormatter.extractFirstNumber and then
                // Integer.valueOf to give the post id.
                this.startActivity(new Intent(this, PostDetailsActivity.class).putExtra("post_id", Integer.valueOf(PostFormatter.extractFirstNumber(param.substring(2)))));
            } else if (param.startsWith("u/")) {
                // Everything after u/ becomes the nickname, unchanged.
                String nickname = param.substring(2);
                this.startActivity(new Intent(this, ProfileFragmentActivity.class).putExtra("nickname", nickname));
            } else if (param.startsWith("open") && param.length() > 4) {
                // substring(5) skips "open" and exactly one separator character, so "open/rules"
                // gives "rules". Values that match no case, and a bare "open", do nothing.
                switch (param.substring(5)) {
                    case "shop": {
                        AnalyticsLogger.logSimpleEvent(this, "open_shop_deep_link");
                        this.startActivityForResult(new Intent(this, PremiumActivity.class), ShopFragment.REQUEST_PREMIUM);
                        break;
                    }
                    case "rules": {
                        AnalyticsLogger.logSimpleEvent(this, "open_rules_deep_link");
                        this.startActivity(new Intent(this, WebActivity.class).putExtra("header_text", this.getString(R.string.Rules)).putExtra("url", "https://memeapp.example/rules/" + Locale.getDefault().getLanguage() + ".html"));
                        break;
                    }
                    case "notifications": {
                        AnalyticsLogger.logSimpleEvent(this, "open_notifications_deep_link");
                        this.viewPager.setCurrentItem(1);
                        break;
                    }
                    case "dialogs": {
                        AnalyticsLogger.logSimpleEvent(this, "open_dialogs_deep_link");
                        this.viewPager.setCurrentItem(2);
                        break;
                    }
                    case "shareapp": {
                        AnalyticsLogger.logSimpleEvent(this, "shareapp_deep_link");
                        this.shareApp();
                        break;
                    }
                    case "registration": {
                        AnalyticsLogger.logSimpleEvent(this, "open_registration_deep_link");
                        this.startActivityForResult(new Intent(this, SignInActivity.class), SIGN_IN_REQUEST_CODE);
                        break;
                    }
                    case "enter_nickname": {
                        AnalyticsLogger.logSimpleEvent(this, "open_nickname_deep_link");
                        this.startActivity(new Intent(this, NicknameActivity.class));
                        break;
                    }
                }
            }
        }
        // action is assigned by the first operand of this condition, so it is set before the
        // BACK_SOON check below reads it; moving that operand later would leave action possibly
        // unassigned.
        if ((Intent.ACTION_SEND.equals(action = intent.getAction())) && (type = intent.getType()) != null && type.startsWith("image/") && (data = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM)) != null) {
            // Shared images are not handled here
        }
        // Only logged; this action opens no screen.
        if ("BACK_SOON".equals(action)) {
            AnalyticsLogger.logSimpleEvent(this, "back_soon_returned");
        }
        // login_data picks one route by priority: a positive postId opens the post for a result,
        // else a non-null account opens its profile, else a typeExport above -1 opens the export
        // screen.
        if (intent.getSerializableExtra("login_data") != null) {
            LoginData loginData = (LoginData)intent.getSerializableExtra("login_data");
            if (loginData != null) {
                if (loginData.postId > 0) {
                    this.startActivityForResult(new Intent(this, PostDetailsActivity.class).putExtra("post_id", loginData.postId), PostDetailsActivity.POST_DETAILS);
                } else if (loginData.account != null) {
                    this.startActivity(new Intent(this, ProfileFragmentActivity.class).putExtra("account", loginData.account));
                } else if (loginData.typeExport > -1) {
                    // Type 1 carries the reply details (reply, nicknames, post id) and is started
                    // without a result; other types start under 434, so a finished export shows
                    // the profile page.
                    if (loginData.typeExport == 1) {
                        this.startActivity(new Intent(this, ExportActivity.class).putExtra("post_reply", loginData.replyExport).putExtra("type", loginData.typeExport).putExtra("post_nicknames", loginData.nicknamesExport).putExtra("post_id", loginData.postIdExport));
                    } else {
                        this.startActivityForResult(new Intent(this, ExportActivity.class).putExtra("type", loginData.typeExport), 434);
                    }
                }
            }
        }
    }

    /**
     * Page 3 drives the notifications badge and page 2 drives the market badge. Any other page
     * does nothing. Visibility is changed only when it differs.
     */
    public void setBadgeVisible(int page, boolean visible) {
        if (page == 3) {
            if (this.notificationsBadge != null) {
                if (visible) {
                    if (this.notificationsBadge.getVisibility() != View.VISIBLE) {
                        this.notificationsBadge.setVisibility(View.VISIBLE);
                    }
                } else if (this.notificationsBadge.getVisibility() != View.GONE) {
                    this.notificationsBadge.setVisibility(View.GONE);
                }
            }
        } else if (page == 2 && this.marketBadge != null) {
            if (visible) {
                if (this.marketBadge.getVisibility() != View.VISIBLE) {
                    this.marketBadge.setVisibility(View.VISIBLE);
                }
            } else if (this.marketBadge.getVisibility() != View.GONE) {
                this.marketBadge.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called by the wall when it jumps to one of its pages: the wall tab is brought to the front.
     */
    public void onAppLoaded() {
        if (this.viewPager != null && this.viewPager.getCurrentItem() != 0) {
            this.viewPager.setCurrentItem(0);
        }
    }

    public void refreshRewardButton() {
    }

    public void refreshMemecoins() {
    }
}
