/*
 * Shows one account's profile as a list whose first row is the account header and whose other rows
 * are that account's posts, loaded ten at a time. A reload clears the list and puts the header
 * back. It then fetches either the signed-in user's own account or another user's account by id or
 * nickname, and each successful fetch replaces the header and asks for the first page of posts.
 * The header holder reports taps on follow, message, block, subscribe and similar controls as
 * negative action codes to the fragment's item handler, which sends the matching request and
 * refetches the account. The fragment also uploads or removes the profile picture when the hosting
 * media activity reports a captured image or chosen file, and keeps rows in step with results from
 * other screens.
 */
package com.solvonex.animesik.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.solvonex.animesik.R;
import com.solvonex.animesik.activity.BaseMediaActivity;
import com.solvonex.animesik.activity.FollowersActivity;
import com.solvonex.animesik.activity.MessagesActivity;
import com.solvonex.animesik.activity.NewNavigationActivity;
import com.solvonex.animesik.activity.NicknameActivity;
import com.solvonex.animesik.activity.PostDetailsActivity;
import com.solvonex.animesik.activity.PremiumActivity;
import com.solvonex.animesik.activity.ProfileFragmentActivity;
import com.solvonex.animesik.activity.PromoteActivity;
import com.solvonex.animesik.adapter.BindAdapter;
import com.solvonex.animesik.api.LogErrorListener;
import com.solvonex.animesik.api.LogListener;
import com.solvonex.animesik.api.LogResponseListener;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.api.response.LevelCost;
import com.solvonex.animesik.api.response.Post;
import com.solvonex.animesik.api.response.PostsResponse;
import com.solvonex.animesik.api.response.SubscribePost;
import com.solvonex.animesik.api.response.WrappedPost;
import com.solvonex.animesik.api.response.WrappedResponse;
import com.solvonex.animesik.data.LoginData;
import com.solvonex.animesik.images.ImageLoader;
import com.solvonex.animesik.util.AnalyticsLogger;
import com.solvonex.animesik.util.DialogUtils;
import com.solvonex.animesik.util.ItemCallback;
import com.solvonex.animesik.util.NetworkErrorHandler;
import com.solvonex.animesik.util.PostFormatter;
import com.solvonex.animesik.util.ResponseCallback;
import com.solvonex.animesik.util.ViewRegistry;
import com.solvonex.animesik.util.prefs.AppPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Registered in onCreateView through setCapturerListener, so the hosting BaseMediaActivity calls
 * back here with captured bitmaps and selected files.
 */
public class ProfileFragment extends BaseFragment implements BaseMediaActivity.CaptureListener {
    /**
     * Action codes passed as the position argument of the item callback when the header is tapped.
     * They are negative so they cannot be mistaken for the non-negative list indexes that the same
     * argument carries for other rows, as in the WrappedResponse case of onItemClick.
     */
    public static final int UNBLOCK_USER = -2;
    public static final int BLOCK_USER = -1;
    public static final int FOLLOW = -3;
    public static final int UNFOLLOW = -4;
    public static final int FOLLOWERS = -5;
    public static final int FOLLOWING = -6;
    public static final int SEND = -7;
    public static final int BALANCE = -8;
    public static final int LEVEL_UP = -10;
    /**
     * Keys under which the toolbar title and menu views are stored in the ViewRegistry, so the
     * header holder can reach views that sit outside its own item view.
     */
    public static final String NICK = "nick";
    public static final String DOTS = "dots";
    public static final int SUBS = -11;
    public static final int UNSUB = -12;
    /**
     * Request code shared by the followers, following and messages screens; a RESULT_OK result
     * that carries data triggers an account refetch.
     */
    public static final int FOLLOWERS_UPDATE = 2025;
    /**
     * Page size for post requests; the offset sent with each page is the number of posts already
     * in the list.
     */
    private static final int LIMIT = 10;
    /**
     * Set when a page comes back empty, which blocks further load-more requests until reload
     * clears it.
     */
    private boolean noMorePosts = false;
    /**
     * Account whose profile is shown; null until it comes from the arguments or from the first
     * fetch. For the signed-in user it is replaced with the copy in preferences on each reload.
     */
    private AccountResponse account;
    /**
     * From the "show_back" argument; on the user's own profile, true shows the side menu icon in
     * place of the back button.
     */
    private boolean showMyBack = false;
    private BindAdapter adapter;
    private ImageView dots;
    private SwipeRefreshLayout swipeRefresh;
    private View back;
    private AppPreferences prefs;
    private TextView tvTitle;
    private FragmentManager fragmentManager;
    /**
     * Nickname from the arguments, used to look up another user when no account object identifies
     * them.
     */
    private String nickname;


