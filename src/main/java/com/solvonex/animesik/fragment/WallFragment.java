/*
 * Hosts the wall's ViewPager and tab bar. A signed-in account gets three tabs (subscriptions,
 * best, new) and anyone else gets two (best, new), so a page index means different tabs depending
 * on hasThreeTabs. Tabs are built once, later than view creation: setupTabsLater posts setupTabs,
 * which retries every second until the fragment is attached. Each selected page is sent to the
 * base activity as "wall_open" with its index and logged. Results from PostDetailsActivity are
 * rebroadcast as "update_post".
 */
package com.solvonex.animesik.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.solvonex.animesik.R;
import com.solvonex.animesik.activity.NewNavigationActivity;
import com.solvonex.animesik.activity.PostDetailsActivity;
import com.solvonex.animesik.activity.SearchActivity;
import com.solvonex.animesik.util.AnalyticsLogger;
import com.solvonex.animesik.util.prefs.AppPreferences;
import com.solvonex.animesik.view.TabView;

public class WallFragment extends BaseFragment {
    private AppPreferences session;
    private TabView tabView;
    private ViewPager viewPager;
    private WallPagerAdapter pagerAdapter;
    /**
     * Makes sure setupTabs builds the tabs and pager adapter only once.
     */
    private boolean tabsReady;
    private ImageView searchIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wall, null);

        setupAnalytics();
        session = new AppPreferences(getActivity());

        firebaseAnalytics.logEvent("VIEW_WALL", new Bundle());

        getActivity().getIntent().getIntExtra("page", -1);

        viewPager = view.findViewById(R.id.memes_wall_view_pager);
        tabView = view.findViewById(R.id.memes_wall_tabview);

        searchIcon = view.findViewById(R.id.iv_search);
        searchIcon.setOnClickListener(this::onSearchClick);

        setupProgress(view.findViewById(R.id.memes_wall_root));
        // The progress overlay stays up until setupTabs builds the tabs.
        showProgress();

        setupTabsLater();

        return view;
    }

    @Override
    protected void onMessage(String message, Object data) {
        switch (message) {
            // Jumps to the best tab: index 1 with three tabs, 0 with two.
            case "go_top":
                if (getActivity() != null && getActivity() instanceof NewNavigationActivity) {
                    ((NewNavigationActivity) getActivity()).onAppLoaded();
                }
                if (hasThreeTabs()) {
                    viewPager.setCurrentItem(1);
                } else {
                    viewPager.setCurrentItem(0);
                }
                break;
            // Jumps to the newest tab: index 2 with three tabs, 1 with two.
            case "go_new":
                if (hasThreeTabs()) {
                    viewPager.setCurrentItem(2);
                } else {
                    viewPager.setCurrentItem(1);
                }
                if (getActivity() != null && getActivity() instanceof NewNavigationActivity) {
                    ((NewNavigationActivity) getActivity()).onAppLoaded();
                }
                break;
            case "scroll_wall":
                if (viewPager != null) {
                    // Sends the index of the current page so the activity can scroll that page's
                    // list to its first post.
                    getBaseActivity().sendMessage("scroll_to_first_post", viewPager.getCurrentItem());
                }
                break;
        }
    }

    private boolean hasThreeTabs() {
        // False while tabView is missing; once tabs are built, true only for the signed-in layout.
        return tabView != null && tabView.getSize() > 2;
    }

    private void openWall(int pos) {
        if (getBaseActivity() != null) {
            getBaseActivity().sendMessage("wall_open", pos);
        }
    }

    /**
     * Always sends index 1, which is the best tab only in the three-tab layout.
     */
    private void openBestWall() {
        if (getBaseActivity() != null) {
            getBaseActivity().sendMessage("wall_open", 1);
        }
    }

    private void broadcastPostUpdate(Intent data) {
        // Forwards the returned "post" extra and the "remove" flag, which defaults to false when
        // absent.
        getActivity().sendBroadcast(new Intent("update_post")
                .putExtra("post", data.getSerializableExtra("post"))
                .putExtra("remove", data.getBooleanExtra("remove", false)));
    }

    private void onSearchClick(View v) {
        if (!restrictDoubleTap()) {
            if (getActivity() != null) {
                AnalyticsLogger.logEvent(getActivity(), "wall_search_click");
                startActivity(new Intent(getActivity(), SearchActivity.class));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PostDetailsActivity.POST_DETAILS && resultCode == Activity.RESULT_OK) {
            // The broadcast goes out 100 ms after the result arrives instead of inside
            // onActivityResult.
            new Handler().postDelayed(() -> {
                broadcastPostUpdate(data);
            }, 100);
        }
    }

    private void setupTabs() {
        if (getActivity() != null && isAdded()) {
            if (!tabsReady) {
                hideProgress();
                tabsReady = true;
                // Sign-in decides the tab count, and the pager adapter below is sized from it.
                if (session.getAccount() != null && session.getAccount().isSignedIn()) {
                    tabView.setTabs(getResources().getString(R.string.SUBS), getString(R.string.Best_str), getResources().getString(R.string.NEW));
                } else {
                    tabView.setTabs(getString(R.string.Best_str), getResources().getString(R.string.NEW));
                }
                tabView.selectTab(0);
                tabView.setupPager(viewPager);
                pagerAdapter = new WallPagerAdapter(getChildFragmentManager(), tabView.getSize());
                viewPager.setAdapter(pagerAdapter);
                // Without an account, or with a following count of 0, the best tab opens (1 with
                // three tabs, else 0). Otherwise page 1 opens, which is best with three tabs and
                // new with two.
                if (!(session.getAccount() != null && session.getAccount().getFollowing() != 0)) {
                    viewPager.setCurrentItem(tabView.getSize() > 2 ? 1 : 0);
                    final int bestPage = tabView.getSize() > 2 ? 1 : 0;
                    viewPager.post(() -> openWall(bestPage));
                } else {
                    viewPager.setCurrentItem(1);
                    viewPager.post(this::openBestWall);
                }
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        if (viewPager != null) {
                            // The wall_open message is posted to run after the page change.
                            viewPager.post(() -> {
                                if (getBaseActivity() != null) {
                                    getBaseActivity().sendMessage("wall_open", position);
                                }
                            });
                        }
                        switch (position) {
                            case 0:
                                // Position 0 is the subscriptions feed with three tabs but best
                                // with two, so the logged event name follows the layout.
                                if (hasThreeTabs()) {
                                    AnalyticsLogger.logFragmentEvent(WallFragment.this, "view_feed");
                                } else {
                                    AnalyticsLogger.logFragmentEvent(WallFragment.this, "view_best");
                                }
                                break;

                            case 1:
                                if (hasThreeTabs()) {
                                    AnalyticsLogger.logFragmentEvent(WallFragment.this, "view_best");
                                } else {
                                    AnalyticsLogger.logFragmentEvent(WallFragment.this, "view_new");
                                }
                                break;

                            case 2:
                                AnalyticsLogger.logFragmentEvent(WallFragment.this, "view_new");
                                break;
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                // A limit of 4 exceeds the page count of at most three, so every page is kept
                // alive.
                viewPager.setOffscreenPageLimit(4);
            }
        } else {
            // Not yet attached: try again after one second through setupTabsLater; this repeats
            // until the fragment is added.
            new Handler().postDelayed(this::setupTabsLater, 1000);
        }
    }

    private void setupTabsLater() {
        // Posting to the pager runs setupTabs in a later pass of the main thread instead of during
        // onCreateView.
        viewPager.post(this::setupTabs);
    }
}
