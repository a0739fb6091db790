/*
 * Shows one wall tab as a paged list of posts. onCreateView builds a BindAdapter of PostViewHolder
 * rows, but nothing loads until a "wall_open" message names this page. getPosts picks the feed,
 * best or new request by tab and sign-in state, and its reply clears the list on offset 0 and
 * appends pages, while the loading and noMorePosts flags stop paging during a request or after the
 * end. Row events return through onItemAction, where a null item asks for more and like results
 * replace rows. Post changes arrive as the "update_post" broadcast or the "remove_post" message
 * and go through updatePost.
 */
package com.solvonex.animesik.fragment;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.bumptech.glide.request.RequestOptions;
import com.solvonex.animesik.R;
import com.solvonex.animesik.activity.BaseMediaActivity;
import com.solvonex.animesik.activity.EditTagsActivity;
import com.solvonex.animesik.activity.ExploreActivity;
import com.solvonex.animesik.activity.LikesListActivity;
import com.solvonex.animesik.activity.PostDetailsActivity;
import com.solvonex.animesik.activity.PromoteActivity;
import com.solvonex.animesik.activity.ProfileFragmentActivity;
import com.solvonex.animesik.adapter.BindAdapter;
import com.solvonex.animesik.api.LogListener;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.api.response.Post;
import com.solvonex.animesik.api.response.PostTag;
import com.solvonex.animesik.api.response.PostsResponse;
import com.solvonex.animesik.api.response.WrappedPost;
import com.solvonex.animesik.api.response.WrappedResponse;
import com.solvonex.animesik.data.LoginData;
import com.solvonex.animesik.data.MessageEvent;
import com.solvonex.animesik.images.ImageLoader;
import com.solvonex.animesik.util.AnalyticsLogger;
import com.solvonex.animesik.util.DialogUtils;
import com.solvonex.animesik.util.DisplayUtils;
import com.solvonex.animesik.util.ItemCallback;
import com.solvonex.animesik.util.NetworkErrorHandler;
import com.solvonex.animesik.util.PostFormatter;
import com.solvonex.animesik.util.ShareHelper;
import com.solvonex.animesik.util.prefs.AppPreferences;
import com.solvonex.animesik.view.TagGroup;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * One page of the wall. page_num is the tab index: with three tabs (signed in) 0 is Subs
 * (RM.feedPosts), 1 Best and 2 New; with two tabs 0 is Best and 1 New. The page loads when the
 * wall sends "wall_open" with its index, pages on when the second-to-last row binds, and reloads on
 * pull to refresh. show_likes shows the "liked by" line under each post.
 */
public class MemePostsFragment extends ImageFragment {
    /**
     * Page size; a reply with fewer than LIMIT posts marks the end.
     */
    private static final int LIMIT = 20;
    private int pageNum;
    private boolean showLikes;
    /**
     * loading stops onItemAction and wall_open from starting a second getPosts while one is in
     * flight; noMorePosts stops paging until refresh clears it.
     */
    private boolean noMorePosts, loading;
    /**
     * Taken when the first page loads, so later pages of Best and New keep the same ranking.
     */
    private long startTime;
    private AppPreferences prefs;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Built only when null in onCreateView, so the adapter and its list outlive view recreation
     * for as long as the fragment instance lives.
     */
    private BindAdapter adapter;

