/*
 * Shows the posts of one tag, passed as the "post_tag" extra, in two adapters held in a
 * ViewSwitcher: a three-column image grid and a linear feed. Each page reply from getTagPosts is
 * appended to both adapters. Clearing on page 0 and appending only when a list's size equals the
 * requested value keep the two lists in step. Binding the second-to-last grid image sends a null
 * item through the item callback, which requests the next batch unless noMorePosts is set. Tapping
 * an image switches to the feed at the same position, and back returns from the feed to the grid
 * before leaving.
 */
package com.solvonex.animesik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;

import com.bumptech.glide.request.RequestOptions;
import com.solvonex.animesik.R;
import com.solvonex.animesik.adapter.BindAdapter;
import com.solvonex.animesik.api.LogListener;
import com.solvonex.animesik.api.response.Post;
import com.solvonex.animesik.api.response.PostTag;
import com.solvonex.animesik.api.response.PostsResponse;
import com.solvonex.animesik.api.response.WrappedPost;
import com.solvonex.animesik.api.response.WrappedResponse;
import com.solvonex.animesik.fragment.MemePostsFragment;
import com.solvonex.animesik.images.ImageLoader;
import com.solvonex.animesik.util.ItemCallback;
import com.solvonex.animesik.util.NetworkErrorHandler;
import com.solvonex.animesik.util.PostFormatter;
import com.solvonex.animesik.util.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExploreActivity extends BaseMediaActivity {


    //region BIND VIEW
    private RecyclerView rvGrid, rvFeed;
    private TextView tvEmpty;
    private ViewSwitcher viewSwitcher;
    private SwipeRefreshLayout refreshFeed, refreshGrid;
    // endregion

    // region LOGIC VARIABLES
    private final int limit = 40;
    private PostTag postTag;
    private AppPreferences prefs;
    /**
     * noMorePosts stops paging requests; isFeed is true while the feed child of the switcher is
     * showing.
     */
    private boolean noMorePosts, isFeed;
    private BindAdapter adapterGrid, adapterFeed;
    // endregion


    // region NON LIFE CYCLE METHODS
    private void checkListSize() {
        // Only the grid list decides whether the empty message shows, whichever view is displayed.
        if (adapterGrid != null && adapterGrid.getList() != null && adapterGrid.getList().size() > 0)
            tvEmpty.setVisibility(View.GONE);
        else tvEmpty.setVisibility(View.VISIBLE);
    }

    /**
     * The value sent as page is the current list size, or 0 for a reload, and the reply is matched
     * against that value to place it.
     */
    private void getTagPosts(long id, int page) {
        getRequestManager().getTagPosts(prefs.getAccount().getToken(), id, limit, page, prefs.getPostLocaleTag(),
                new LogListener<PostsResponse>(PostsResponse.class) {
                    @Override
                    public void error(VolleyError requestError, String errorMassage) {
                        hideProgress();
                        refreshGrid.setRefreshing(false);
                        refreshFeed.setRefreshing(false);
                        NetworkErrorHandler.showNetworkError(ExploreActivity.this, requestError);
                        requestError.printStackTrace();
                    }

                    @Override
                    public void response(PostsResponse postsResponse) {
                        hideProgress();
                        refreshGrid.setRefreshing(false);
                        refreshFeed.setRefreshing(false);
                        // Set on every reply, so a reload after the end was reached pages again.
                        noMorePosts = postsResponse.getPosts().size() == 0 || postsResponse.getPosts().size() < limit;
                        // A reload empties both lists before appending, so refreshing either view
                        // also resets the other.
                        if (page == 0) {
                            adapterGrid.clearList();
                            adapterFeed.clearList();
                        }

                        // Appends only when the list still has the size the request was made for.
                        // If the list holds 40 and two requests for 40 are in flight, the first
                        // reply grows it to 80 and the second is dropped, since 80 differs from
                        // 40.
                        if (adapterGrid.getList().size() == page) {
                            adapterGrid.getList().addAll(adapterGrid.getList().size(), postsResponse.getPosts());
                            adapterGrid.notifyDataSetChanged();
                        }
                        if (adapterFeed.getList().size() == page) {
                            adapterFeed.getList().addAll(adapterFeed.getList().size(), postsResponse.getPosts());
                            adapterFeed.notifyDataSetChanged();
                        }

                        checkListSize();

                    }
                });
    }

    private void initFeedView() {
        rvFeed = findViewById(R.id.rv_explore_feed);
        rvFeed.setLayoutManager(new LinearLayoutManager(this));
        if (adapterFeed == null)
            adapterFeed = new BindAdapter() {
                @Override
                public ArrayList<Binder> map(ArrayList<Binder> list) {
                    list.add(new Binder(Post.class, MemePostsFragment.PostViewHolder.class, R.layout.item_post));
                    return list;
                }
            };
        rvFeed.setAdapter(adapterFeed);
        adapterFeed.setListener((object, position) -> onFeedItemClicked(object, position));
        adapterFeed.setData(prefs, this, firebaseAnalytics);

        refreshFeed = findViewById(R.id.refresh_feed);
        refreshFeed.setOnRefreshListener(this::onFeedRefresh);
    }

    private void initGridView() {
        rvGrid = findViewById(R.id.rv_explore);
        // Three columns, with gap handling off, so items are not moved between columns after
        // layout.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        rvGrid.setLayoutManager(layoutManager);
        if (adapterGrid == null)
            adapterGrid = new BindAdapter() {
                @Override
                public ArrayList<Binder> map(ArrayList<Binder> list) {
                    list.add(new Binder(Post.class, ImageViewHolder.class, R.layout.item_image));
                    return list;
                }
            };
        rvGrid.setAdapter(adapterGrid);
        adapterGrid.setListener((object, position) -> onGridItemClicked(object, position));
        adapterGrid.setData(prefs, this, firebaseAnalytics);

        refreshGrid = findViewById(R.id.refresh_grid);
        refreshGrid.setOnRefreshListener(this::onGridRefresh);
    }

    private void nextView() {
        // Child 1 is shown while isFeed becomes true and child 0 while it becomes false, so the
        // flag always matches the displayed child.
        if (!isFeed)
            viewSwitcher.setDisplayedChild(1);
        else viewSwitcher.setDisplayedChild(0);
        isFeed = !isFeed;

    }
    // endregion

    // region CALLBACKS

    private void onFeedItemClicked(Object object, int position) {
        // A null item is the request for the next batch; it goes out only while more posts may
        // remain and a tag is known.
        if (object == null && !noMorePosts) {
            if (postTag != null) getTagPosts(postTag.getId(), adapterFeed.getList().size());
        } else {
            if (object instanceof WrappedResponse) {
                // A WrappedResponse carries a changed post that replaces the entry at its position
                // in the feed only.
                adapterFeed.getList().set(position, ((WrappedResponse) object).getPost());
                adapterFeed.notifyDataSetChanged();
            } else if (position == -1 && object instanceof Post)
                startActivityForResult(new Intent(ExploreActivity.this, PostDetailsActivity.class)
                        .putExtra("post_id", ((Post) object).getId()), PostDetailsActivity.POST_DETAILS);
            else if (object instanceof WrappedPost)
                startActivity(new Intent(this, PromoteActivity.class).putExtra("post", (WrappedPost) object));
        }
    }

    private void onFeedRefresh() {
        if (postTag != null) {
            refreshFeed.setRefreshing(true);
            getTagPosts(postTag.getId(), 0);
        }

    }

    private void onGridItemClicked(Object object, int position) {
        if (object == null && !noMorePosts) {
            // Grid paging uses the grid list size as the value sent, which is the value its reply
            // is checked against.
            if (postTag != null) getTagPosts(postTag.getId(), adapterGrid.getList().size());
        } else {
            if (object instanceof WrappedResponse) {
                adapterGrid.getList().set(position, ((WrappedResponse) object).getPost());
                adapterGrid.notifyDataSetChanged();
            } else if (object instanceof Boolean) {
                nextView();
                rvFeed.scrollToPosition(position);
            }
        }
    }

    private void onGridRefresh() {
        if (postTag != null) {
            refreshGrid.setRefreshing(true);
            getTagPosts(postTag.getId(), 0);
        }
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }
    // endregion

    // region LIFE CYCLE
    @Override
    public void onBackPressed() {
        // In the feed, back returns to the grid instead of closing the activity.
        if (isFeed) {
            nextView();
        } else super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explore);

        if (getIntent() != null)
            postTag = (PostTag) getIntent().getSerializableExtra("post_tag");

        View backButton = findViewById(R.id.iv_back);
        TextView title = findViewById(R.id.title);
        backButton.setOnClickListener(this::onBackClicked);


        viewSwitcher = findViewById(R.id.view_switcher);

        tvEmpty = findViewById(R.id.tv_empty);
        // Preferences are set before the adapters are built, since both receive them through
        // setData and the request reads the token from them.
        prefs = new AppPreferences(this);

        setupProgress();

        // Both adapters and refresh layouts must exist before the first request, because its reply
        // updates all of them.
        initGridView();
        initFeedView();

        // Progress is shown before the tag check, and only a reply to getTagPosts hides it.
        showProgress();
        if (postTag != null) {
            title.setText("#" + postTag.getTagPhrase());
            getTagPosts(postTag.getId(), 0);
        }
    }
    //endregion

    // region ADAPTER
    public static class ImageViewHolder extends BindAdapter.BindViewHolder<Post> {
        ImageView image, play;

        public ImageViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.image);
            play = v.findViewById(R.id.play);
        }


        @Override
        public void bind(Post item, int position, ItemCallback callback, BindAdapter adapter) {
            // Binding the second-to-last item sends a null item to ask for more; with 40 posts
            // loaded, binding position 38 triggers it.
            if (callback != null && position == adapter.getList().size() - 2)
                callback.onItemSelected(null, position);
            String imageUrl = item.getImageLink();
            String videoUrl = item.getVideoLink();
            String description = item.getDescription();

            ArrayList<String> youtubeLinks = new ArrayList<>();
            ArrayList<String> links;

            String youtubeVideoId = "";

            // Only links in the description are checked; when several YouTube links match, the
            // last one sets the ID.
            if (description != null && !description.isEmpty()) {
                links = PostFormatter.extractLinks(description);
                for (String link: links) {
                    if (link.contains("youtube.com" ) || link.contains("youtu.be")) {
                        // Takes the text after watch?v=, /videos/, /embed/ or youtu.be/ up to the
                        // first &, # or ?, so watch?v=abc&t=5 yields abc.
                        String pattern = "(?<=watch\\?v=|/videos/|/embed/|youtu.be/)[^&#?]*";
                        Pattern compiledPattern = Pattern.compile(pattern);
                        Matcher matcher = compiledPattern.matcher(link);
                        if (matcher.find()){
                            youtubeVideoId = matcher.group();
                        }
                    }
                }
            }


            // An uploaded video has priority: one frame of it is shown as the thumbnail, with the
            // time given to Glide in microseconds, here 1 ms.
            if (videoUrl != null && !videoUrl.isEmpty()) {
                RequestOptions options = new RequestOptions()
                        .frame(1000L);
                ImageLoader.withView(image)
                        .asBitmap()
                        .load(videoUrl)
                        .apply(options)
                        .applyStubOptions()
                        .into(image);
                play.setVisibility(View.VISIBLE);
            } else if (!youtubeVideoId.isEmpty() && (imageUrl == null || imageUrl.isEmpty())) {
                ImageLoader.withView(image)
                        .load("https://img.youtube.com/vi/" + youtubeVideoId + "/0.jpg")
                        .applyStubOptions()
                        .into(image);
                if (!youtubeVideoId.isEmpty())
                    play.setVisibility(View.VISIBLE);
                else
                    play.setVisibility(View.GONE);
            }
            else {
                ImageLoader.withView(image)
                        .load(imageUrl)
                        .applyStubOptions()
                        .into(image);
                // A post with both an image and a YouTube link shows the image with the play
                // marker.
                if (!youtubeVideoId.isEmpty())
                    play.setVisibility(View.VISIBLE);
                else
                    play.setVisibility(View.GONE);
            }
            // Passes true with the position, which ExploreActivity's grid handler treats as a
            // switch to the feed at that post.
            image.setOnClickListener(v -> {
                if (callback != null) callback.onItemSelected(true, position);
            });
        }
    }
    // endregion
}
