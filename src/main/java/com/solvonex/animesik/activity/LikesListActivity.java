/*
 * Shows the accounts that liked the post passed in the "post" extra, loading them in pages of
 * LIMIT. The first request and each pull-to-refresh start at offset 0 and replace the list.
 * Further pages are asked for when a row holder reports the LOAD_MORE sentinel through the adapter
 * listener, and they are appended. Tapping a row opens that account's profile.
 */
package com.solvonex.animesik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;

import com.bumptech.glide.request.RequestOptions;
import com.solvonex.animesik.R;
import com.solvonex.animesik.adapter.BindAdapter;
import com.solvonex.animesik.adapter.LoadMoreAdapter;
import com.solvonex.animesik.api.LogListener;
import com.solvonex.animesik.api.response.Post;
import com.solvonex.animesik.api.response.Vote;
import com.solvonex.animesik.images.ImageLoader;
import com.solvonex.animesik.util.ItemCallback;
import com.solvonex.animesik.util.NetworkErrorHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LikesListActivity extends BaseMediaActivity {

    /**
     * Page size sent with every request.
     */
    private static final int LIMIT = 20;

    private SwipeRefreshLayout swipeRefresh;
    RecyclerView recyclerView;
    private LoadMoreAdapter adapter;
    private Post post;

    private void onBackClick(View view) {
        finish();
    }

    /**
     * pos carries the LOAD_MORE sentinel rather than a row index. The next offset is the list size
     * minus one, and hasMoreData stops requests once an empty page has been received.
     */
    private void onLoadMore(Object model, int pos) {
        if (pos == LikeViewHolder.LOAD_MORE && this.adapter.hasMoreData()) {
            request(this.adapter.getList().size() - 1);
        }
    }

    private void request(final int offset) {
        // The offset is captured so the response can tell a refresh from a next page.
        getRequestManager().getLikes(this.post.getId(), LIMIT, offset, new LogListener<Vote[]>(Vote[].class) {
            @Override
            public void error(VolleyError error, String code) {
                NetworkErrorHandler.showNetworkError(
                        LikesListActivity.this,
                        error
                );
                // Both the progress view and the refresh spinner are cleared so neither stays on
                // after a failure.
                hideProgress();
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void response(Vote[] response) {
                swipeRefresh.setRefreshing(false);
                if (response != null) {
                    List<Vote> items = Arrays.asList(response);
                    // Offset 0 replaces the list. Any other offset is appended only while it still
                    // equals size minus one, so a reply for a list whose size changed since the
                    // request is dropped.
                    if (offset == 0) {
                        adapter.setList(items);
                    } else if (offset == adapter.getList().size() - 1) {
                        adapter.add(items);
                    }

                    // Only an empty page ends paging; a short page of fewer than LIMIT items
                    // leaves it open, and the next request then returns nothing.
                    if (items.size() == 0) {
                        adapter.noMoreData();
                    }
                    hideProgress();
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
    }

    private void refresh() {
        request(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_likes_list);
        firebaseAnalytics.logEvent("view_likes", new Bundle());
        findViewById(R.id.likes_list_back).setOnClickListener(this::onBackClick);
        recyclerView = findViewById(R.id.likes_list_recycler_view);
        swipeRefresh = findViewById(R.id.likes_list_refresh);
        // request reads this post's id, so the extra must be present before the first request
        // below.
        this.post = (Post) getIntent().getSerializableExtra("post");

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.adapter = new LoadMoreAdapter(){
            @Override
            public ArrayList<Binder> map(ArrayList<Binder> binderList) {
                binderList.add(new Binder(Vote.class, LikeViewHolder.class, R.layout.item_like));
                // The Vote binder is added first, then the list goes on to LoadMoreAdapter's own
                // mapping.
                return super.map(binderList);
            }
        };
        recyclerView.setAdapter(adapter);
        adapter.setListener(this::onLoadMore);
        swipeRefresh.setOnRefreshListener(this::refresh);
        request(0);
    }

    public static class LikeViewHolder extends BindAdapter.BindViewHolder<Vote> {
        /**
         * A sentinel that is never a real row index, used to tell a load request apart from a
         * selection.
         */
        public static final int LOAD_MORE = -1;

        public LikeViewHolder(View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.like_item_profile_image);
            nickname = itemView.findViewById(R.id.like_item_nickname);
        }
        ImageView profileImage;
        TextView nickname;

        private void openProfile(Vote item, View v) {
            Intent intent = new Intent(context, ProfileFragmentActivity.class)
                    .putExtra("account", item.getAccount());
            context.startActivity(intent);
        }

        @Override
        public void bind(Vote obj, int position, ItemCallback listener, BindAdapter adapter) {
            // With no account, the link stays null, so the default profile image is used and the
            // nickname is cleared.
            String link = null;
            if (obj.getAccount() != null) {
                link = obj.getAccount().getProfileImage();
                nickname.setText(obj.getAccount().getNickname());
            } else {
                nickname.setText("");
            }
            if (link != null) {
                ImageLoader.withView(profileImage)
                        .load(link)
                        .applyStubOptions()
                        .apply(RequestOptions.circleCropTransform())
                        .into(profileImage);
            } else {
                profileImage.setImageDrawable(context.getResources().getDrawable(R.drawable.profile_default));
            }

            // The vote's account, which may be null, is passed to the profile screen.
            root.setOnClickListener(v -> openProfile(obj, v));

            // ask for the next page once the second-to-last item is shown
            if (position == adapter.getList().size() - 2 &&
                    listener != null) {
                // With 21 entries this fires at position 19. Rebinding that row fires it again
                // with the same offset. After the first reply is appended, the second no longer
                // matches size minus one and is dropped.
                listener.onItemSelected(null, LOAD_MORE);
            }
        }
    }
}