    /**
     * The wall rebroadcasts the post details result as "update_post": the post is replaced, or
     * removed when "remove" is set.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The post is read as a Serializable extra; an intent without it is ignored.
            Post post = (Post) intent.getSerializableExtra("post");
            if (post != null) {
                updatePost(post, intent.getBooleanExtra("remove", false));
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meme_posts, container, false);
        setupAnalytics();
        prefs = new AppPreferences(getActivity());
        if (getArguments() != null) {
            // Without arguments, pageNum stays 0 and showLikes false.
            pageNum = getArguments().getInt("page_num");
            showLikes = getArguments().getBoolean("show_likes", false);
        }
        recyclerView = view.findViewById(R.id.meme_posts_recycler_view);
        swipeRefresh = view.findViewById(R.id.meme_posts_refresh);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        if (adapter == null) {
            adapter = new BindAdapter() {
                @Override
                public ArrayList<Binder> map(ArrayList<Binder> binders) {
                    binders.add(new Binder(Post.class, PostViewHolder.class, R.layout.item_post));
                    return binders;
                }
            };
            // PostViewHolder.bind later reads these values back from the adapter by class, such as
            // AppPreferences and the showLikes Boolean.
            adapter.setData(prefs, getActivity(), showLikes);
            // Every row event, from paging requests to tag and promote taps, reaches onItemAction
            // through this listener.
            adapter.setListener((item, position) -> onItemAction(item, position));
        }
        recyclerView.setAdapter(adapter);
        swipeRefresh.setOnRefreshListener(this::refresh);
        // Builds the fragment's own overlay, so showProgress and hideProgress here use it rather
        // than the activity's.
        setupProgress(view.findViewById(R.id.meme_posts_root));
        // Registered per view and unregistered in onDestroyView, so the pair stays balanced across
        // view recreation.
        getActivity().registerReceiver(updateReceiver, new IntentFilter("update_post"));
        return view;
    }

    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(updateReceiver);
        super.onDestroyView();
    }

    private void refresh() {
        // Clears the end flag so paging can resume after the reload.
        noMorePosts = false;
        getPosts(0);
    }

    /**
     * Loads LIMIT posts from offset; offset 0 starts over. A page is appended only while the list
     * still ends at its offset, so a late or repeated reply is dropped. A short page ends paging.
     */
    private void getPosts(final int offset) {
        if (getRequestManager() == null) return;
        loading = true;
        if (offset == 0) {
            startTime = System.currentTimeMillis();
        }
        LogListener<PostsResponse> listener = new LogListener<PostsResponse>(PostsResponse.class) {
            @Override
            public void error(VolleyError error, String message) {
                // On failure loading is cleared so a later row bind or refresh can retry; the list
                // stays as it was.
                loading = false;
                hideProgress();
                swipeRefresh.setRefreshing(false);
                if (getActivity() != null) {
                    NetworkErrorHandler.showNetworkError(getActivity(), error);
                }
            }

            @Override
            public void response(PostsResponse response) {
                loading = false;
                hideProgress();
                swipeRefresh.setRefreshing(false);
                if (offset == 0) {
                    // A reload clears the list only once the reply arrives, so the old posts stay
                    // visible during the refresh.
                    adapter.clearList();
                }
                // Example: the list holds 20 and two replies for offset 20 arrive; the first makes
                // it 40, and the second is dropped because 40 is not 20.
                if (adapter.getList().size() == offset) {
                    adapter.add(response.getPosts());
                }
                // A final page of exactly LIMIT posts leaves paging open, so one more request runs
                // and its shorter reply ends paging.
                if (response.getPosts().size() < LIMIT) {
                    noMorePosts = true;
                }
            }
        };
        String token = prefs.getAccount().getToken();
        String language = prefs.getPostLocaleTag();
        // Subs exists only in the three-tab layout, the one WallFragment builds for a signed-in
        // account.
        boolean threeTabs = prefs.getAccount() != null && prefs.getAccount().isSignedIn();
        // Example: signed out, pageNum 0 maps to list 1 (Best) and pageNum 1 to list 2 (New);
        // signed in, pageNum is used as is.
        int list = threeTabs ? pageNum : pageNum + 1;
        if (list == 0) {
            getRequestManager().feedPosts(token, startTime, LIMIT, offset, language, listener);
        } else if (list == 1) {
            getRequestManager().bestPosts(token, startTime, LIMIT, offset, language, listener);
        } else {
            // Any list value above 1 loads New.
            getRequestManager().newPosts(token, startTime, LIMIT, offset, language, listener);
        }
    }