    /**
     * Builds the view, reads the arguments and wires the adapter before starting the first reload,
     * because reload needs both the adapter and the account in place.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_profile, null);
        setupProgress(view.findViewById(R.id.profile_activity_root));
        prefs = new AppPreferences(getActivity());
        fragmentManager = getChildFragmentManager();
        dots = view.findViewById(R.id.profile_dots);
        tvTitle = view.findViewById(R.id.tv_profile_title);
        back = view.findViewById(R.id.profile_back);
        swipeRefresh = view.findViewById(R.id.profile_swipe_refresh);
        back.setOnClickListener(v -> onBackClick(v));
        // The cast requires the host to be a BaseMediaActivity; any other host activity fails here
        // with ClassCastException.
        if (getActivity() != null) {
            ((BaseMediaActivity) getActivity()).setCapturerListener(this);
        }
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Each argument may be missing; with neither an account nor a nickname, getUpdate
            // falls back to fetching the signed-in user's own account.
            account = (AccountResponse) arguments.getSerializable("account");
            nickname = arguments.getString("nickname");
            showMyBack = arguments.getBoolean("show_back", false);
        }

        RecyclerView recyclerView = view.findViewById(R.id.profile_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter object, with the data handed to setData, is kept when the view is recreated,
        // so only the registry's views need replacing in the else branch; its list is still
        // replaced and reloaded below.
        if (adapter == null) {
            adapter = new BindAdapter() {
                @Override
                public ArrayList<Binder> map(ArrayList<Binder> binders) {
                    binders.add(new Binder(AccountResponse.class, ProfileViewHolder.class, R.layout.profile_layout));
                    binders.add(new Binder(Post.class, MemePostsFragment.PostViewHolder.class, R.layout.item_post));
                    return binders;
                }
            };
            // The holder reads these objects back with adapter.getData and a class, so
            // preferences, the host activity, the registry and the login data each become
            // reachable from bind.
            LoginData loginData = new LoginData();
            loginData.account = account;
            ViewRegistry registry = new ViewRegistry();
            registry.putView(dots, DOTS);
            registry.putView(tvTitle, NICK);
            adapter.setData(prefs, getActivity(), firebaseAnalytics, registry, loginData);
        } else {
            // A recreated view has new menu and title views; the kept registry hands those on.
            adapter.getData(ViewRegistry.class).putView(dots, DOTS);
            adapter.getData(ViewRegistry.class).putView(tvTitle, NICK);
        }

        recyclerView.setAdapter(adapter);
        // Toolbar setup depends on whose profile this is: own profile with showMyBack shows the
        // side menu icon and hides back, own profile without it hides the menu and shows back, and
        // anyone else gets the dot menu, back and a view_profile analytics event. A null account
        // changes none of these.
        if (account != null) {
            if (account.getId() == prefs.getAccount().getId()) {
                if (showMyBack) {
                    dots.setImageResource(R.drawable.ic_side_menu);
                    back.setVisibility(View.GONE);
                } else {
                    dots.setVisibility(View.GONE);
                    back.setVisibility(View.VISIBLE);
                }
            } else {
                dots.setImageResource(R.drawable.ic_dot_menu);
                back.setVisibility(View.VISIBLE);
                AnalyticsLogger.logFragmentEvent(this, "view_profile");
            }
        }

        // Starts empty; reload clears it again and adds the header before fetching, so rows from
        // an earlier view are not kept.
        adapter.setList(new ArrayList<>());
        // Header actions, post taps and load-more requests all arrive in onItemClick.
        adapter.setListener((item, pos) -> onItemClick(item, pos));
        showProgress();
        reload();
        swipeRefresh.setOnRefreshListener(() -> onRefresh());
        return view;
    }

    /**
     * Fetches another user's profile, by id when the account object belongs to someone else,
     * otherwise by nickname when it differs from the signed-in user's. With no request manager
     * nothing is sent.
     */
    private void getAccountDetails() {
        if (getRequestManager() != null) {
            if (account != null && account.getId() != prefs.getAccount().getId()) {
                getRequestManager().getAccountDetails(account.getId(), prefs.getAccount().getToken(), new LogListener<AccountResponse>(AccountResponse.class) {
                    @Override
                    public void error(VolleyError error, String body) {
                        // UI work is guarded because the callback can arrive after the activity
                        // has started finishing.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.No_Internet), Toast.LENGTH_LONG).show();
                            hideProgress();
                            swipeRefresh.setRefreshing(false);
                        }
                    }

                    @Override
                    public void response(AccountResponse response) {
                        // The details response may lack subscriptions; copying them from the
                        // earlier account keeps the header from losing them on refresh.
                        if (response.getSubsciptions() == null) {
                            response.setSubsciptions(account.getSubsciptions());
                        }
                        account = response;
                        updateAccount(account);
                        Log.d("ssssss", "del ="+account.isDeleted());
                        Log.d("ssssss", "dis ="+account.isDisabled());
                        adapter.notifyDataSetChanged();
                        // Disabled or deleted accounts get no posts request, so the spinner and
                        // refresh indicator are stopped here and the dot menu is hidden, which
                        // removes block and copy-link.
                        if (!account.isDisabled() && !account.isDeleted()) {
                            getPosts(0);
                        } else {
                            Log.d("ssssss", "inside");
                            swipeRefresh.setRefreshing(false);
                            hideProgress();
                            dots.setVisibility(View.GONE);
                        }
                    }
                });
            } else if (nickname != null && !nickname.equals(prefs.getAccount().getNickname())){
                showProgress();
                getRequestManager().getAccountNickname(nickname, prefs.getAccount().getToken(), new LogListener<AccountResponse>(AccountResponse.class) {
                    @Override
                    public void error(VolleyError error, String body) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.No_Internet), Toast.LENGTH_LONG).show();
                            hideProgress();
                            swipeRefresh.setRefreshing(false);
                        }
                    }

