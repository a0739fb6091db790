/*
 * Shows a searchable, paged list of accounts linked to the account given in the "id" argument: its
 * followers when "page_num" is 0 and the accounts it follows when it is 1. Each search edit resets
 * paging and replaces the adapter's list. A click that reaches onItemClick with a null follower
 * asks for the next page, which is appended until endReached is set. Follow, unfollow and
 * post-subscription toggles go through the request manager, then post an EventBus MessageEvent
 * carrying the target id. onMessageEvent flips that account's flag in the adapter's list in place,
 * or reloads from offset 0 when the account is not listed.
 */
package com.solvonex.animesik.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;

import com.solvonex.animesik.R;
import com.solvonex.animesik.activity.FollowersActivity;
import com.solvonex.animesik.activity.ProfileFragmentActivity;
import com.solvonex.animesik.adapter.FollowersAdapter;
import com.solvonex.animesik.api.LogErrorListener;
import com.solvonex.animesik.api.LogListener;
import com.solvonex.animesik.api.LogResponseListener;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.api.response.Follower;
import com.solvonex.animesik.api.response.SubscribePost;
import com.solvonex.animesik.data.MessageEvent;
import com.solvonex.animesik.util.AnalyticsLogger;
import com.solvonex.animesik.util.NetworkErrorHandler;
import com.solvonex.animesik.util.ResponseCallback;
import com.solvonex.animesik.util.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FollowersFragment extends BaseFragment {
    /**
     * Supplies the account token for every request and the signed-in id compared with userId;
     * successful changes also set its update-followers flag.
     */
    private AppPreferences session;
    /**
     * Picks the endpoint in loadFollowers: 0 followers, 1 following; any other value loads
     * nothing, because the switch has no default.
     */
    private int pageNum;
    private FollowersAdapter adapter;
    private EditText searchText;
    /**
     * Page size sent to the server; a page with fewer rows than this marks the end of the list.
     */
    private int pageSize = 40;
    /**
     * Server offset for the next request; search resets it to 0, load-more and retry recompute it
     * from the adapter.
     */
    private int offset = 0;
    /**
     * Set by loadFollowers when a short page arrives; cleared by a new search and by reload, and
     * checked before asking for another page.
     */
    private boolean endReached = false;
    /**
     * Account whose list is shown; 0 when no arguments were passed.
     */
    private int userId;
    /**
     * Shown when a load fails; a click on it retries.
     */
    private View noConnectionView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_followers, null);

        // Without arguments pageNum and userId keep their default 0, so the followers of account 0
        // are requested.
        if (getArguments() != null) {
            pageNum = getArguments().getInt("page_num");
            userId = getArguments().getInt("id");
        }
        // setupProgress needs a RelativeLayout, so the layout's root must be one or this cast
        // throws ClassCastException.
        setupProgress((RelativeLayout) v);
        session = new AppPreferences(getActivity());

        RecyclerView recyclerView = v.findViewById(R.id.follow_recycler_view);
        searchText = v.findViewById(R.id.search_text);
        noConnectionView = v.findViewById(R.id.no_connection);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new FollowersAdapter();
        recyclerView.setAdapter(adapter);
        noConnectionView.setOnClickListener(this::onRetryClick);

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, keystroke by keystroke, starts a fresh first-page request for the
                // whole text; its result replaces the list rather than appending.
                offset = 0;
                endReached = false;
                showProgress();
                loadFollowers(s.toString(), userId, offset, this::applyList);
            }

            // Replaces the adapter's list with the search result and turns off the adapter's
            // progress flag.
            private void applyList(ArrayList<Follower> followers) {
                adapter.setList(followers);
                adapter.setShowProgress(false);
            }
        });

        adapter.setListener(this::onItemClick);

        adapter.setAddListener(this::onFollowToggle);

        adapter.setSubsListener(this::onSubscribeToggle);

        return v;
    }

    /**
     * A non-null follower opens that profile with the follower as the "account" extra; null is
     * treated as a request for the next page.
     */
    private void onItemClick(Follower follower, int index) {
        if (follower != null) {
            startActivity(new Intent(getActivity(), ProfileFragmentActivity.class).putExtra("account", follower));
        } else {
            if (!endReached) {
                // Item count minus one leaves out the extra row, so 40 listed accounts plus that
                // row (count 41) give offset 40.
                offset = adapter.getItemCount() - 1;
                loadFollowers(searchText.getText().toString(), userId, offset, this::appendPage);
            } else {
                // With no more pages, only the adapter's progress flag is cleared and no request
                // is made.
                adapter.setShowProgress(false);
            }
        }
    }

    /**
     * The adapter hands over a follower and an Integer; only the follower is used, and its
     * isSubscribed flag decides between unfollow and follow.
     */
    private void onFollowToggle(Pair<Follower, Integer> res) {
        if (res.first.isSubscribed()) {
            unfollow(res.first.getId());
        } else {
            follow(res.first.getId());
        }
    }

    private void onSubscribeToggle(Pair<Follower, Integer> res) {
        // Null subscription settings count as not subscribed, so the toggle subscribes.
        if (res.first.getSubscriptionSettings() != null && res.first.getSubscriptionSettings().isSubscribePosts()) {
            updateSubscription(res.first.getId(), false);
        } else {
            updateSubscription(res.first.getId(), true);
        }
    }

    /**
     * Used by reload; it replaces the list but, unlike applyList, leaves the adapter's progress
     * flag unchanged.
     */
    private void showList(ArrayList<Follower> followers) {
        adapter.setList(followers);
    }

    /**
     * The userId parameter shadows the field and names the account whose post subscription
     * changes. On success it posts "update_subs" with that id, so onMessageEvent can flip the
     * local settings.
     */
    private void updateSubscription(final int userId, final boolean subscribe) {
        showProgress();
        if (getRequestManager() != null) {
            getRequestManager().updateAccountSettings(session.getAccount().getToken(),
                    userId, new SubscribePost(subscribe),
                    new LogResponseListener() {
                        @Override
                        public void response(String resp) {
                            session.setUpdateFollowers(true);
                            if (subscribe) {
                                AnalyticsLogger.logFragmentEvent(FollowersFragment.this, "subscribe_to_posts");
                            } else {
                                AnalyticsLogger.logFragmentEvent(FollowersFragment.this, "unsubscribe_to_posts");
                            }
                            MessageEvent event = new MessageEvent("update_subs");
                            event.setData(userId);
                            EventBus.getDefault().post(event);
                            hideProgress();
                        }
                    },
                    new LogErrorListener() {
                        @Override
                        protected void onResponse(VolleyError error) {
                            hideProgress();
                            // Errors with status 422, or with no network response at all, only
                            // hide progress; any other status shows the shared network-error UI if
                            // the fragment is still attached.
                            if (error != null && error.networkResponse != null && error.networkResponse.statusCode != 422 && getActivity() != null) {
                                NetworkErrorHandler.showNetworkError(getActivity(), error);
                            }
                        }
                    });
        }
    }

    /**
     * Unfollows the given account, then posts "update_followers" with its id so listeners can flip
     * that row's isSubscribed flag.
     */
    private void unfollow(final int userId) {
        showProgress();
        if (getRequestManager() != null) {
            getRequestManager().unfollowUser(session.getAccount().getToken(), userId, new LogListener<AccountResponse>(AccountResponse.class) {
                @Override
                public void error(VolleyError error, String errorMessage) {
                    hideProgress();
                    if (error != null && error.networkResponse != null && error.networkResponse.statusCode != 422 && getActivity() != null) {
                        NetworkErrorHandler.showNetworkError(getActivity(), error);
                    }
                }

                @Override
                public void response(AccountResponse res) {
                    AnalyticsLogger.logFragmentEventWithParams(FollowersFragment.this, "unfollow", "type", "list");
                    // Only when the list is the signed-in user's own does the following counter in
                    // the hosting activity drop by one; the cast assumes that activity is a
                    // FollowersActivity.
                    if (session.getAccount().getId() == FollowersFragment.this.userId && getActivity() != null && !getActivity().isFinishing()) {
                        ((FollowersActivity) getActivity()).addFollowing(-1L);
                    }
                    session.setUpdateFollowers(true);
                    MessageEvent event = new MessageEvent("update_followers");
                    event.setData(userId);
                    EventBus.getDefault().post(event);
                    hideProgress();
                }
            });
        }
    }

    /**
     * The pos argument is not read. This loads from offset 0 with the current search text and
     * replaces the list; the offset field keeps its old value, since onItemClick recomputes it
     * before each page.
     */
    private void reload(int pos) {
        endReached = false;
        showProgress();
        loadFollowers(searchText.getText().toString(), userId, 0, this::showList);
    }

    /**
     * Same flow as unfollow, but the own-list counter in FollowersActivity goes up by one.
     */
    private void follow(final int userId) {
        showProgress();
        if (getRequestManager() != null) {
            getRequestManager().followUser(session.getAccount().getToken(), userId, new LogListener<AccountResponse>(AccountResponse.class) {

                @Override
                public void error(VolleyError error, String errorMessage) {
                    hideProgress();
                    if (error != null && error.networkResponse != null && error.networkResponse.statusCode != 422 && getActivity() != null) {
                        NetworkErrorHandler.showNetworkError(getActivity(), error);
                    }
                }

                @Override
                public void response(AccountResponse res) {
                    AnalyticsLogger.logFragmentEventWithParams(FollowersFragment.this, "follow", "type", "list");
                    if (session.getAccount().getId() == FollowersFragment.this.userId && getActivity() != null && !getActivity().isFinishing()) {
                        ((FollowersActivity) getActivity()).addFollowing(1L);
                    }
                    session.setUpdateFollowers(true);
                    MessageEvent event = new MessageEvent("update_followers");
                    event.setData(userId);
                    EventBus.getDefault().post(event);
                    hideProgress();
                }
            });
        }
    }

    /**
     * Parses the server's JSON array with Gson into a list and passes it to the callback.
     * endReached is only ever set to true here. If parsing fails or yields null, the exception is
     * caught and printed, no callback runs, and progress is still hidden. A request error shows
     * noConnectionView instead.
     */
    private void loadFollowers(String query, int userId, int offset, ResponseCallback<ArrayList<Follower>> callabck) {
        switch (pageNum) {
            case 0:
                if (getRequestManager() != null) {
                    getRequestManager().getFollowers(session.getAccount().getToken(), userId, query, pageSize, offset,
                            new LogResponseListener() {
                                @Override
                                public void response(String response) {
                                    try {
                                        Follower[] arrays = new Gson().fromJson(response, Follower[].class);
                                        ArrayList<Follower> temp = new ArrayList<>(Arrays.asList(arrays));
                                        // A full page of 40 rows keeps paging open; 39 or 0 rows
                                        // set endReached.
                                        if (temp.size() == 0 || temp.size() < pageSize) {
                                            endReached = true;
                                        }
                                        callabck.onResponse(temp);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    hideProgress();
                                }
                            },
                            new LogErrorListener() {
                                @Override
                                protected void onResponse(VolleyError error) {
                                    hideProgress();
                                    error.printStackTrace();
                                    noConnectionView.setVisibility(View.VISIBLE);
                                }
                            });
                }
                break;
            case 1:
                if (getRequestManager() != null) {
                    getRequestManager().getFollowing(session.getAccount().getToken(), userId, query, pageSize, offset,
                            new LogResponseListener() {
                                @Override
                                public void response(String response) {
                                    try {
                                        Follower[] arrays = new Gson().fromJson(response, Follower[].class);
                                        ArrayList<Follower> temp = new ArrayList<>(Arrays.asList(arrays));
                                        if (temp.size() == 0 || temp.size() < pageSize) {
                                            endReached = true;
                                        }
                                        callabck.onResponse(temp);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    hideProgress();
                                }
                            },
                            new LogErrorListener() {
                                @Override
                                protected void onResponse(VolleyError error) {
                                    hideProgress();
                                    error.printStackTrace();
                                    noConnectionView.setVisibility(View.VISIBLE);
                                }
                            });
                }
                break;
        }
    }

    /**
     * Used by retry; it appends the page and always clears the adapter's progress flag.
     */
    private void appendFollowers(ArrayList<Follower> followers) {
        adapter.addFollowers(followers);
        adapter.setShowProgress(false);
    }

    /**
     * Used by load-more; it clears the progress flag only for an empty page, so a non-empty page
     * leaves it unchanged for the next request.
     */
    private void appendPage(ArrayList<Follower> followers) {
        adapter.addFollowers(followers);
        if (followers.size() == 0) {
            adapter.setShowProgress(false);
        }
    }

    private void onRetryClick(View v) {
        // The error view is hidden before the new request, so a repeated failure shows it again.
        noConnectionView.setVisibility(View.GONE);
        showProgress();
        // A retry appends after the listed accounts (the load row is none), not from offset 0.
        offset = adapter.getList().size();
        loadFollowers(searchText.getText().toString(), userId, offset, this::appendFollowers);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.getAction().equals("update_followers")) {
            if (event.getData() != null) {
                final int id = (int) event.getData();
                int pos;
                boolean found = false;
                for (pos = 0; pos < adapter.getList().size(); pos++) {
                    if (adapter.getList().get(pos).getId() == id) {
                        adapter.getList().get(pos).setSubscribed(!adapter.getList().get(pos).isSubscribed());
                        found = true;
                        break;
                    }
                }
                if (found) {
                    adapter.notifyDataSetChanged();
                } else {
                    reload(-1);
                }
            } else {
                reload(-1);
            }
        }
        if (event.getAction().equals("update_subs")) {
            if (event.getData() != null) {
                final int id = (int) event.getData();
                int pos;
                boolean found = false;
                for (pos = 0; pos < adapter.getList().size(); pos++) {
                    if (adapter.getList().get(pos).getId() == id) {
                        // Null settings count as unsubscribed here too, so that row becomes
                        // subscribed.
                        if (adapter.getList().get(pos).getSubscriptionSettings() != null && adapter.getList().get(pos).getSubscriptionSettings().isSubscribePosts()) {
                            adapter.getList().get(pos).setSubscriptionSettings(new SubscribePost(false));
                        } else {
                            adapter.getList().get(pos).setSubscriptionSettings(new SubscribePost(true));
                        }
                        found = true;
                        break;
                    }
                }
                if (found) {
                    adapter.notifyDataSetChanged();
                } else {
                    reload(-1);
                }
            } else {
                reload(-1);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume refetches the first page with the current search text and replaces whatever
        // was listed.
        reload(-1);
    }
}
