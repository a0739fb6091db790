/*
 * Shows one page of search results, tags or users depending on the "page_num" argument, in a
 * RecyclerView backed by a BindAdapter. Queries arrive as "update_search" messages delivered on
 * the main thread. search() acts only when the event's position matches this page: it stores the
 * query, then fetches tags in one request or users in pages of limit rows. Each response is parsed
 * from a JSON array with Gson, loaded into the adapter, and decides whether the empty-state text
 * shows. The user row holder signals the bottom of the list by passing a null item to the click
 * callback, which onItemClicked turns into a request for the next page until noMoreItems is set.
 */
package com.solvonex.animesik.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import com.solvonex.animesik.R;
import com.solvonex.animesik.activity.ExploreActivity;
import com.solvonex.animesik.activity.ProfileFragmentActivity;
import com.solvonex.animesik.activity.SearchActivity;
import com.solvonex.animesik.adapter.BindAdapter;
import com.solvonex.animesik.api.LogErrorListener;
import com.solvonex.animesik.api.LogResponseListener;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.api.response.PostTag;
import com.solvonex.animesik.api.response.User;
import com.solvonex.animesik.data.MessageEvent;
import com.solvonex.animesik.data.SearchEvent;
import com.solvonex.animesik.images.ImageLoader;
import com.solvonex.animesik.util.AnalyticsLogger;
import com.solvonex.animesik.util.ItemCallback;
import com.solvonex.animesik.util.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchFragment extends ImageFragment {
    /**
     * Page indices compared with both pageNum and the SearchEvent position: the tag page is index
     * 0 and the people page is index 1.
     */
    public static final int TAGS = 0;
    public static final int PEOPLE = 1;
    /**
     * Identifies which page this instance shows, read from the "page_num" argument; it stays 0,
     * the tag page, when no arguments are set.
     */
    private int pageNum;
    private BindAdapter adapter;
    private AppPreferences prefs;
    /**
     * Holds the last query this page accepted. It starts empty, so the first non-empty query
     * always fails the equality check in search() and is let through.
     */
    private String query = "";
    private TextView tvEmpty;
    /**
     * Set once a response shows that no further rows can follow, so the null end-of-list callback
     * stops asking for more. Every tag response sets it, because tags arrive in a single unpaged
     * response.
     */
    private boolean noMoreItems = false;

    /**
     * Page size for the user search; a response with fewer users than this marks the end of the
     * list.
     */
    private int limit = 40;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_search, null);
        if (getArguments() != null) {
            pageNum = getArguments().getInt("page_num");
        }
        // The cast requires the root view of fragment_search to be a RelativeLayout; any other
        // root type throws ClassCastException here.
        setupProgress((RelativeLayout) contentView);
        prefs = new AppPreferences(getActivity());
        tvEmpty = contentView.findViewById(R.id.tv_empty);
        RecyclerView rvList = contentView.findViewById(R.id.rv_list);
        rvList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The row type is chosen once, from pageNum, so a page holds only tags (page 0) or only
        // users (any other value).
        adapter = new BindAdapter() {
            @Override
            public ArrayList<Binder> map(ArrayList<Binder> bindList) {
                if (pageNum == 0) {
                    bindList.add(new Binder(PostTag.class, PostTagHolder.class, R.layout.item_tag_list));
                } else {
                    bindList.add(new Binder(User.class, UserHolder.class, R.layout.item_user));
                }
                return bindList;
            }
        };

        rvList.setAdapter(adapter);

        // item clicked, or null when the end of the list is reached
        adapter.setListener((item, position) -> {
            onItemClicked(item,position);
        });

        return contentView;
    }

    private void onItemClicked(Object item, int position) {
        // A null item is the end-of-list signal, and it loads more only while a non-empty query is
        // active and noMoreItems is false. Users are requested at an offset equal to the current
        // row count: with 40 rows shown, the request uses offset 40.
        if (item == null && !noMoreItems && query != null && !query.isEmpty()) {
            if (pageNum == PEOPLE) {
                getUsers(query, adapter.getList().size());
            } else {
                getTags(query);
            }
        } else if (item != null) {
            if (item instanceof PostTag) {
                // The tap is dropped when restrictDoubleTap() returns true. The analytics event
                // includes the account id only when an account is stored.
                if (!restrictDoubleTap()) {
                    PostTag posttag = (PostTag) item;
                    if (getActivity() != null) {
                        if (prefs.getAccount() != null) {
                            AnalyticsLogger.logEvent(getActivity(), "tag_search_click", "name", posttag.getTagPhrase(), "account_id", prefs.getAccount().getId() + "");
                        } else {
                            AnalyticsLogger.logEvent(getActivity(), "tag_search_click", "name", posttag.getTagPhrase());
                        }
                        Intent intent = new Intent(getActivity(), ExploreActivity.class);
                        intent.putExtra("post_tag", posttag);
                        startActivity(intent);
                    }
                }
            } else if (item instanceof User) {
                User user = (User) item;
                // The profile screen expects an AccountResponse, so the nickname, id, ban date and
                // image from the search result are copied into a new one.
                AccountResponse account = new AccountResponse();
                account.setNickname(user.getNickname());
                account.setId(user.getId());
                account.setBanUntil(user.getBanUntil());
                account.setProfileImage(user.getProfileImage());
                if (getActivity() != null && !restrictDoubleTap()) {
                    Intent intent = new Intent(getActivity(), ProfileFragmentActivity.class);
                    intent.putExtra("account", account);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * The empty-state text shows whenever the adapter list is missing or has no rows.
     */
    private void checkListSize() {
        if (adapter != null && adapter.getList() != null && adapter.getList().size() > 0) {
            tvEmpty.setVisibility(View.GONE);
        } else {
            tvEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onMessageEvent(MessageEvent event) {
        // Other actions are ignored. The payload is cast to SearchEvent, so an "update_search"
        // message carrying any other type throws ClassCastException.
        if (event.getAction().equals("update_search") && event.getData() != null) {
            SearchEvent searchEvent = (SearchEvent) event.getData();
            if (searchEvent != null) {
                search(searchEvent.getQuery(), 0, searchEvent.getPosition());
            }
        }
    }

    /**
     * On the matching page, repeating the current query returns at once, and an empty query clears
     * the list and hides the empty text. Only the matching page then fetches. For example, an
     * event with position 1 reaching the tag page (pageNum 0) skips the first block, and because
     * position differs from pageNum it fetches nothing.
     */
    private void search(String q, final int offset, int position) {
        // only the page the query is meant for takes it over
        if (pageNum == position) {
            if (query.equals(q)) {
                return;
            }
            query = q;
            if (q.isEmpty()) {
                if (adapter != null) {
                    adapter.clearList();
                    tvEmpty.setVisibility(View.GONE);
                    return;
                }
            }
        }
        if (pageNum == TAGS){
            if (pageNum == position) {
                // firebase analytic event
                if (getActivity() != null) {
                    if (prefs.getAccount() != null) {
                        AnalyticsLogger.logEvent(getActivity(), "tag_search", "name", q, "account_id", prefs.getAccount().getId() + "");
                    } else {
                        AnalyticsLogger.logEvent(getActivity(), "tag_search", "name", q);
                    }
                }
                // get tags
                getTags(q);
            }
        } else {
            if (pageNum == PEOPLE && pageNum == position){
                // get users
                getUsers(q, offset);
            }
        }
    }

    /**
     * The cast requires the host to be a SearchActivity. A finishing activity is skipped so that
     * the loading indicator is not touched while it closes.
     */
    private void showSearchProgress(boolean show){
        if (getActivity() != null && !getActivity().isFinishing()) {
            ((SearchActivity)getActivity()).setLoading(show);
        }
    }

    /**
     * Replaces the whole list with the response and sets noMoreItems, since tag results are not
     * paged. On error only the progress indicator is hidden, and the existing rows stay.
     */
    private void getTags(String name) {
        showSearchProgress(true);
        getRequestManager().getTags(name, new LogResponseListener() {
                    @Override
                    public void response(String data) {
                        showSearchProgress(false);
                        PostTag[] postTags = new com.google.gson.Gson().fromJson(data, PostTag[].class);
                        ArrayList<PostTag> postTagList = new ArrayList<>(Arrays.asList(postTags));
                        adapter.clearList();
                        noMoreItems = true;
                adapter.getList().addAll(postTagList);
                adapter.notifyDataSetChanged();
                checkListSize();
            }
        }, new LogErrorListener() {
            @Override
            protected void onResponse(VolleyError error) {
                showSearchProgress(false);
            }
        });
    }

    /**
     * Nothing is sent when getRequestManager() returns null. Offset 0 starts a new search, so that
     * response clears the list and resets noMoreItems first. A short page marks the end: with
     * limit 40, a response of 25 users sets noMoreItems.
     */
    private void getUsers(String name, final int offset) {
        if (getRequestManager() != null) {
            showSearchProgress(true);
            getRequestManager().searchNickname(prefs.getAccount().getToken(), name, limit, offset, new LogResponseListener() {
                @Override
                public void response(String data) {
                    showSearchProgress(false);
                    User[] users = new com.google.gson.Gson().fromJson(data, User[].class);
                    if (offset == 0) {
                        adapter.clearList();
                        noMoreItems = false;
                    }
                    ArrayList<User> userList = new ArrayList<>(Arrays.asList(users));
                    if (userList.size() == 0 || userList.size() < limit) {
                        noMoreItems = true;
                    }
                    // Rows are appended only when the list size still equals the offset this
                    // request was made with, so a late response for an outdated offset is dropped
                    // instead of adding duplicate rows.
                    if (adapter.getList().size() == offset) {
                        adapter.getList().addAll(adapter.getList().size(), userList);
                        adapter.notifyDataSetChanged();
                    }
                    checkListSize();
                }
            }, new LogErrorListener() {
                @Override
                protected void onResponse(VolleyError error) {
                    showSearchProgress(false);
                }
            });
        }
    }

    // list of categories
    public static class PostTagHolder extends BindAdapter.BindViewHolder<PostTag> {
        ImageView profileImage;
        TextView tvName;
        public PostTagHolder(@NonNull View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.iv_profile);
            tvName = itemView.findViewById(R.id.tv_name);
        }

        /**
         * Only the tag phrase is shown, and a null phrase leaves the text from the recycled view
         * unchanged. A click hands the tag and its position to the adapter callback through
         * onClick.
         */
        @Override
        public void bind(final PostTag data, final int position, final ItemCallback callback, BindAdapter adapter) {
            if (data != null) {
                if (data.getTagPhrase() != null) {
                    tvName.setText(data.getTagPhrase());
                }
            }
            root.setOnClickListener(view -> onClick(data,position,callback));
        }
    }

    // list of users
    public static class UserHolder extends BindAdapter.BindViewHolder<User> {
        ImageView profileImage;
        TextView tvName;
        public UserHolder(@NonNull View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.iv_profile);
            tvName = itemView.findViewById(R.id.tv_name);
        }

        @Override
        public void bind(final User data, final int position, final ItemCallback callback, BindAdapter adapter) {
            // on scroll to bottom
            if (callback != null && position == adapter.getList().size() - 1) {
                // Binding the last row acts as the scroll-to-bottom signal, because the null item
                // makes onItemClicked fetch the next page. The signal fires on every bind of that
                // row. noMoreItems stops it after the end, and the offset check in getUsers drops
                // repeated pages.
                callback.onItemSelected(null,position);
            }
            if (data != null) {
                if (data.getNickname() != null) {
                    tvName.setText(data.getNickname());
                }
                // With an image URL, the avatar loads through ImageLoader with stub options and a
                // circular crop. Without one, the default profile drawable is set so that a
                // recycled row does not keep another user's picture.
                if (data.getProfileImage() != null) {
                    ImageLoader.withContext(context).load(data.getProfileImage()).applyStubOptions()
                            .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                            .into(profileImage);
                } else {
                    profileImage.setImageDrawable(context.getResources().getDrawable(R.drawable.profile_default));
                }
            }
            root.setOnClickListener(view -> onClick(data,position,callback));
        }
    }
}