                    @Override
                    public void response(AccountResponse response) {
                        account = response;
                        updateAccount(account);
                        getPosts(0);
                    }
                });
            } else {
                // With nothing to look up, a ProfileFragmentActivity host is closed; any other
                // host is left open.
                if (getActivity() instanceof ProfileFragmentActivity) {
                    getActivity().finish();
                }
            }
        }
    }


    /**
     * Fetches the signed-in user's account and stores it in preferences, so later binds and
     * reloads see the new values, then shows it and requests the first page of posts.
     */
    private void getMyAccount() {
        if (getRequestManager() != null) {
            getRequestManager().getAccount(prefs.getAccount().getToken(), new LogResponseListener() {
                @Override
                public void response(String response) {
                    // This endpoint returns a wrapper object, parsed here with Gson instead of
                    // through a typed listener.
                    WrappedResponse responseObj = new com.google.gson.Gson().fromJson(response, WrappedResponse.class);
                    prefs.setAccount(responseObj.getAccount());
                    account = responseObj.getAccount();
                    updateAccount(account);
                    getPosts(0);
                    adapter.notifyDataSetChanged();
                }
            }, new LogErrorListener() {
                @Override
                protected void onResponse(VolleyError response) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.No_Internet), Toast.LENGTH_LONG).show();
                        hideProgress();
                        swipeRefresh.setRefreshing(false);
                    }
                }
            });
        }
    }


    /**
     * Requests one page of up to LIMIT posts of the shown account, starting at offset; without an
     * account nothing is sent.
     */
    private void getPosts(int offset) {
        if (getRequestManager() != null && account != null) {
            getRequestManager().accountPosts(prefs.getAccount().getToken(), LIMIT, offset, account.getId(), new LogListener<PostsResponse>(PostsResponse.class) {
                @Override
                public void error(VolleyError error, String body) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.No_Internet), Toast.LENGTH_LONG).show();
                        hideProgress();
                        swipeRefresh.setRefreshing(false);
                    }
                }

                @Override
                public void response(PostsResponse response) {
                    // A page is added only while its offset still equals the number of posts in
                    // the list, the size minus the header. Example: header plus 10 posts gives
                    // size 11, so a repeated response for offset 0 arriving then is dropped and
                    // rows are not duplicated.
                    if (offset == adapter.getList().size() - 1) {
                        adapter.add(response.getPosts());
                    }
                    // Only an empty page stops paging; a short page such as 7 posts still allows
                    // one more request, whose empty answer then sets the flag.
                    if (response.getPosts().size() == 0) {
                        noMorePosts = true;
                    }
                    hideProgress();
                    swipeRefresh.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Chooses between another user's profile and the user's own. && binds tighter than ||, so the
     * test reads: (account set and not the user's) or (nickname set and not the user's).
     * Everything else, including no arguments at all, refreshes the user's own account.
     */
    private void getUpdate() {
        if (account != null && account.getId() != prefs.getAccount().getId() || (nickname!= null && !nickname.equals(prefs.getAccount().getNickname()))) {
            getAccountDetails();
        } else {
            getMyAccount();
        }
    }

    /**
     * Saves an uploaded picture URL as the profile image. The request body is a new
     * AccountResponse with only the image set; this local variable hides the account field. A null
     * URL only stops the spinner and shows the no-connection message.
     */
    private void updateProfileImage(String url) {
        if (url != null) {
            AccountResponse account = new AccountResponse();
            account.setProfileImage(url);
            if (getRequestManager() != null) {
                getRequestManager().updateAccount(prefs.getAccount().getToken(), account, new LogListener<AccountResponse>(AccountResponse.class) {
                    @Override
                    public void error(VolleyError error, String body) {
                        hideProgress();
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            NetworkErrorHandler.showNetworkError(getActivity(), error);
                        }
                    }

                    @Override
                    public void response(AccountResponse response) {
                        AnalyticsLogger.logFragmentEvent(ProfileFragment.this, "change_avatar");
                        hideProgress();
                        // The account saved in preferences becomes the header, which assumes index
                        // 0 already holds the header row.
                        prefs.setAccount(response);
                        adapter.getList().set(0, prefs.getAccount());
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        } else {
            hideProgress();
            if (getActivity() != null && !getActivity().isFinishing()) {
                Toast.makeText(getActivity(), getResources().getString(R.string.No_Internet), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Back closes the whole host activity instead of popping this fragment.
     */
    private void onBackClick(View v) {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void levelCost() {
        showProgress();
        AnalyticsLogger.logFragmentEvent(this, "show_level_price");
        getRequestManager().checkLevelPrice(prefs.getAccount().getToken(), new LogListener<LevelCost>(LevelCost.class) {
            @Override
            public void response(LevelCost response) {
                hideProgress();
                DialogUtils.showBuyLevelUpDialog(getActivity(), response.level_up_cost, () -> performLevelUp(response));
            }

            @Override
            public void error(VolleyError error, String body) {
            }
        });
    }

    private void performLevelUp(LevelCost levelCost) {
        showProgress();
        getRequestManager().levelUp(prefs.getAccount().getToken(), new LogListener<AccountResponse>(AccountResponse.class) {
            @Override
            public void error(VolleyError error, String body) {
                hideProgress();
                switch (body) {
                    case "not_enough_coins":
                        AnalyticsLogger.logFragmentEventWithParams(ProfileFragment.this, "Not_enough_coins_to_level_up", "coins", String.valueOf(prefs.getCash()), "level_cost", String.valueOf(levelCost.level_up_cost));
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), getString(R.string.not_enough_memecoins), Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }

            @Override
            public void response(AccountResponse response) {
                AnalyticsLogger.logFragmentEventWithParams(ProfileFragment.this, "level_up", "level", response.getRank() + "");
                hideProgress();
                prefs.setAccount(response);
                account.setRank(response.getRank());
                account.setCash(response.getCash());
                adapter.getList().set(0, account);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Handles taps from both row types. A null item asks for the next page, a Post opens its
     * details, a WrappedResponse replaces the row at pos with its post, a WrappedPost opens
     * promotion, and an AccountResponse runs the header action named by the negative code in pos.
     */
    private void onItemClick(Object item, int pos) {
        if (item != null) {
            if (item instanceof Post) {
                Post post = (Post) item;
                // Marks the source tab before opening details; the result comes back in
                // onActivityResult under POST_DETAILS.
                prefs.setSelectedTabName("profile");
                startActivityForResult(new Intent(getActivity(), PostDetailsActivity.class).putExtra("post_id", post.getId()), PostDetailsActivity.POST_DETAILS);
            } else if (item instanceof WrappedResponse) {
                WrappedResponse responseElement = (WrappedResponse) item;
                if (responseElement.getPost() != null) {
                    adapter.getList().set(pos, responseElement.getPost());
                    adapter.notifyDataSetChanged();
                }
            } else if (item instanceof WrappedPost && getActivity() != null) {
                // Started from the activity, so the result with code 2015 reaches the activity's
                // onActivityResult, not this fragment.
                getActivity().startActivityForResult(new Intent(getActivity(), PromoteActivity.class).
                        putExtra("post", (WrappedPost) item), 2015);
            }
            if (item instanceof AccountResponse) {
                // Block and unblock change only the blocked flag of the shown account and redraw,
                // so the options menu then offers the opposite entry. Failures are ignored.
                if (pos == BLOCK_USER) {
                    getRequestManager().blockUser(prefs.getAccount().getToken(), ((AccountResponse) item).getId(), new LogListener<AccountResponse>(AccountResponse.class) {
                        @Override
                        public void response(AccountResponse response) {
                            if (account != null && response != null) {
                                account.setIsBlockedByYou(response.isBlockedByYou());
                            }
                            if (getActivity() != null) {
                                toast(getString(R.string.The_user_is_blocked));
                                adapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void error(VolleyError error, String body) {
                        }
                    });
                } else if (pos == UNBLOCK_USER) {
                    getRequestManager().unblockUser(prefs.getAccount().getToken(), ((AccountResponse) item).getId(), new LogListener<AccountResponse>(AccountResponse.class) {
                        @Override
                        public void response(AccountResponse response) {
                            if (account != null && response != null) {
                                account.setIsBlockedByYou(response.isBlockedByYou());
                            }
                            if (getActivity() != null) {
                                toast(getString(R.string.The_user_is_unblocked));
                                adapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void error(VolleyError error, String body) {
                        }
                    });
                } else if (pos == FOLLOW) {
                    // Follow, unfollow and post-subscription changes end the same way: they flag
                    // followers data for refresh in preferences and refetch the account, whose new
                    // state redraws the follow button and the switch. Errors are ignored.
                    AnalyticsLogger.logFragmentEventWithParams(this, "follow", "account_id", String.valueOf(prefs.getAccount().getId()), "following_account_id", String.valueOf(((AccountResponse) item).getId()));
                    getRequestManager().followUser(prefs.getAccount().getToken(), ((AccountResponse) item).getId(), new LogListener<AccountResponse>(AccountResponse.class) {
                        @Override
                        public void response(AccountResponse response) {
                            AnalyticsLogger.logFragmentEventWithParams(ProfileFragment.this, "follow", "type", "profile");

                            if (getActivity() != null) {
                                prefs.setUpdateFollowers(true);
                                getUpdate();
                            }
                        }

                        @Override
                        public void error(VolleyError error, String body) {
                        }
                    });

                } else if (pos == UNFOLLOW) {
                    AnalyticsLogger.logFragmentEventWithParams(this, "unfollow", "account_id", String.valueOf(prefs.getAccount().getId()), "unfollowing_account_id", String.valueOf(((AccountResponse) item).getId()));
                    getRequestManager().unfollowUser(prefs.getAccount().getToken(), ((AccountResponse) item).getId(), new LogListener<AccountResponse>(AccountResponse.class) {
                        @Override
                        public void response(AccountResponse response) {
                            AnalyticsLogger.logFragmentEventWithParams(ProfileFragment.this, "unfollow", "type", "profile");

                            if (getActivity() != null) {
                                prefs.setUpdateFollowers(true);
                                getUpdate();
                            }
                        }

                        @Override
                        public void error(VolleyError error, String body) {
                        }
                    });
                } else if (pos == FOLLOWERS) {
                    // Followers and following open the same screen, differing only in the
                    // "selected" extra, 0 or 1.
                    startActivityForResult(new Intent(getActivity(), FollowersActivity.class).putExtra("account", (AccountResponse) item).putExtra("selected", 0), FOLLOWERS_UPDATE);
                } else if (pos == FOLLOWING) {
                    startActivityForResult(new Intent(getActivity(), FollowersActivity.class).putExtra("account", (AccountResponse) item).putExtra("selected", 1), FOLLOWERS_UPDATE);
                } else if (pos == SEND) {
                    // Messages reuses FOLLOWERS_UPDATE, so returning with RESULT_OK and data also
                    // refetches the account.
                    startActivityForResult(new Intent(getActivity(), MessagesActivity.class).putExtra("account", (AccountResponse) item), FOLLOWERS_UPDATE);
                } else if (pos == BALANCE) {
                    openShop();
                } else if (pos == LEVEL_UP) {
                    // no action for level up here
                } else if (pos == SUBS) {
                    // SubscribePost(true) turns the account's post subscription on; UNSUB below
                    // sends false through the same settings request.
                    getRequestManager().updateAccountSettings(prefs.getAccount().getToken(), ((AccountResponse) item).getId(), new SubscribePost(true), new LogResponseListener() {
                        @Override
                        public void response(String response) {
                            if (getActivity() != null) {
                                prefs.setUpdateFollowers(true);
                                AnalyticsLogger.logFragmentEvent(ProfileFragment.this, "subscribe_to_posts");

                                getUpdate();
                            }
                        }
                    }, new LogErrorListener() {
                        @Override
                        protected void onResponse(VolleyError response) {

                        }
                    });
                } else if (pos == UNSUB) {
                    getRequestManager().updateAccountSettings(prefs.getAccount().getToken(), ((AccountResponse) item).getId(), new SubscribePost(false), new LogResponseListener() {
                        @Override
                        public void response(String response) {
                            if (getActivity() != null) {
                                prefs.setUpdateFollowers(true);
                                AnalyticsLogger.logFragmentEvent(ProfileFragment.this, "unsubscribe_to_posts");

                                getUpdate();
                            }
                        }
                    }, new LogErrorListener() {
                        @Override
                        protected void onResponse(VolleyError response) {

                        }
                    });
                }
            }
        } else if (!noMorePosts) {
            // Load more: the offset is the number of posts shown, the list size minus the header.
            // Example: header plus 20 posts gives offset 20, the start of the third page.
            getPosts(adapter.getList().size() - 1);
        }
    }

    /**
     * The premium screen's result returns under ShopFragment.REQUEST_PREMIUM, which
     * onActivityResult does not match and hands to super.
     */
    private void openShop() {
        if (getActivity() != null) {
            AnalyticsLogger.logFragmentEvent(ProfileFragment.this, "profile_open_shop");
            startActivityForResult(new Intent(getActivity(), PremiumActivity.class), ShopFragment.REQUEST_PREMIUM);
        }
    }

    /**
     * Pull-to-refresh runs the same full reload as the first load.
     */
    private void onRefresh() {
        reload();
    }

    /**
     * Same flow as updateProfileImage for a URL from the file upload in onSelect, logging a
     * separate analytics event.
     */
    private void updateProfileGif(String url) {
        if (url != null) {
            AccountResponse account = new AccountResponse();
            account.setProfileImage(url);
            if (getRequestManager() != null) {
                getRequestManager().updateAccount(prefs.getAccount().getToken(), account, new LogListener<AccountResponse>(AccountResponse.class) {
                    @Override
                    public void error(VolleyError error, String body) {
                        hideProgress();
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            NetworkErrorHandler.showNetworkError(getActivity(), error);
                        }
                    }

                    @Override
                    public void response(AccountResponse response) {
                        AnalyticsLogger.logFragmentEvent(ProfileFragment.this, "change_avatar_gif");
                        hideProgress();
                        prefs.setAccount(response);
                        adapter.getList().set(0, prefs.getAccount());
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        } else {
            hideProgress();
            if (getActivity() != null && !getActivity().isFinishing()) {
                Toast.makeText(getActivity(), getResources().getString(R.string.No_Internet), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Cuts the list back to the header and refetches. On the user's own profile the header becomes
     * the copy in preferences, so values saved by earlier updates show before the fetch returns.
     * noMorePosts is cleared so paging can resume once the first page arrives.
     */
    private void reload() {
        adapter.clearList();
        if (account != null) {
            if (account.getId() == prefs.getAccount().getId()) {
                account = prefs.getAccount();
            }
            adapter.add(account);
        }
        getUpdate();
        noMorePosts = false;
    }


    /**
     * Puts a fetched account in the header slot: replaces index 0 when the list has rows,
     * otherwise adds it as the first row. A null account changes nothing.
     */
    private void updateAccount(AccountResponse account) {
        if (account != null) {
            if (adapter.getList() != null && adapter.getList().size() > 0) {
                adapter.getList().set(0, account);
            } else {
                adapter.add(account);
            }
        }
    }

    @Override
    public void capturedBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            showProgress();
            // The upload runs first and hands its URL to updateProfileImage, which treats null as
            // a failed upload.
            uploadImage(bitmap, url -> updateProfileImage(url));
        } else {
            showProgress();
            if (getRequestManager() != null) {
                getRequestManager().removeProfilePhoto(prefs.getAccount().getToken(), new LogListener<AccountResponse>(AccountResponse.class) {
                    @Override
                    public void error(VolleyError error, String body) {
                        hideProgress();
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            NetworkErrorHandler.showNetworkError(getActivity(), error);
                        }
                    }

                    @Override
                    public void response(AccountResponse response) {
                        hideProgress();
                        prefs.setAccount(response);
                        adapter.getList().set(0, prefs.getAccount());
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BaseMediaActivity.NICKNAME_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            adapter.getList().set(0, prefs.getAccount());
            adapter.notifyDataSetChanged();
        } else if (requestCode == FOLLOWERS_UPDATE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                getUpdate();
            }
        } else if (requestCode == PostDetailsActivity.POST_DETAILS) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Post post = (Post) data.getSerializableExtra("post");
                if (post != null){
                    // Removal matches by id, not identity, and the list is redrawn even when no
                    // post matched.
                    if (data.getBooleanExtra("remove", false)){
                        int index = -1;
                        for (Object object : adapter.getList()){
                            if (object instanceof Post){
                                if (((Post) object).getId() == post.getId()){
                                    index = adapter.getList().indexOf(object);
                                    break;
                                }
                            }
                        }
                        if (index > -1){
                            adapter.getList().remove(index);
                        }
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    // Index 0 is the header, so the scan starts at 1; every row with the same id
                    // is replaced by the returned post.
                    for (int i = 1; i < adapter.getList().size(); i++) {
                        if (adapter.getList().get(i) instanceof Post) {
                            if (((Post) adapter.getList().get(i)).getId() == post.getId()) {
                                adapter.getList().set(i, post);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCapture(Bitmap bitmap) {
        capturedBitmap(bitmap);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null && adapter.getList() != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSelect(File file) {
        if (file != null) {
            showProgress();
            uploadProfileGifFile(file, "made-by-users/", url -> updateProfileGif(url));
        }
    }

    @Override
    protected void onMessage(String action, Object data) {
        switch (action) {
            case "remove_post":
                Object objectToRemove = null;
                for (Object object : adapter.getList()){
                    // Posts match by id, not by identity. Non-Post data removes nothing.
                    if (object instanceof Post && data instanceof Post ){
                        if (((Post) object).getId() == ((Post) data).getId()){
                            objectToRemove = object;
                            break;
                        }
                    }
                }
                if (objectToRemove != null){
                    adapter.remove(objectToRemove);
                    adapter.notifyDataSetChanged();
                }
                break;
            case "reload":
                reload();
                break;
            case "update_ui":
                adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Draws the header row for one account. It also takes over the toolbar's menu and title views
     * from the adapter's ViewRegistry, so the toolbar reflects the same account, and reports taps
     * back as negative action codes through the item callback.
     */
    public static class ProfileViewHolder extends BindAdapter.BindViewHolder<AccountResponse> {

        /**
         * notActivated carries several notices: the activation prompt, mute and ban times for
         * one's own account, and banned or muted labels for others; each bind clears its end icon
         * before choosing one.
         */
        TextView notActivated;
        TextView balance;
        ImageView profileImage;
        View llMainProfile;
        View llFollowers;
        View llFollowing;
        TextView followers;
        TextView following;
        TextView follow;
        SwitchMaterial swHideRss;
        TextView send;
        ImageView edit;
        /**
         * dots and nickname are not looked up in the item view; they stay null unless the registry
         * supplies them at bind time.
         */
        View dots;
        TextView nickname;
        View noPosts;
        TextView accountDisabled;

        public ProfileViewHolder(@NonNull View itemView) {
            super(itemView);
            balance = itemView.findViewById(R.id.profile_balance);
            this.accountDisabled = itemView.findViewById(R.id.profile_account_disabled);
            profileImage = itemView.findViewById(R.id.profile_image);
            llMainProfile = itemView.findViewById(R.id.ll_main_profile);
            llFollowers = itemView.findViewById(R.id.ll_followers);
            llFollowing = itemView.findViewById(R.id.ll_following);
            followers = itemView.findViewById(R.id.profile_followers);
            following = itemView.findViewById(R.id.profile_following);
            follow = itemView.findViewById(R.id.profile_follow);
            swHideRss = itemView.findViewById(R.id.profile_rss);
            send = itemView.findViewById(R.id.profile_send);
            edit = itemView.findViewById(R.id.edit_profile_image);
            noPosts = itemView.findViewById(R.id.profile_no_posts_yet);
            notActivated = itemView.findViewById(R.id.profile_account_not_activated);
            // Underlined once here; binds change only its text, color, icon and click handler.
            notActivated.setPaintFlags(notActivated.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

        @Override
        public void bind(AccountResponse account, int position, ItemCallback itemCallback, BindAdapter adapter) {
            AppPreferences prefs = adapter.getData(AppPreferences.class);
            BaseMediaActivity activity = adapter.getData(BaseMediaActivity.class);
            ViewRegistry registry = adapter.getData(ViewRegistry.class);
            // Number of post rows, the list size minus the header, which decides whether the
            // no-posts message shows.
            Integer listSize = adapter.getList().size() - 1;
            LoginData loginData = new LoginData();
            loginData.account = account;
            // The toolbar views are read from the registry on every bind, so after view recreation
            // the holder draws into the new toolbar and not the old one.
            if (registry != null) {
                View dots = registry.getView(DOTS);
                TextView nick = (TextView) registry.getView(NICK);
                if (dots != null) {
                    this.dots = dots;
                }
                if (nick != null) {
                    nickname = nick;
                }
            }
            // Title: a missing or empty nickname shows the deleted-profile text for deleted
            // accounts and hides the title otherwise; a set nickname is shown in the normal text
            // color.
            if (nickname != null) {
                if (account.getNickname() == null || account.getNickname().equals("")) {
                    if (account.isDeleted()) {
                        nickname.setVisibility(View.VISIBLE);
                        nickname.setText(R.string.Deleted_profile);
                    } else {
                        nickname.setVisibility(View.GONE);
                    }
                } else {
                    nickname.setText(account.getNickname());
                    nickname.setVisibility(View.VISIBLE);
                    nickname.setTextColor(context.getResources().getColor(R.color.text));
                }
            }
            // Disabled is checked before deleted; both hide the main profile block and show the
            // notice, and only the deleted case sets the notice text here.
            if (account.isDisabled()) {
                llMainProfile.setVisibility(View.GONE);
                accountDisabled.setVisibility(View.VISIBLE);
            } else if (account.isDeleted()){
                llMainProfile.setVisibility(View.GONE);
                accountDisabled.setVisibility(View.VISIBLE);
                accountDisabled.setText(R.string.this_account_deleted);
            } else {
                llMainProfile.setVisibility(View.VISIBLE);
                accountDisabled.setVisibility(View.GONE);
                followers.setText(String.valueOf(account.getFollowers()));
                following.setText(String.valueOf(account.getFollowing()));
                llFollowers.setOnClickListener(v -> itemCallback.onItemSelected(account, FOLLOWERS));
                llFollowing.setOnClickListener(v -> itemCallback.onItemSelected(account, FOLLOWING));
                balance.setOnClickListener(v -> itemCallback.onItemSelected(account, BALANCE));

                // Own profile: the picture can be changed, the title asks for a nickname when none
                // is set, the menu opens the drawer on NewNavigationActivity, and the notice line
                // shows activation, mute or ban state.
                if (prefs.getAccount().getId() == account.getId()) {
                    if (account.getProfileImage() != null) {
                        // Circle-cropped load with the loader's placeholder options; without an
                        // image URL the default picture is set.
                        ImageLoader.withContext(context).load(account.getProfileImage()).applyStubOptions().apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()).into(profileImage);
                    } else {
                        profileImage.setImageResource(R.drawable.profile_default);
                    }
                    // With no nickname the title opens NicknameActivity under
                    // NICKNAME_REQUEST_CODE; otherwise its click handler from an earlier bind is
                    // replaced with one that does nothing.
                    if (nickname != null && account.getNickname() == null) {
                        nickname.setVisibility(View.VISIBLE);
                        nickname.setText(context.getResources().getString(R.string.create_nickname));
                        nickname.setOnClickListener(v -> activity.startActivityForResult(new Intent(activity, NicknameActivity.class), BaseMediaActivity.NICKNAME_REQUEST_CODE));
                    } else {
                        nickname.setOnClickListener(v -> {

                        });
                    }
                    if (activity instanceof NewNavigationActivity) {
                        if (dots != null) {
                            dots.setVisibility(View.VISIBLE);

                            dots.setOnClickListener(v -> {
                                AnalyticsLogger.logSimpleEvent(activity, "menu_click");
                                if (activity != null) {
                                    ((NewNavigationActivity) activity).openDrawer();
                                }
                            });
                        } else {
                            dots.setVisibility(View.GONE);
                        }
                    }
                    edit.setVisibility(View.VISIBLE);
                    if (account.getProfileImage() != null) {
                    }
                    // Both the edit icon and the picture open the picker, passing whether the user
                    // has an active subscription.
                    edit.setOnClickListener(v -> activity.selectProfileImage(prefs.hasActiveSubscription()));
                    profileImage.setOnClickListener(v -> activity.selectProfileImage(prefs.hasActiveSubscription()));
                    // The activation prompt shows only for accounts that have a Firebase uid and
                    // are not activated; tapping sends a verification email with an empty
                    // completion callback.
                    if (!account.isActivated() && account.getFirebase_uid() != null) {
                        notActivated.setVisibility(View.VISIBLE);
                        notActivated.setOnClickListener(v -> {
                            activity.sendEmailVerification(() -> {
                            });
                        });
                    } else {
                        notActivated.setVisibility(View.GONE);
                    }
                    notActivated.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                    // Mute and ban notices apply only while their end time, parsed from an ISO
                    // date, is later than now, and show that time in the device's time zone as
                    // day.month.year hours:minutes. The ban check runs second, so when both apply
                    // the ban text replaces the mute text.
                    if (account.getMuteUntil() != null && PostFormatter.parseIsoDate(account.getMuteUntil()) > System.currentTimeMillis()) {
                        notActivated.setVisibility(View.VISIBLE);
                        notActivated.setOnClickListener(v -> showMuteInfoDialog(activity, v));
                        notActivated.setTextColor(getColor(R.color.full_gray));
                        notActivated.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.question, 0);
                        notActivated.setText(context.getResources().getString(R.string.You_account_is_muted_until) + " " + PostFormatter.formatDate(PostFormatter.parseIsoDate(account.getMuteUntil()),
                                "dd.MM.yyyy HH:mm", TimeZone.getDefault()));
                    }
                    if (account.getBanUntil() != null && PostFormatter.parseIsoDate(account.getBanUntil()) > System.currentTimeMillis()) {
                        notActivated.setVisibility(View.VISIBLE);
                        notActivated.setOnClickListener(v -> {
                        });
                        notActivated.setText(context.getResources().getString(R.string.You_account_is_banned_until) + " " + PostFormatter.formatDate(PostFormatter.parseIsoDate(account.getBanUntil()),
                                "dd.MM.yyyy HH:mm", TimeZone.getDefault()));
                    }
                } else {
                    // Another account: the follow and message buttons swap filled and outlined
                    // styles with the follow state, and the post switch is shown only while
                    // following.
                    if (account.isSubscribed()) {
                        follow.setText(R.string.Unfollow);
                        follow.setTextColor(ContextCompat.getColor(activity, R.color.main_tab_select));
                        send.setTextColor(ContextCompat.getColor(activity, R.color.white));
                        follow.setBackgroundResource(R.drawable.btn_rounded_purple_profile_stroke_40);
                        send.setBackgroundResource(R.drawable.btn_rounded_gradient_40);
                        swHideRss.setVisibility(View.VISIBLE);
                    } else {
                        follow.setText(R.string.Follow);
                        follow.setTextColor(ContextCompat.getColor(activity, R.color.white));
                        send.setTextColor(ContextCompat.getColor(activity, R.color.main_tab_select));
                        follow.setBackgroundResource(R.drawable.btn_rounded_gradient_40);
                        send.setBackgroundResource(R.drawable.btn_rounded_purple_profile_stroke_40);
                        swHideRss.setVisibility(View.GONE);
                    }
                    // The switch is inverted: checked means posts are not subscribed. Missing
                    // settings count as not subscribed. The last bind's handler is dropped first, so
                    // setting the state here sends no request.
                    swHideRss.setOnCheckedChangeListener(null);
                    if (account.getSubscriptionSettings() != null && account.getSubscriptionSettings().isSubscribePosts()) {
                        swHideRss.setChecked(false);
                    } else {
                        swHideRss.setChecked(true);
                    }
                    follow.setVisibility(View.VISIBLE);
                    send.setVisibility(View.VISIBLE);
                    // The toggle handler is attached only while following; otherwise the listener
                    // cleared above stays off and switch changes send nothing.
                    if (account.isSubscribed()) {
                        swHideRss.setOnCheckedChangeListener((buttonView, isChecked) -> onSubscribeToggle(activity, prefs, loginData, itemCallback, account, buttonView, isChecked));
                    }
                    // Follow and message require sign-in through checkSignedIn; the follow button
                    // sends UNFOLLOW or FOLLOW from the account's subscribed state read when
                    // tapped.
                    follow.setOnClickListener(v -> {
                        if (activity.checkSignedIn(prefs, 0, loginData)) {
                            if (account.isSubscribed()) {
                                itemCallback.onItemSelected(account, UNFOLLOW);
                            } else {
                                itemCallback.onItemSelected(account, FOLLOW);
                            }
                        }
                    });
                    send.setOnClickListener(v -> {
                        if (activity.checkSignedIn(prefs, 0, loginData)) {
                            itemCallback.onItemSelected(account, SEND);
                        }
                    });

                    // The dot menu offers copy-link plus block or unblock, depending on the
                    // blocked flag.
                    if (dots != null) {
                        dots.setVisibility(View.VISIBLE);
                        dots.setOnClickListener(v -> showOptionsMenu(account, activity, itemCallback, v));
                    }
                    edit.setVisibility(View.GONE);
                    notActivated.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                    // For others a ban wins over a mute: a banned account shows only the banned
                    // label and the large default picture, a muted one shows a label that opens
                    // the mute dialog, and only an account with neither gets its own picture
                    // loaded.
                    if (account.getBanUntil() != null && PostFormatter.parseIsoDate(account.getBanUntil()) > System.currentTimeMillis()) {
                        notActivated.setVisibility(View.VISIBLE);
                        notActivated.setOnClickListener(v -> {
                        });
                        notActivated.setText(context.getResources().getString(R.string.BANNED_str));
                        profileImage.setImageDrawable(getDrawable(R.drawable.profile_big_default));
                    } else if (account.getMuteUntil() != null && PostFormatter.parseIsoDate(account.getMuteUntil()) > System.currentTimeMillis()) {
                        notActivated.setVisibility(View.VISIBLE);
                        notActivated.setOnClickListener(v -> showMuteNotice(activity, account, v));
                        notActivated.setTextColor(getColor(R.color.full_gray));
                        notActivated.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.question, 0);
                        notActivated.setText(context.getResources().getString(R.string.MUTED_str));
                    } else {
                        notActivated.setVisibility(View.GONE);
                        if (account.getProfileImage() != null) {
                            ImageLoader.withView(profileImage).load(account.getProfileImage()).applyStubOptions().apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()).into(profileImage);
                        } else {
                            profileImage.setImageResource(R.drawable.profile_default);
                        }
                    }
                }
                // The no-posts message shows whenever the header is the only row, such as right
                // after reload and before the first page arrives.
                if (listSize > 0) {
                    noPosts.setVisibility(View.GONE);
                } else {
                    noPosts.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Unchecking asks to subscribe to posts (SUBS) and checking asks to unsubscribe (UNSUB).
         * When sign-in fails the switch is reset to unchecked; from a checked state that fires the
         * still-attached listener once more with false, while resetting an already unchecked
         * switch fires nothing, since CompoundButton reports only real changes.
         */
        void onSubscribeToggle(BaseMediaActivity activity, AppPreferences prefs, LoginData loginData, ItemCallback itemCallback, AccountResponse account, CompoundButton buttonView, boolean isChecked) {
            if (activity.checkSignedIn(prefs, 0, loginData)) {
                if (!isChecked) {
                    itemCallback.onItemSelected(account, SUBS);
                } else {
                    itemCallback.onItemSelected(account, UNSUB);
                }
            } else {
                swHideRss.setChecked(false);
            }
        }

        /**
         * The menu entries are the localized strings themselves, and handleMenuAction matches the
         * chosen entry against the same strings; the popup is anchored on the toolbar menu view.
         */
        private void showOptionsMenu(AccountResponse account, BaseMediaActivity activity, ItemCallback itemCallback, View v) {
            String[] items;
            if (!account.isBlockedByYou()) {
                items = new String[]{getString(R.string.Copy_link), getString(R.string.Block_user)};
            } else {
                items = new String[]{getString(R.string.Copy_link), getString(R.string.Unblock_user)};
            }
            DialogUtils.showStyledPopupMenu(activity, dots, item -> handleMenuAction(itemCallback, account, activity, item), items);
        }

        /**
         * Shows the mute dialog for another account with its mute end time; the answer is ignored.
         */
        private void showMuteNotice(BaseMediaActivity activity, AccountResponse account, View v) {
            DialogUtils.showMutedDialog(activity, account.getMuteUntil(), new ResponseCallback<Boolean>() {
                @Override
                public void onResponse(Boolean response) {
                }
            }, false);
        }

        /**
         * Block and unblock go back to the fragment as action codes; copy link puts the profile
         * address built from the nickname on the clipboard, labelled with the app name, and
         * confirms with a toast.
         */
        private void handleMenuAction(ItemCallback itemCallback, AccountResponse account, BaseMediaActivity activity, String item) {
            if (item.equals(getString(R.string.Block_user))) {
                itemCallback.onItemSelected(account, BLOCK_USER);
            } else if (item.equals(getString(R.string.Unblock_user))) {
                itemCallback.onItemSelected(account, UNBLOCK_USER);
            } else if (item.equals(getString(R.string.Copy_link))) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(activity.getResources().getString(R.string.app_name), "https://profiles.example/u/" +
                        account.getNickname());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(activity, activity.getResources().getString(R.string.Copied_to_clipboard), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Mute dialog for one's own account, shown without an end time; the answer is ignored.
         */
        private void showMuteInfoDialog(BaseMediaActivity activity, View v) {
            DialogUtils.showMutedDialog(activity, new ResponseCallback<Boolean>() {
                @Override
                public void onResponse(Boolean response) {
                }
            }, false);
        }
    }
}
