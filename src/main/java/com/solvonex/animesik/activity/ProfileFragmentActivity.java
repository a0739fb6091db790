/*
 * Hosts a ProfileFragment built from the "account" and "nickname" Intent extras and, unless the
 * user has an active subscription, shows a banner ad with it. An AdMob banner is requested first.
 * Its listener adds a Unity banner when the AdMob load fails and removes the Unity banner when an
 * AdMob ad loads. Unity Ads is initialized before that listener is attached, because
 * addUnityBanner can run from its callback. The banner and adsContainer fields are filled by
 * addUnityBanner and cleared by removeUnityBanner.
 */
package com.solvonex.animesik.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.solvonex.animesik.R;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.fragment.ProfileFragment;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

public class ProfileFragmentActivity extends BaseMediaActivity {
  private AccountResponse account;
  BannerView banner;
  RelativeLayout adsContainer;
  private String unityGameId = "YOUR_UNITY_GAME_ID";
  String bannerPlacementId = "animesik_top_banner";

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fragment);
    account = (AccountResponse) getIntent().getSerializableExtra("account");
    String nickname = getIntent().getStringExtra("nickname");

    initUnityAds();

    AdView mAdView = findViewById(R.id.ad_view);
    if (!prefs.hasActiveSubscription()) {
      AdRequest adRequest = new AdRequest.Builder().build();
      // Skips a second request while one is already in flight.
      if (!mAdView.isLoading()) {
        mAdView.loadAd(adRequest);
      }
    } else {
      // Subscribers get no request, and the AdMob view takes no space.
      mAdView.setVisibility(View.GONE);
    }

    mAdView.setAdListener(new AdListener() {
      @Override public void onAdLoaded() {
        removeUnityBanner();
        mAdView.setVisibility(View.VISIBLE);
      }

      // Falls back to a Unity banner; addUnityBanner repeats the subscription check itself.
      @Override public void onAdFailedToLoad(int i) {
        addUnityBanner();
        mAdView.setVisibility(View.GONE);
      }
    });

    try {

      // The fragment is created by reflection, and both catch blocks only print the trace, so a
      // failure leaves fragment_layout empty with no error shown.
      Class<? extends Fragment> clazz = ProfileFragment.class;
      final Fragment fragment = clazz.newInstance();
      Bundle args = new Bundle();
      // The fragment receives the same keys the Intent carried.
      args.putSerializable("account", account);
      args.putString("nickname", nickname);
      fragment.setArguments(args);
      FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
      // replace swaps out any fragment already in fragment_layout rather than stacking a second
      // one.
      fragmentTransaction.replace(R.id.fragment_layout, fragment);
      fragmentTransaction.commit();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InstantiationException e) {
      e.printStackTrace();
    }
  }

  private void addUnityBanner() {
    if (!prefs.hasActiveSubscription()) {
      UnityBannerSize size = new UnityBannerSize(320, 50);
      // Each call builds a new 320x50 BannerView for the fixed placement id.
      banner = new BannerView(this, bannerPlacementId, size);
      banner.setListener(new BannerView.IListener() {
        @Override public void onBannerLoaded(BannerView bannerView) {
          // adsContainer is looked up only later in this method, so both callbacks guard against
          // null.
          if (adsContainer != null) {
            adsContainer.setVisibility(View.VISIBLE);
          }
        }

        @Override public void onBannerClick(BannerView bannerView) {

        }

        @Override
        public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo bannerErrorInfo) {
          if (adsContainer != null) {
            adsContainer.setVisibility(View.GONE);
          }
        }

        @Override public void onBannerLeftApplication(BannerView bannerView) {

        }
      });
      banner.load();
      // The container is found only here, so it stays null until the first Unity fallback.
      adsContainer = findViewById(R.id.rl_ads);
      adsContainer.addView(banner);
    }
  }

  private void initUnityAds() {
    if (!UnityAds.isInitialized()) {
      // Runs once per process, because later calls see isInitialized(); the last argument turns
      // test mode off.
      UnityAds.initialize(this, unityGameId, false);
    }
  }

  private void removeUnityBanner() {
    // If no Unity banner was ever added, the container is null and only the field is reset.
    if (adsContainer != null) {
      adsContainer.removeAllViews();
    }
    banner = null;
  }
}
