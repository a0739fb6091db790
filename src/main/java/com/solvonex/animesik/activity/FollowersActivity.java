/*
 * Shows the followers and following tabs of the account passed in the "account" extra, with each
 * tab label carrying its count. The counts start from that extra and are refreshed from the server
 * on every resume. addFollowing can also change them. They are handed back to the caller as result
 * extras when the user goes back. The "selected" extra picks the starting tab and page together.
 */
package com.solvonex.animesik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;

import com.solvonex.animesik.R;
import com.solvonex.animesik.adapter.FollowersPagerAdapter;
import com.solvonex.animesik.api.LogListener;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.util.NetworkErrorHandler;
import com.solvonex.animesik.util.prefs.AppPreferences;
import com.solvonex.animesik.view.TabView;

public class FollowersActivity extends BaseMediaActivity {

    TabView tabView;
    AccountResponse account;
    AppPreferences session;
    /**
     * Last known counts: updateCounts writes them and onBackPressed returns them to the caller.
     */
    long followers;
    long following;

    /**
     * Re-reads the account from the server so the tab counts match what happened on other screens;
     * nothing is requested while there is no request manager or no account.
     */
    private void loadAccount() {
        if (getRequestManager() != null && account != null) {
            getRequestManager().getAccountDetails(
                    account.getId(),
                    session.getAccount().getToken(),
                    new LogListener<AccountResponse>(AccountResponse.class) {
                        @Override
                        public void error(VolleyError error, String code) {
                            NetworkErrorHandler.showNetworkError(
                                    FollowersActivity.this,
                                    error
                            );
                        }

                        @Override
                        public void response(AccountResponse response) {
                            updateCounts(
                                    response.getFollowers(),
                                    response.getFollowing()
                            );
                        }
                    });
        }
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_followers);
        TextView title = findViewById(R.id.tv_title);
        ViewPager viewPager = findViewById(R.id.follow_view_pager);
        View back = findViewById(R.id.follow_back);
        tabView = findViewById(R.id.follow_tabview);
        session = new AppPreferences(this);
        back.setOnClickListener(this::onBackClick);

        // The account extra may be absent; then the labels carry no counts, the title keeps its
        // layout text and the pager is built for id 0.
        this.account = (AccountResponse) getIntent().getSerializableExtra("account");

        int selected = getIntent().getIntExtra("selected", 0);
        if (this.account != null) {
            this.followers = this.account.getFollowers();
            this.following = this.account.getFollowing();
            updateCounts(this.followers, this.following);
        } else {
            // Without an account, the labels are shown without counts, because no numbers are
            // known.
            tabView.setTabs(
                    getString(R.string.Followers),
                    getResources().getString(R.string.Following)
            );
        }

        // The same index goes to the tab view here and to the pager below; it defaults to 0, the
        // first tab, when the extra is missing.
        tabView.selectTab(selected);
        tabView.setupPager(viewPager);

        setupProgress(findViewById(R.id.follow_root));

        if (account != null) title.setText(account.getNickname());
        // With no account the adapter gets id 0.
        viewPager.setAdapter(
                new FollowersPagerAdapter(
                        getSupportFragmentManager(),
                        this.account != null ? this.account.getId() : 0
                )
        );
        viewPager.setCurrentItem(selected);
        // Keeps up to two pages on each side of the current one alive, so switching between the
        // tabs does not recreate them.
        viewPager.setOffscreenPageLimit(2);
    }

    /**
     * The fields are stored before the labels are built so that onBackPressed sees the same
     * numbers the user sees; for example 12 followers gives "12 " followed by the Followers
     * string.
     */
    private void updateCounts(long followers, long following) {
        this.following = following;
        this.followers = followers;
        tabView.setCurrentTabs(
                followers + " " + getString(R.string.Followers),
                following + " " + getResources().getString(R.string.Following)
        );
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including the first one right after onCreate, so the counts from
        // the intent are shown first and then replaced by the server's.
        loadAccount();
        super.onResume();
    }

    /**
     * Adds length to the following count and redraws both labels; following 5 with addFollowing(2)
     * gives 7, and a negative length lowers it.
     */
    public void addFollowing(long length) {
        following += length;
        updateCounts(this.followers, this.following);
    }

    @Override
    public void onBackPressed() {
        // The result is RESULT_OK even when the counts did not change, so the caller always gets
        // both values.
        Intent i = new Intent()
                .putExtra("followers", this.followers)
                .putExtra("following", this.following);
        setResult(RESULT_OK, i);
        super.onBackPressed();
    }

}