    /**
     * Replaces the post with the same id, or removes it.
     */
    private void updatePost(Post post, boolean remove) {
        // Only Post items are compared, since the list may hold other item types; the first
        // matching id wins and ends the loop, and when no id matches nothing changes.
        for (int i = 0; i < adapter.getList().size(); i++) {
            if (adapter.getList().get(i) instanceof Post && ((Post) adapter.getList().get(i)).getId() == post.getId()) {
                if (remove) {
                    adapter.getList().remove(i);
                } else {
                    adapter.getList().set(i, post);
                }
                adapter.notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * null asks for the next page; a WrappedResponse is a like result for the row at position; a
     * Post at position -1 opens its details through the wall, which rebroadcasts the result.
     */
    private void onItemAction(Object item, int position) {
        if (item == null) {
            // Rows bound during a load or after the end also send null, and the flags turn those
            // into no-ops; the offset is the current list size, so the next page starts right
            // after the last row.
            if (!noMorePosts && !loading) {
                getPosts(adapter.getList().size());
            }
        } else if (item instanceof WrappedResponse) {
            if (((WrappedResponse) item).getPost() != null) {
                // The like reply carries the updated post, which replaces the row at the position
                // the holder was bound to.
                adapter.getList().set(position, ((WrappedResponse) item).getPost());
                adapter.notifyDataSetChanged();
            }
        } else if (item instanceof Post && position == -1) {
            if (!restrictDoubleTap()) {
                // The parent fragment, when present, starts the activity, so the result goes to it
                // rather than to this page.
                Intent intent = new Intent(getActivity(), PostDetailsActivity.class).putExtra("post_id", ((Post) item).getId());
                (getParentFragment() != null ? getParentFragment() : this).startActivityForResult(intent, PostDetailsActivity.POST_DETAILS);
            }
        } else if (item instanceof PostTag) {
            if (!restrictDoubleTap()) {
                // restrictDoubleTap keeps quick repeated taps from opening two screens.
                startActivity(new Intent(getActivity(), ExploreActivity.class).putExtra("post_tag", (PostTag) item));
            }
        } else if (item instanceof WrappedPost) {
            // A WrappedPost comes from the promote button of an own post.
            startActivity(new Intent(getActivity(), PromoteActivity.class).putExtra("post", (WrappedPost) item));
        }
    }

    @Override
    protected void onMessage(String message, Object data) {
        switch (message) {
            case "wall_open":
                // The first page loads once, when the wall shows this page.
                if (data instanceof Integer && (Integer) data == pageNum && adapter != null
                        && adapter.getList().isEmpty() && !loading) {
                    // A page that is already filled or loading ignores repeated wall_open
                    // messages, so returning to a tab does not reload it.
                    showProgress();
                    getPosts(0);
                }
                break;
            case "scroll_to_first_post":
                if (data instanceof Integer && (Integer) data == pageNum && recyclerView != null) {
                    // Only the page whose index matches scrolls.
                    recyclerView.smoothScrollToPosition(0);
                }
                break;
            case "remove_post":
                if (data instanceof Post && adapter != null) {
                    // Every page receives remove_post, and updatePost leaves pages that lack the
                    // id unchanged.
                    updatePost((Post) data, true);
                }
                break;
        }
    }

    /**
     * Binds one item_post row: image, author, counts, like, share, the options menu and, when the
     * adapter holds Boolean true (show_likes), the "liked by" line.
     */
    public static class PostViewHolder extends BindAdapter.BindViewHolder<Post> {

        /**
         * Set while a like request is in flight, so repeated taps send no second request.
         */
        boolean loading = false;
        TextView nickname, date, text, likesText;
        protected TextView likeCount, commentsCount;
        ImageView image, like, share, profileImage;
        TagGroup tagGroup;
        View dots;

        public PostViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.post_image);
            tagGroup = itemView.findViewById(R.id.tagsView);
            text = itemView.findViewById(R.id.post_text);
            like = itemView.findViewById(R.id.post_like);
            likeCount = itemView.findViewById(R.id.post_like_count);
            likesText = itemView.findViewById(R.id.post_likes_text);
            share = itemView.findViewById(R.id.post_share);
            profileImage = itemView.findViewById(R.id.post_profile_image);
            nickname = itemView.findViewById(R.id.post_profile_nickname);
            date = itemView.findViewById(R.id.post_date);
            dots = itemView.findViewById(R.id.post_dots);
            commentsCount = itemView.findViewById(R.id.post_comment_count);
            // The image is half the screen height.
            image.getLayoutParams().height = (int) (DisplayUtils.getScreenHeight() / 2f);
        }

        /**
         * Signed-in users only, one request at a time; liking one's own post is refused with a
         * toast. The like flips at once and flips back when the request fails.
         */
        public void handleLike(BaseMediaActivity activity, AppPreferences prefs, LoginData loginData, Post post, BindAdapter adapter, ItemCallback callback, int position, View view) {
            // Nothing happens unless activity.checkSignedIn passes and no like from this holder is
            // in flight; the flag lives in the holder, so each row guards only itself.
            if (activity.checkSignedIn(prefs, 0, loginData) && !loading) {
                if (prefs.getAccount().getId() != post.getAccount().getId()) {
                    loading = true;
                    // The post object in the list flips and every row rebinds before the server
                    // replies.
                    post.toggleLike();
                    adapter.notifyDataSetChanged();
                    // The device time zone ID is sent with the like.
                    activity.getRequestManager().likeUnlike(prefs.getAccount().getToken(), post.getId(), TimeZone.getDefault().getID(), new LogListener<WrappedResponse>(WrappedResponse.class) {
                        @Override
                        public void response(WrappedResponse response) {
                            loading = false;
                            if (callback != null) {
                                // The reply goes to the callback, where
                                // MemePostsFragment.onItemAction puts the returned post into the
                                // row.
                                callback.onItemSelected(response, position);
                            }
                            AnalyticsLogger.logActivityEvent(activity, "like_post", "tab_name", prefs.getSelectedTab(),
                                    "post_id", String.valueOf(post.getId()),
                                    "account_id", String.valueOf(prefs.getAccount().getId()));
                        }

                        @Override
                        public void error(VolleyError error, String msg) {
                            loading = false;
                            // Flipping again restores the state from before the tap.
                            post.toggleLike();
                            adapter.notifyDataSetChanged();
                            NetworkErrorHandler.showNetworkError(activity, error);
                        }
                    });
                } else {
                    Toast.makeText(activity, getString(R.string.Self_like_prohibitet), Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * Owners get Copy link, Remove, Edit tags and Save; others get Copy link, Report and Save.
         */
        void showOptions(BaseMediaActivity activity, AppPreferences prefs, LoginData loginData, Post post, BindAdapter adapter, ItemCallback callback, int position, View view) {
            final String[] items;
            // Ownership is decided by account id, so a stored account is required here.
            if (prefs.getAccount().getId() == post.getAccount().getId()) {
                items = new String[]{getString(R.string.Copy_link), getString(R.string.Remove), getString(R.string.Edit_tags), getString(R.string.Save_to_favourite)};
            } else {
                items = new String[]{getString(R.string.Copy_link), getString(R.string.Report_str), getString(R.string.Save_to_favourite)};
            }
            // The menu hands back the chosen label, and onMenuAction matches it against the same
            // string resources, so each action is tied to its label text.
            DialogUtils.showStyledPopupMenu(activity, dots, value -> onMenuAction(activity, post, prefs, callback, value), items);
        }

        private void onMenuAction(BaseMediaActivity activity, Post post, AppPreferences prefs, ItemCallback callback, String val) {
            if (val.equals(getString(R.string.Remove))) {
                // The progress stays up while the confirmation dialog is open; No, cancel and the
                // finished request each hide it.
                activity.showProgress();
                DialogUtils.showYesNoDialog(activity, activity.getResources().getString(R.string.Are_you_sure_remove_post),
                        ok -> removePost(activity, post, prefs, callback), cancel -> activity.hideProgress())
                        .setOnCancelListener(cancel -> activity.hideProgress());
            } else if (val.equals(getString(R.string.Report_str))) {
                DialogUtils.showReportDialog(activity, prefs.getAccount().getToken(), post.getId(), 0);
            } else if (val.equals(getString(R.string.Copy_link))) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // The link is built from the post id, in the same form that share uses below.
                clipboard.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.app_name), "https://memeapp.example/p/" + post.getId()));
                Toast.makeText(activity, activity.getString(R.string.Copied_to_clipboard), Toast.LENGTH_LONG).show();
            } else if (val.equals(getString(R.string.Save_to_favourite))) {
                // addFavourite returning false leads to the Already added toast.
                if (prefs.addFavourite(post)) {
                    Toast.makeText(activity, activity.getString(R.string.Saved), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.Already_added), Toast.LENGTH_LONG).show();
                }
            } else if (val.equals(getString(R.string.Edit_tags))) {
                // Started on the activity with UPDATE_TAGS_REQUEST_CODE, so the tag edit result
                // goes to the activity, not to this fragment.
                activity.startActivityForResult(new Intent(activity, EditTagsActivity.class).putExtra("post", post), PostDetailsActivity.UPDATE_TAGS_REQUEST_CODE);
            }
        }

        /**
         * Only an exact OK body counts as removed; the removal is sent to every page as
         * remove_post.
         */
        private void removePost(BaseMediaActivity activity, Post post, AppPreferences prefs, ItemCallback callback) {
            activity.getRequestManager().removePost(post, prefs.getAccount().getToken(), new LogListener<String>(String.class) {
                @Override
                public void error(VolleyError error, String msg) {
                    activity.hideProgress();
                    NetworkErrorHandler.showNetworkError(activity, error);
                }

                @Override
                public void response(String response) {
                    activity.hideProgress();
                    // Any other body, even from a successful reply, only hides the progress.
                    if ("OK".equals(response)) {
                        // sendMessage reaches the attached fragments, and each MemePostsFragment
                        // drops the post through updatePost.
                        activity.sendMessage("remove_post", post);
                        if (callback != null) {
                            // The callback also gets a MessageEvent; no branch of
                            // MemePostsFragment's onItemAction matches it, so there it does
                            // nothing.
                            callback.onItemSelected(new MessageEvent("remove_post"), 0);
                        }
                    }
                }
            });
        }

        public void openProfile(AccountResponse account) {
            context.startActivity(new Intent(context, ProfileFragmentActivity.class).putExtra("account", account));
        }

        /**
         * Binding the second-to-last row asks for the next page (a null item to the callback).
         */
        @Override
        public void bind(Post post, int position, ItemCallback callback, BindAdapter source) {
            AppPreferences prefs = source.getData(AppPreferences.class);
            BaseMediaActivity activity = source.getData(BaseMediaActivity.class);
            View opts = source.getData(View.class);
            LoginData loginData = source.getData(LoginData.class);
            // Without LoginData from the adapter, a new one carries this post's id and is passed
            // to checkSignedIn when liking.
            if (loginData == null) {
                loginData = new LoginData();
                loginData.postId = post.getId();
            }
            // Example: with 20 rows, binding position 18 sends the request and the next offset
            // will be 20; a one-row list never matches, so it never pages.
            if (callback != null && position == source.getList().size() - 2) {
                callback.onItemSelected(null, position);
            }
            // An options view supplied by the adapter replaces the row's own dots.
            if (opts != null) {
                // dots is replaced for the life of the holder, so later binds keep the supplied
                // view.
                dots = opts;
            }
            if (post.getDescription() != null && !post.getDescription().isEmpty()) {
                text.setVisibility(View.VISIBLE);
                text.setText(post.getDescription());
                // Long press copies the description and returns false, so other long-click
                // handling still runs.
                text.setOnLongClickListener(v -> {
                    PostFormatter.copyToClipboard(context, post.getDescription());
                    return false;
                });
            } else {
                text.setVisibility(View.GONE);
            }
            ImageLoader.withView(image).load(post.getImageLink()).applyStubOptions().into(image);
            // Banned authors and those without a picture show the default image.
            if (post.getAccount() != null && post.getAccount().getProfileImage() != null && !post.getAccount().isBanUntilNow()) {
                ImageLoader.withContext(context).load(post.getAccount().getProfileImage()).applyStubOptions().apply(RequestOptions.circleCropTransform()).into(profileImage);
            } else {
                profileImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.profile_default));
            }
            if (post.getAccount() != null && post.getAccount().getNickname() != null) {
                nickname.setText(post.getAccount().getNickname());
            } else {
                nickname.setText(getString(R.string.No_Name));
            }
            // The gradient spans the measured width of the name, so it runs from blue at its first
            // letter to purple at its last.
            if (post.getAccount().getPremiumSubscription().isActive() && post.getAccount().getNickname() != null) {
                TextPaint paint = nickname.getPaint();
                float width = paint.measureText(nickname.getText().toString());
                nickname.getPaint().setShader(new LinearGradient(0, 0, width, 0,
                        new int[]{ContextCompat.getColor(context, R.color.blue), ContextCompat.getColor(context, R.color.purple)},
                        new float[]{0, 1}, Shader.TileMode.CLAMP));
            } else {
                // The shader is cleared because holders are reused; a gradient from an earlier
                // premium row would otherwise stay.
                nickname.getPaint().setShader(null);
                nickname.setTextColor(ContextCompat.getColor(context, R.color.text));
            }
            date.setText(PostFormatter.formatRelativeTime(context, PostFormatter.parseIsoDate(post.getCreatedAt())));
            likeCount.setText("" + post.getUpvotesCount());
            if (post.isUpvotedByOwn()) {
                // Purple marks a post the user has liked; clearColorFilter resets a recycled row.
                like.setColorFilter(getColor(R.color.purple));
            } else {
                like.clearColorFilter();
            }
            final LoginData finalLoginData = loginData;
            like.setOnClickListener(v -> handleLike(activity, prefs, finalLoginData, post, source, callback, position, v));
            // Who liked the post.
            View.OnClickListener openLikes = v -> context.startActivity(new Intent(context, LikesListActivity.class).putExtra("post", post));
            likeCount.setOnClickListener(openLikes);
            CharSequence likes = PostFormatter.buildLikesText(post, context);
            // The "liked by" line needs the adapter's Boolean to be true and a non-empty text from
            // buildLikesText.
            if (Boolean.TRUE.equals(source.getData(Boolean.class)) && likes != null && likes.length() > 0) {
                likesText.setVisibility(View.VISIBLE);
                likesText.setText(likes);
                likesText.setOnClickListener(openLikes);
            } else {
                likesText.setVisibility(View.GONE);
            }
            // Tags show when an options view was supplied and the post has tags; a tapped tag goes
            // to the callback.
            if (opts != null && post.getTags() != null && !post.getTags().isEmpty()) {
                tagGroup.setVisibility(View.VISIBLE);
                tagGroup.set(post.getTags());
                tagGroup.setOnTagClickListener(tag -> {
                    if (tag != null && callback != null) {
                        callback.onItemSelected(tag, position);
                    }
                });
            } else {
                tagGroup.setVisibility(View.GONE);
            }
            // The server's comment count comes first, the size of the embedded comment list is the
            // fallback, and with neither the count is hidden.
            if (post.getCommentsCount() != null) {
                commentsCount.setVisibility(View.VISIBLE);
                commentsCount.setText("" + post.getCommentsCount());
            } else if (post.getComments() != null) {
                commentsCount.setVisibility(View.VISIBLE);
                commentsCount.setText("" + post.getComments().size());
            } else {
                commentsCount.setVisibility(View.GONE);
            }
            // Tapping the row sends the post with position -1, which onItemAction reads as a
            // request to open details.
            root.setOnClickListener(v -> onClick(post, -1, callback));
            share.setOnClickListener(v -> {
                AnalyticsLogger.logSimpleEvent(activity, "share_post_link");
                ShareHelper.shareText(activity, "https://memeapp.example/p/" + post.getId());
            });
            // Own posts can be promoted; the screen holding the list opens PromoteActivity.
            View promote = itemView.findViewById(R.id.promote);
            // Visible only on the user's own posts.
            promote.setVisibility(prefs.getAccount().getId() == post.getAccount().getId() ? View.VISIBLE : View.GONE);
            promote.setOnClickListener(v -> {
                if (callback != null) callback.onItemSelected(new WrappedPost(post), position);
            });
            profileImage.setOnClickListener(v -> openProfile(post.getAccount()));
            nickname.setOnClickListener(v -> openProfile(post.getAccount()));
            date.setOnClickListener(v -> openProfile(post.getAccount()));
            dots.setVisibility(View.VISIBLE);
            // Each bind sets a new listener carrying this row's post and position.
            dots.setOnClickListener(new MemePostsClickListener(this, activity, prefs, finalLoginData, post, source, callback, position));
        }
    }
}
