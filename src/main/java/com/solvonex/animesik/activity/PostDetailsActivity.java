/*
 * Shows one post with its comments in a RecyclerView, loading both through the inherited request
 * manager and re-fetching them on swipe refresh or when a child screen returns RESULT_OK. The
 * adapter list holds the Post at index 0, loaded Comment objects after it, and a trailing Boolean
 * that renders as a spinner row and marks whether more pages may follow. onCreate reads post_id
 * and calls getPost, whose response builds the adapter once (setupAdapter) and then calls
 * updateData, which resets the list and starts comment paging by offset. Row holders report user
 * actions through the item callback into onItemAction, which pages, swaps rows, blocks users, or
 * finishes the screen. Video posts get an ExoPlayer handed to the adapter, YouTube-linked posts
 * get a player fragment that pauses when scrolled away, and non-subscribers see an AdMob banner
 * that falls back to a Unity banner.
 */
package com.solvonex.animesik.activity;


import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.android.volley.VolleyError;

import com.bumptech.glide.request.RequestOptions;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.solvonex.animesik.R;
import com.solvonex.animesik.adapter.BindAdapter;
import com.solvonex.animesik.adapter.StickerPackAdapter;
import com.solvonex.animesik.api.LogListener;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.api.response.Comment;
import com.solvonex.animesik.api.response.Post;
import com.solvonex.animesik.api.response.PostTag;
import com.solvonex.animesik.api.response.WrappedPost;
import com.solvonex.animesik.api.response.WrappedResponse;
import com.solvonex.animesik.data.LoginData;
import com.solvonex.animesik.data.MessageEvent;
import com.solvonex.animesik.fragment.MemePostsFragment;
import com.solvonex.animesik.fragment.MemesPostYoutubeFragment;
import com.solvonex.animesik.images.ImageLoader;
import com.solvonex.animesik.util.DialogUtils;
import com.solvonex.animesik.util.DisplayUtils;
import com.solvonex.animesik.util.ItemCallback;
import com.solvonex.animesik.util.NetworkErrorHandler;
import com.solvonex.animesik.util.PostFormatter;
import com.solvonex.animesik.util.ResponseCallback;
import com.solvonex.animesik.util.ShareHelper;
import com.solvonex.animesik.util.AnalyticsLogger;
import com.solvonex.animesik.util.prefs.AppPreferences;
import com.solvonex.animesik.view.ExpandableText;
import com.solvonex.animesik.view.TagGroup;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Relies on members inherited from BaseMediaActivity, such as getRequestManager, showProgress and
 * hideProgress, checkSignedIn, toast, restrictDoubleTap and sendMessage. The same instance is
 * handed to the adapter, so the row holders can call those members too.
 */
public class PostDetailsActivity extends BaseMediaActivity {
    public static final int POST_DETAILS = 323;

    /**
     * Request code for ExportActivity, used both by the send button and by a comment's reply
     * button. A RESULT_OK under this code shows progress and reloads the post and its comments.
     */
    private static final int WRITE_COMMENT_REQUEST_CODE = 432;
    /**
     * Public so that VideoPostViewHolder's Edit tags item can start EditTagsActivity on this
     * activity. The result therefore comes back to onActivityResult, which reloads the post.
     */
    public static final int UPDATE_TAGS_REQUEST_CODE = 532;
    private AppPreferences prefs;
    /**
     * Read from the launching intent and defaults to -1 when the extra is missing. getPost and
     * getPostUpdate send no request while it is -1.
     */
    int postId;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Created once, in the first successful getPost. Its list layout is kept as [Post, Comment...,
     * Boolean], so size() - 2 is always the count of loaded comments and the paging offset.
     */
    private BindAdapter adapter;
    /**
     * The dots view in the activity's top bar. It is passed into the adapter data, and
     * VideoPostViewHolder uses it in place of its own post_dots to open the post menu.
     */
    private View dots, writeCommentLayout;
    private EditText etComment;
    /**
     * Page size for comment requests. A page shorter than this is taken to be the last one.
     */
    private int LIMIT = 10;
    /**
     * Set once a short page arrives, and cleared by refresh, updateData and a successful comment
     * post. While it is true, onItemAction ignores the paging triggers fired by bind.
     */
    private boolean noMoreComments = false;
    private SimpleExoPlayer videoPlayer;
    private DataSource.Factory dataSourceFactory;
    private ImageView send;
    /**
     * When true, the send button shows the gallery icon and a tap opens ExportActivity instead of
     * posting the typed text. The TextWatcher sets it from whether the field holds any text.
     */
    private boolean exportMessage = false;

    /**
     * Start of the current visible period, set in onResume and read in onPause to log the view
     * duration.
     */
    private long openTime;
    /**
     * Highest adapter position bound since onResume. The adapter's onBindViewHolder raises it, and
     * onPause logs it as the scroll depth.
     */
    private int depth;
    private String unityGameID = "YOUR_UNITY_GAME_ID";
    /**
     * Unity fallback banner. It exists only after the AdMob banner has failed to load, and
     * removeUnityBanner drops the reference.
     */
    BannerView topBanner;
    /**
     * The rl_ads container that holds the Unity banner. It is looked up the first time
     * addUnityBanner runs for a non-subscriber.
     */
    RelativeLayout topBannerView;
    String bannerPlacement = "animesik_top_banner";
    /**
     * Latest post returned by getPost or getPostUpdate, and null if the server sent none. The
     * scroll listener uses it to rebuild the YouTube player, and the remove_post action returns it
     * to the caller.
     */
    private Post post;

    /**
     * The YouTube player from the latest successful fragment initialization. It stays null until
     * then, which disables the scroll listener's pause and resume logic.
     */
    YouTubePlayer player;

    /**
     * Called when the AdMob banner fails to load. It builds a 320x50 Unity banner for the top
     * placement and shows its container only after the banner reports a successful load.
     * Subscribers get nothing.
     */
    private void addUnityBanner(){
        // A banner from an earlier failure is removed first, so repeated failures keep one.
        removeUnityBanner();
        if(!prefs.hasActiveSubscription()){
            topBanner = new BannerView(this, bannerPlacement, new UnityBannerSize(320, 50));
            topBanner.setListener(new BannerView.IListener() {
                @Override
                public void onBannerLoaded(BannerView bannerView) {
                    if(topBannerView != null) {
                        topBannerView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onBannerClick(BannerView bannerView) {

                }

                @Override
                public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo bannerErrorInfo) {
                    if(topBannerView != null) {
                        topBannerView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onBannerLeftApplication(BannerView bannerView) {

                }

            });
            // Loading starts before the banner is attached to its container. Visibility is then
            // decided by the listener callbacks, not here.
            topBanner.load();
            topBannerView = findViewById(R.id.rl_ads);
            topBannerView.addView(topBanner);
        }
    }

    /**
     * Called both before a new Unity banner is added and when the AdMob banner loads, so at most
     * one ad banner is on screen at a time.
     */
    private void removeUnityBanner(){
        if(topBannerView != null) {
            topBannerView.removeAllViews();
        }
        topBanner = null;
    }

    private void clearList(){
        adapter.clearList();
        adapter.getList().add(true);
    }

    /**
     * The toolbar back arrow goes through onBackPressed, so it returns the same result intent as
     * the system back key.
     */
    private void onBackClick(View view){
        onBackPressed();
    }

    /**
     * Requests up to LIMIT comments starting at offset, which must equal the number of comments
     * already in the list. A response is spliced in just before the trailing Boolean, and the
     * Boolean is set to false once the end is reached.
     */
    private void getComments(final int offset){
        getRequestManager().comments(prefs.getAccount().getToken(), postId, LIMIT, offset, new LogListener<Comment[]>(Comment[].class) {
            @Override
            public void error(VolleyError error, String message) {
                // On failure the spinner row stays as it is, so a later bind or refresh can
                // request the same offset again.
                hideProgress();
                adapter.notifyDataSetChanged();
                NetworkErrorHandler.showNetworkError(PostDetailsActivity.this, error);
            }

            @Override
            public void response(Comment[] response) {
                swipeRefreshLayout.setRefreshing(false);
                // With LIMIT 10, a page of 7 marks the end. A page of exactly 10 leaves paging
                // open, and the next request may come back empty, which then closes it.
                if(response.length == 0 || response.length < LIMIT)
                    noMoreComments = true;
                // A first page resets the trailing slot to true, so the spinner shows again after
                // a reload.
                if(offset == 0){
                    adapter.getList().set(adapter.getList().size() - 1, true);
                }
                // Drops stale or duplicate pages. For example, with list [Post, c1..c10, true],
                // size 12 minus 2 equals offset 10 and the page is inserted at index 11. A second
                // response for offset 10 then sees 20 ≠ 10 and is ignored.
                if(adapter.getList().size() - 2 == offset) {
                    adapter.getList().addAll(adapter.getList().size() - 1, new ArrayList(Arrays.asList(response)));
                    adapter.notifyDataSetChanged();
                }
                if(noMoreComments) {
                    // False in the trailing slot marks the list as complete.
                    adapter.getList().set(adapter.getList().size() - 1, false);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * First load of the post. It builds the adapter from the response and then fills the list. A
     * null response leaves the adapter unbuilt, so the screen stays empty apart from the error
     * toast.
     */
    private void getPost() {
        if(postId != -1) {
                getRequestManager().postDetails(prefs.getAccount().getToken(), postId, new LogListener<Post>(Post.class) {
                    @Override
                    public void error(VolleyError error, String message) {
                        hideProgress();
                        swipeRefreshLayout.setRefreshing(false);
                        NetworkErrorHandler.showNetworkError(PostDetailsActivity.this, error);
                    }

                    @Override
                    public void response(Post response) {
                        // Stored before the null check, so a null response also clears the cached
                        // post.
                        post = response;
                        swipeRefreshLayout.setRefreshing(false);
                        if(response != null) {
                            setupAdapter(response);
                            updateData(response);
                        }else{
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.Error_str), Toast.LENGTH_LONG).show();
                        }
                        hideProgress();
                    }
                });
        }
    }

    /**
     * Reload used after refresh, posting a comment, and child-activity results. It reuses the
     * existing adapter and its view-holder choice, and calls updateData only. If the first load
     * never built an adapter, updateData sets no list and fetches no comments.
     */
    private void getPostUpdate() {
        if(postId != -1) {
            getRequestManager().postDetails(prefs.getAccount().getToken(), postId, new LogListener<Post>(Post.class) {
                @Override
                public void error(VolleyError error, String message) {
                    hideProgress();
                    swipeRefreshLayout.setRefreshing(false);
                    NetworkErrorHandler.showNetworkError(PostDetailsActivity.this, error);
                }

                @Override
                public void response(Post response) {
                    post = response;
                    swipeRefreshLayout.setRefreshing(false);
                    if(response != null) {
                        updateData(response);
                    }else{
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.Error_str), Toast.LENGTH_LONG).show();
                    }
                    hideProgress();
                }
            });
        }
    }


    /**
     * The third argument is Unity's test-mode flag. Initialization is skipped when the SDK reports
     * it is already initialized.
     */
    private void initUnityAds(){
        if (!UnityAds.isInitialized()) {
            UnityAds.initialize(this, unityGameID, false);
        }
    }

    /**
     * Swipe-to-refresh handler. Clearing the flag lets paging start over once updateData rebuilds
     * the list from offset 0.
     */
    private void refresh(){
        noMoreComments = false;
        getPostUpdate();
    }

    /**
     * The view-holder mapping captures the response from the call that created the adapter. A
     * video link selects VideoPostViewHolder, otherwise a YouTube link selects the YouTube row,
     * otherwise the plain post row. Comment and Boolean rows are mapped in every case.
     */
    private void setupAdapter(final Post response){

            if (adapter == null) {
                adapter = new BindAdapter() {
                    @Override
                    public ArrayList<Binder> map(ArrayList<Binder> binders) {
                        if(response.getVideoLink() != null && !response.getVideoLink().isEmpty()){
                            binders.add(new Binder(Post.class, VideoPostViewHolder.class, R.layout.item_post_video));
                        }else {
                            if (showYoutube(response)){
                                binders.add(new Binder(Post.class, MemesPostYoutubeFragment.PostViewHolder.class, R.layout.item_post_youtube));
                            }else {
                                binders.add(new Binder(Post.class, MemePostsFragment.PostViewHolder.class, R.layout.item_post));
                            }
                        }
                        binders.add(new Binder(Comment.class, CommentViewHolder.class, R.layout.item_comment));
                        binders.add(new Binder(Boolean.class, StickerPackAdapter.SpinnerViewHolder.class, R.layout.spinner_view));
                        return binders;
                    }

                    @Override
                    public void onBindViewHolder(BindViewHolder holder, int position) {
                        super.onBindViewHolder(holder, position);
                        // Records the deepest position rendered since onResume, for the
                        // comments_view analytics event.
                        if(position > depth) {
                            depth = position;
                        }
                    }
                };

                recyclerView.setAdapter(adapter);
            }

            // Carries the post id into the adapter data, for sign-in flows started from the rows.
            LoginData loginData = new LoginData();
            loginData.postId = postId;

            // A video post gets its own ExoPlayer, which starts playing as soon as it is prepared
            // and is released in onDestroy. The player goes into the adapter data, where
            // VideoPostViewHolder looks it up by class.
            if(response.getVideoLink() != null && !response.getVideoLink().isEmpty()) {
                videoPlayer = new SimpleExoPlayer.Builder(this).build();
                dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this,
                        getString(R.string.app_name)));
                ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(Uri.parse(response.getVideoLink()));
                videoPlayer.setPlayWhenReady(true);
                videoPlayer.prepare(videoSource);
                adapter.setData(this, prefs, dots, videoPlayer, loginData);
            }else {
                adapter.setData(this, prefs, dots, loginData);
            }
            // Every row action from the holders arrives in onItemAction, with the payload type
            // deciding the branch.
            adapter.setListener((data, position) -> onItemAction(data, position));
    }

    /**
     * Acts only when the description holds a YouTube link. A null playerPosition means the current
     * time of the existing player is carried over. The old player is released, a fresh fragment
     * replaces the one in yt_player_view, and the first onPlaying seeks to the saved position.
     */
    private void setupPlayer(Post post, Integer playerPosition){
        if(showYoutube(post)) {
            if (player != null) {
                if (playerPosition == null) {
                    playerPosition = player.getCurrentTimeMillis();
                }
                player.release();
                player = null;
            }
            // A first setup, with no prior player and no position given, starts from 0 ms.
            if (playerPosition == null) playerPosition = 0;
            YouTubePlayerSupportFragment fragment = new YouTubePlayerSupportFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.yt_player_view, fragment);
            transaction.commit();

            // Copied into an effectively final local so the anonymous listener below can capture
            // it.
            int finalPlayerPosition = playerPosition;
            fragment.initialize(getString(R.string.yt), new YouTubePlayer.OnInitializedListener() {
                @Override
                public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                    String videoId = "";

                    if(post.getDescription() != null) {
                        if (post.getDescription().isEmpty() == false) {
                            ArrayList<String> links = pullLinks(post.getDescription());

                            for (String link : links) {
                                if(link.contains("youtube.com") || link.contains("youtu.be")) {
                                    Pattern pat = Pattern.compile("(?<=watch\\?v=|/videos/|/embed/|youtu.be/)[^&#?]*");
                                    Matcher match = pat.matcher(link);
                                    if(match.find()) {
                                        videoId = match.group();
                                    }
                                }
                            }
                        }
                    }

                    player.loadVideo(videoId);
                    // Stored only now, so the scroll listener has nothing to pause until
                    // initialization succeeds.
                    PostDetailsActivity.this.player = player;
                    player.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
                        // A new listener is made for each setupPlayer call, so the saved position
                        // is restored once per rebuild and later play or resume events do not seek
                        // again.
                        boolean seeked = false;

                        @Override
                        public void onBuffering(boolean b) {

                        }

                        @Override
                        public void onSeekTo(int i) {

                        }

                        @Override
                        public void onStopped() {

                        }

                        // Restore the previous playback position once, on first start
                        @Override
                        public void onPlaying() {
                            if(!seeked) {
                                seeked = true;
                                PostDetailsActivity.this.player.seekToMillis(finalPlayerPosition);
                            }
                        }

                        @Override
                        public void onPaused() {

                        }
                    });
                }

                @Override
                public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
                    // Errors the user can recover from produce no toast here. Other failures show
                    // the result's text.
                    if (!youTubeInitializationResult.isUserRecoverableError()) {
                        Toast.makeText(PostDetailsActivity.this, youTubeInitializationResult.toString(),
                                Toast.LENGTH_LONG).show();
                    }
                }
            });


        }

    }

    /**
     * Runs the same link scan as setupPlayer and returns true as soon as any YouTube link yields a
     * pattern match. A null or empty description returns false.
     */
    private boolean showYoutube(Post post){
        boolean hasYoutube = false;
        ArrayList<String> links = new ArrayList<>();
        if(post.getDescription() != null) {
            if (post.getDescription().isEmpty() == false) {
                 links = pullLinks(post.getDescription());

                for (String link : links) {
                    if(link.contains("youtube.com") || link.contains("youtu.be")) {
                        Pattern pat = Pattern.compile("(?<=watch\\?v=|/videos/|/embed/|youtu.be/)[^&#?]*");
                        Matcher match = pat.matcher(link);
                        if(match.find()) {
                            hasYoutube = true;
                        }
                    }
                }
            }
        }
        return hasYoutube;
    }

    /**
     * Needs a built adapter and a signed-in account, and unsigned users get a toast only. An
     * active mute shows the muted dialog and stops. Typed text is posted as a comment, while an
     * empty field or export mode opens ExportActivity with the nicknames of current commenters.
     */
    private void onSendClick(View view){
        if(adapter != null) {
            if (prefs.getAccount().isSignedIn()) {
                if(prefs.getAccount().getMuteUntil() != null) {
                    // muteUntil is an ISO date string. A mute ending in the future blocks posting,
                    // and a past one lets the method continue.
                    if (PostFormatter.parseIsoDate(prefs.getAccount().getMuteUntil()) > System.currentTimeMillis()) {
                        DialogUtils.showMutedDialog(this, new ResponseCallback<Boolean>() {
                            @Override
                            public void onResponse(Boolean response) {

                            }
                        }, false);
                        return;
                    }
                }
                String text = etComment.getText().toString().trim();
                // The text is trimmed first, so input made only of spaces counts as empty and
                // takes the ExportActivity branch.
                if(text.isEmpty() == false && !exportMessage) {
                    showProgress(PROGRESS_TYPE_BLOCK_TRANSPARENT);
                    Comment comment = new Comment(text);
                    getRequestManager().comment(prefs.getAccount().getToken(), comment, postId, new LogListener<Post>(Post.class) {
                        @Override
                        public void error(VolleyError error, String message) {
                            hideProgress();
                            // A "blocked user" error code gets its own message. Every other
                            // failure takes the generic no-internet path.
                            if("blocked user".equals(LogListener.getErrorCode(error))) {
                                toast(getString(R.string.The_user_blocked_you));
                            }else {
                                noInternet();
                            }
                        }

                        @Override
                        public void response(Post response) {
                            hideProgress();
                            AnalyticsLogger.logSimpleEvent(PostDetailsActivity.this, "COMMENT");
                            // After a successful post, paging is reopened and the field is
                            // cleared, which also triggers the TextWatcher. The button then
                            // returns to gallery mode, and the post and comments are reloaded.
                            noMoreComments = false;
                            etComment.setText("");
                            send.setImageResource(R.drawable.ic_gallery);
                            exportMessage = true;
                            getPostUpdate();
                        }
                    });
                }else{
                    if(prefs.getAccount().isSignedIn()) {
                        AnalyticsLogger.logActivityEvent(this, "write_comment_click", "tab_name", prefs.getSelectedTab(), "post_id", postId + "", "account_id", prefs.getAccount().getId() + "");
                        Intent intent = new Intent(this, ExportActivity.class);
                        intent.putExtra("type", 1);
                        // Indices 1 to size - 2 are the comment rows, skipping the Post and the
                        // trailing Boolean. The set drops repeated nicknames. For example, size 5
                        // reads indices 1, 2 and 3.
                        Set post_nicknames = new HashSet();
                        if(adapter.getList().size() > 2) {
                            for(int i = 1; i < adapter.getList().size() - 1; i++){
                                post_nicknames.add("@" + ((Comment)adapter.getList().get(i)).getAccount().getNickname());
                            }
                        }
                        // HashSet implements Serializable, so the set can travel as an intent
                        // extra.
                        intent.putExtra("post_nicknames", (Serializable) post_nicknames);
                        intent.putExtra("post_id", postId);
                        startActivityForResult(intent, WRITE_COMMENT_REQUEST_CODE);
                    }else{
                        LoginData loginData = new LoginData();
                        loginData.postId = postId;
                        checkSignedIn(prefs, 4, loginData);
                    }
                }
            }else{
                toast(getString(R.string.No_authorized));
            }
        }
    }


    /**
     * Replaces the whole list with [Post, true] and starts paging at offset 0, because size - 2 is
     * 0 here. Player setup is posted to the RecyclerView's message queue, so it runs after the
     * current pass instead of inside the network callback.
     */
    private void updateData(final Post loadedPost){
        ArrayList<Object> list = new ArrayList();
        list.add(loadedPost);
        list.add(true);
        if(adapter != null) {
            noMoreComments = false;
            adapter.setList(list);
            getComments(adapter.getList().size() - 2);
        }
        hideProgress();
        recyclerView.post(() -> initPlayer(loadedPost));

    }

    /**
     * Index 0 always holds the post, so a Post returned by a row action, such as after removing a
     * comment, replaces it there.
     */
    private void updatePost(Post post){
        adapter.getList().set(0, post);
        adapter.notifyDataSetChanged();
        hideProgress();
    }

    /**
     * Null data is the paging trigger sent by bind when the last comment row is rendered. For
     * example, with list size 12, binding position 10 leads to getComments(10). Typed payloads
     * come from likes, menus, tags, the promote screen and post removal.
     */
    private void onItemAction(final Object data, final int position) {
        if(data == null && noMoreComments == false){
            getComments(adapter.getList().size() - 2);
        }else if(data != null){
            // Like and dislike responses come back wrapped. Whichever of post or comment is
            // present replaces the row at the reporting position. A new post also rebuilds the
            // YouTube player at its current time.
            if(data instanceof WrappedResponse){
                WrappedResponse wrappedResponse = (WrappedResponse) data;
                if(wrappedResponse.getPost() != null) {
                    adapter.getList().set(position, wrappedResponse.getPost());
                    setupPlayer(wrappedResponse.getPost(), null);
                }else if(wrappedResponse.getComment() != null){
                    adapter.getList().set(position, wrappedResponse.getComment());
                }
                adapter.notifyDataSetChanged();
            }else if(data instanceof Post){
                updatePost((Post) data);
            }else if(data instanceof  Boolean){
                if(noMoreComments == false) {
                    getComments(adapter.getList().size() - 2);
                }
            }else if(data instanceof AccountResponse){
                // Positions -1 and -2 are sentinels from CommentViewHolder's menu, meaning block
                // and unblock. They are not list indices.
                if(position == -1) {
                    getRequestManager().blockUser(prefs.getAccount().getToken(), ((AccountResponse) data).getId(), new LogListener<AccountResponse>(AccountResponse.class) {
                        @Override
                        public void error(VolleyError error, String message) {
                            NetworkErrorHandler.showNetworkError(PostDetailsActivity.this, error);
                        }

                        @Override
                        public void response(AccountResponse response) {
                            ((AccountResponse) data).setIsBlockedByYou(response.isBlockedByYou());
                            toast(getString(R.string.The_user_is_blocked));
                            adapter.notifyDataSetChanged();
                        }
                    });
                }else if(position == -2){
                    getRequestManager().unblockUser(prefs.getAccount().getToken(), ((AccountResponse) data).getId(), new LogListener<AccountResponse>(AccountResponse.class) {
                        @Override
                        public void error(VolleyError error, String message) {
                            NetworkErrorHandler.showNetworkError(PostDetailsActivity.this, error);
                        }

                        @Override
                        public void response(AccountResponse response) {
                            ((AccountResponse) data).setIsBlockedByYou(response.isBlockedByYou());
                            toast(getString(R.string.The_user_is_unblocked));
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }else if(data instanceof WrappedPost){
                // Request code 2015 is matched in onActivityResult, where a successful promotion
                // reloads the post.
                AnalyticsLogger.logSimpleEvent(this, "promote_click");
                startActivityForResult(new Intent(this, PromoteActivity.class)
                        .putExtra("post", (WrappedPost) data), 2015);
            }else if(data instanceof PostTag){
                // Opens ExploreActivity for the tapped tag only when restrictDoubleTap returns
                // false.
                if(!restrictDoubleTap()) {
                    startActivity(new Intent(this, ExploreActivity.class)
                            .putExtra("post_tag", (PostTag) data));
                }
            }else if(data instanceof MessageEvent){
                // Sent by removePost after the server confirms the removal. The caller gets
                // RESULT_OK with remove=true.
                if(((MessageEvent)data).getAction().equals("remove_post")) {
                    setResult(RESULT_OK, new Intent("update_post").putExtra("post", post).putExtra("remove", true));
                    finish();
                }
            }
        }
    }

    /**
     * Used by updateData. Passing null lets setupPlayer keep the position of any existing player.
     */
    private void initPlayer(Post post){
        setupPlayer(post, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == WRITE_COMMENT_REQUEST_CODE) {
                showProgress();
                getPostUpdate();
            }else if(requestCode == 2015){
                getPostUpdate();
            }else if(requestCode == UPDATE_TAGS_REQUEST_CODE){
                getPostUpdate();
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        if(adapter != null) {
            if (adapter.getList() != null) {
                if (adapter.getList().size() > 0) {
                    if (adapter.getList().get(0) != null) {
                        Post post = (Post) adapter.getList().get(0);
                        data = new Intent("update_post").putExtra("post", post);
                    }
                }
            }
        }
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, and prefs before the ad and
        // subscription checks.
        setContentView(R.layout.activity_post_details);
        AnalyticsLogger.logSimpleEvent(this, "post_details_view");
        postId = getIntent().getIntExtra("post_id", -1);

        prefs = new AppPreferences(this);
        findViewById(R.id.post_details_back).setOnClickListener(view -> onBackClick(view));

        initUnityAds();

        recyclerView = findViewById(R.id.post_details_recycler_view);
        dots = findViewById(R.id.post_details_dots);
        send = findViewById(R.id.send_comment);
        etComment = findViewById(R.id.comment_text);
        swipeRefreshLayout = findViewById(R.id.post_details_swipe_refresh);
        writeCommentLayout = findViewById(R.id.write_comment_in);

        setupProgress(findViewById(R.id.post_details_root));

        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        swipeRefreshLayout.setOnRefreshListener(() -> refresh());
        AdView adView = findViewById(R.id.ad_view);
        // Subscribers get the AdMob view hidden and no request. For others, a load is started only
        // when one is not already in progress.
        if(!prefs.hasActiveSubscription()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            if (!adView.isLoading()) {
                adView.loadAd(adRequest);
            }
        }else{
            adView.setVisibility(View.GONE);
        }

        // A loaded AdMob banner removes any Unity fallback. A failed one adds the Unity banner,
        // which makes its own subscription check, and hides the AdMob view.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                removeUnityBanner();
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
               addUnityBanner();
                adView.setVisibility(View.GONE);
            }
        });
        etComment.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Any text switches the button to send mode. An empty field switches it back to
                // gallery mode, including after setText("") following a successful post.
                if(s.length() > 0) {
                    send.setImageResource(R.drawable.ic_send);
                    exportMessage = false;
                }else{
                    send.setImageResource(R.drawable.ic_gallery);
                    exportMessage = true;
                }
            }
        });

        send.setOnClickListener(view -> onSendClick(view));

        // Progress stays up until getPost's callback, or the updateData it triggers, hides it.
        showProgress();
        getPost();
        // Does nothing until a YouTube player exists. Once the list scrolls more than 100 dp from
        // the top, the player is paused and the listener's own playerReleased flag is set.
        // Scrolling back above the threshold clears the flag and rebuilds the player at its
        // current time.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if(player != null) {
                    // Pause the YouTube player once it scrolls out of view, restart it when scrolled back
                    if (recyclerView.computeVerticalScrollOffset() > DisplayUtils.dpToPxInt(100.0F)) {
                        if (player != null) {
                            player.pause();
                        }
                        playerReleased = true;
                    } else {
                        if (playerReleased) {
                            playerReleased = false;
                            // Rebuilding replaces the player fragment. The position is read here
                            // because setupPlayer releases the old player before creating the new
                            // one.
                            setupPlayer(post, player.getCurrentTimeMillis());
                        }
                    }
                }
            }

            boolean playerReleased = false;
        });
    }

    @Override
    protected void onDestroy() {
        // Only video posts create an ExoPlayer. It is released before the superclass teardown.
        if(videoPlayer != null) {
            videoPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Duration uses integer seconds. For example, resumed at 1,000,000 ms and paused at
        // 1,045,500 ms logs 45. Depth is the deepest adapter position bound during that visit.
        AnalyticsLogger.logActivityEvent(this, "comments_view",
                "duration", (System.currentTimeMillis() - openTime) / 1000 + "",
                "depth", depth + "",
                "post_id", postId + "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each visible period is measured separately, so returning from a child activity starts a
        // fresh duration and depth.
        openTime = System.currentTimeMillis();
        depth = 0;
    }

    // Extracts URLs from free text, stripping enclosing parentheses
    public ArrayList<String> pullLinks(String text) {

        ArrayList<String> links = new ArrayList<String>();

        String regex = "\\(?\\b(https?://|www[.]|ftp://)[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";
        Matcher m = Pattern.compile(regex).matcher(text);
        while(m.find()) {
            String urlStr = m.group();
            if (urlStr.startsWith("(") && urlStr.endsWith(")"))
            {
                urlStr = urlStr.substring(1, urlStr.length() - 1);
            }
            links.add(urlStr);
        }
        return links;
    }
    /**
     * Binds the post row used for video posts. It reads the activity, prefs, dots view and
     * ExoPlayer from the adapter data by class. Fullscreen moves the shared PlayerView between the
     * row's mediaFrame and a fullscreen Dialog, without creating a second player.
     */
    public static class VideoPostViewHolder extends BindAdapter.BindViewHolder<Post> {
        TextView text;
        ImageView like;
        TagGroup tagGroup;
        protected TextView likeCount;
        ImageView share;
        ImageView profileImage;
        TextView nickname;
        TextView date;
        View dots;
        protected TextView commentsCount;
        View vip;
        FrameLayout mediaFrame;
        Dialog mFullScreenDialog;
        /**
         * True while a like request is in flight, so extra taps are ignored until the response or
         * the error arrives.
         */
        boolean loading = false;
        /**
         * Half the screen height, set in bind and reused to restore the inline size when
         * fullscreen closes.
         */
        int videoHeight;
        /**
         * Tracks whether the PlayerView currently sits in the dialog. The fullscreen button and
         * the dialog's back handling read it.
         */
        boolean fullscreen = false;
        View root;

        PlayerView playerView;
        ImageView fullscreenButton;

        public VideoPostViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.post_text);
            like = view.findViewById(R.id.post_like);
            tagGroup = view.findViewById(R.id.tagsView);
            likeCount = view.findViewById(R.id.post_like_count);
            share = view.findViewById(R.id.post_share);
            profileImage = view.findViewById(R.id.post_profile_image);
            nickname = view.findViewById(R.id.post_profile_nickname);
            date = view.findViewById(R.id.post_date);
            dots = view.findViewById(R.id.post_dots);
            commentsCount = view.findViewById(R.id.post_comment_count);
            vip = view.findViewById(R.id.post_vip);
            mediaFrame = view.findViewById(R.id.main_media_frame);
            playerView = view.findViewById(R.id.post_video);
            // The fullscreen icon lives inside the PlayerView's controller layout, so it is looked
            // up on playerView rather than on the row.
            fullscreenButton = playerView.findViewById(R.id.exo_fullscreen_icon);
            root = view;
            // The dialog is built once per holder and reused each time fullscreen opens.
            initFullscreenDialog();
        }

        /**
         * Signed-in users other than the post's author get an optimistic toggle and redraw, and
         * the toggle is reverted if the request fails. A successful WrappedResponse goes to the
         * callback, where onItemAction puts the server's post into the row. Authors get a toast
         * instead.
         */
        private void doLike(final Post post, final BaseMediaActivity activity, final AppPreferences prefs,
                                    final BindAdapter adapter, final ItemCallback callback, final int position, View view) {
            LoginData data = new LoginData();
            data.postId = post.getId();
            // When checkSignedIn returns false, nothing else happens here.
            if (activity.checkSignedIn(prefs, 0, data)) {
                if (!loading) {
                    if (prefs.getAccount().getId() != post.getAccount().getId()) {
                        Log.d("oO", "like");
                        loading = true;
                        post.toggleLike();
                        adapter.notifyDataSetChanged();
                        activity.getRequestManager().likeUnlike(prefs.getAccount().getToken(), post.getId(), TimeZone.getDefault().getID(), new LogListener<WrappedResponse>(WrappedResponse.class) {
                            @Override
                            public void error(VolleyError error, String message) {
                                loading = false;
                                if (activity != null) {
                                    post.toggleLike();
                                    adapter.notifyDataSetChanged();
                                    NetworkErrorHandler.showNetworkError(activity, error);
                                }
                            }

                            @Override
                            public void response(WrappedResponse response) {
                                Log.d("oO", "like done");
                                loading = false;
                                if (callback != null) {
                                    callback.onItemSelected(response, position);
                                }
                                AnalyticsLogger.logActivityEvent(activity, "like_post", "tab_name", prefs.getSelectedTab(), "post_id", post.getId() + "", "account_id", prefs.getAccount().getId() + "");
                            }
                        });
                    } else {
                        Toast.makeText(activity, getString(R.string.Self_like_prohibitet), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        public void onLikeClick(final Post post, final BaseMediaActivity activity, final AppPreferences prefs,
                                 final BindAdapter adapter, final ItemCallback callback, final int position, View view){

                    doLike(post, activity, prefs, adapter, callback, position, view);
        }

        /**
         * Menu items are matched by their localized labels, which must equal the strings
         * showPostMenu builds.
         */
        private void onMenuItemSelected(final BaseMediaActivity activity, final Post post, final AppPreferences prefs,
                             final ItemCallback callback, final String item){
            if (item.equals(getString(R.string.Remove))) {
                // Progress is shown before the confirmation dialog. Cancelling or declining hides
                // it, and confirming leaves it up until removePost's request finishes.
                activity.showProgress();
                DialogUtils.showYesNoDialog(activity, activity.getResources().getString(R.string.Are_you_sure_remove_post), confirmed -> removePost(activity, post, prefs, callback, confirmed), cancelled -> activity.hideProgress()).setOnCancelListener((dialog) -> activity.hideProgress());
            } else if (item.equals(getString(R.string.Report_str))) {
                DialogUtils.showReportDialog(activity, prefs.getAccount().getToken(), post.getId(), 0);
            } else if (item.equals(getString(R.string.Copy_link))) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(activity.getResources().getString(R.string.app_name), "https://app.example/p/" + post.getId());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(activity, activity.getResources().getString(R.string.Copied_to_clipboard), Toast.LENGTH_LONG).show();
            } else if (item.equals(getString(R.string.Save_to_favourite))) {
                // addFavourite returning false is reported as Already added.
                if (prefs.addFavourite(post)) {
                    AnalyticsLogger.logActivityEvent(activity, "save_post", "post_id", post.getId() + "");
                    Toast.makeText(activity, activity.getResources().getString(R.string.Saved), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.Already_added), Toast.LENGTH_LONG).show();
                }
            } else if (item.equals(getString(R.string.Edit_tags))) {
                activity.startActivityForResult(new Intent(activity, EditTagsActivity.class).putExtra("post", post), UPDATE_TAGS_REQUEST_CODE);
            }
        }

        /**
         * A server reply of "OK" sends the remove_post message with the post and passes a
         * MessageEvent to the callback. onItemAction then finishes the activity with remove=true.
         * Any other reply only hides progress.
         */
        private void removePost(final BaseMediaActivity activity, final Post post, final AppPreferences prefs,
                                 final ItemCallback callback, final Boolean confirmed){
            activity.getRequestManager().removePost(post, prefs.getAccount().getToken(), new LogListener<String>(String.class) {
                @Override
                public void error(VolleyError error, String message) {
                    if (context != null) {
                        activity.hideProgress();
                        NetworkErrorHandler.showNetworkError(activity, error);
                    }
                }

                @Override
                public void response(String response) {
                    activity.hideProgress();
                    if ("OK".equals(response)) {
                        activity.sendMessage("remove_post", post);
                        if (callback != null) {
                            callback.onItemSelected(new MessageEvent("remove_post"), 0);
                        }
                    }
                }
            });
        }


        /**
         * Authors get Remove and Edit tags, and other users get Report. Copy link and Save to
         * favourite appear for everyone. The popup anchors on the dots field, which bind may have
         * replaced with the activity's top-bar view.
         */
        private void showPostMenu(final AppPreferences prefs, final Post post, final BaseMediaActivity activity,
                                  final ItemCallback callback, View view){
                    String[] items;

                    if (prefs.getAccount().getId() != post.getAccount().getId()) {
                        items = new String[]{getString(R.string.Copy_link), getString(R.string.Report_str), getString(R.string.Save_to_favourite)};
                    } else {
                        items = new String[]{getString(R.string.Copy_link), getString(R.string.Remove),
                                getString(R.string.Edit_tags), getString(R.string.Save_to_favourite)};
                    }
                    DialogUtils.showStyledPopupMenu(activity, dots,
                            item -> onMenuItemSelected(activity, post, prefs, callback, item),
                            items);

        }

        private void onRootClick(final Post post, final ItemCallback callback, View view){
            onClick(post, -1, callback);
        }

        /**
         * The avatar, nickname and date handlers all open the post author's profile.
         */
        private void onProfileClick(final Post post, View view){
            openProfile(post.getAccount());
        }

        private void onNicknameClick(final Post post, View view){
            openProfile(post.getAccount());
        }

        private void onDateClick(final Post post, View view){
            openProfile(post.getAccount());
        }

        /**
         * The PlayerView must be detached from the dialog before it is added to mediaFrame,
         * because Android rejects adding a view that still has a parent. The half-screen height
         * and fit mode are then restored.
         */
        private void closeFullscreenDialog() {

            ((ViewGroup) playerView.getParent()).removeView(playerView);
            mediaFrame.addView(playerView);
            fullscreen = false;
            mFullScreenDialog.dismiss();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    videoHeight);
            playerView.setLayoutParams(params);
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            fullscreenButton.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_fullscreen_open, null));
        }

        /**
         * The fullscreen-themed dialog overrides back so that leaving fullscreen forces portrait
         * orientation when the context is an Activity. It then moves the player back inline before
         * the dialog handles back itself.
         */
        private void initFullscreenDialog() {

            mFullScreenDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
                public void onBackPressed() {
                    if (fullscreen) {
                        if(context != null) {
                            if (context instanceof Activity) {
                                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }
                        }
                    }
                    closeFullscreenDialog();
                    super.onBackPressed();
                }
            };
        }

        /**
         * Mirrors closeFullscreenDialog. The PlayerView leaves its inline parent, fills the
         * dialog, and the icon switches to the close variant.
         */
        private void openFullscreenDialog() {

            ((ViewGroup) playerView.getParent()).removeView(playerView);
            mFullScreenDialog.addContentView(playerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            fullscreenButton.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_fullscreen_close, null));
            fullscreen = true;
            mFullScreenDialog.show();
        }

        @Override
        public void bind(Post data, final int position, final ItemCallback callback, final BindAdapter adapter) {
            // Shared objects come from the adapter's data by class, as supplied by setData in
            // PostDetailsActivity.setupAdapter.
            final AppPreferences prefs = adapter.getData(AppPreferences.class);
            final BaseMediaActivity activity = adapter.getData(BaseMediaActivity.class);
            View dots = adapter.getData(View.class);
            SimpleExoPlayer videoPlayer = adapter.getData(SimpleExoPlayer.class);


            if(callback != null){
                // For the post row this fires only when the list is [Post, true], meaning no
                // comments are loaded yet. onItemAction then requests offset 0, and getComments'
                // offset check drops the duplicate of updateData's own request.
                if(position == adapter.getList().size() - 2){
                    callback.onItemSelected(null, position);
                }
            }
            // When the activity supplies its top-bar dots view, it replaces the row's own dots
            // view for the menu.
            if(dots != null){
                this.dots = dots;
            }
            final Post post = data;
            post.getImageLink();

            String videoUrl = post.getVideoLink();
            String description = post.getDescription();

            ArrayList<String> links = new ArrayList<String>();
            if(post.getDescription() != null) {
                if (post.getDescription().isEmpty() == false) {
                    text.setVisibility(View.VISIBLE);
                    // Post text collapses according to setCollapse(3, 1), while comments use
                    // setCollapse(5, 1) with mention handling.
                    ExpandableText.ExpandableTextBuilder builder = new ExpandableText.ExpandableTextBuilder(context);
                    builder.setCollapse(3, 1);
                    builder.setReadMoreText(getString(R.string.read_more));
                    builder.setReadLessText(getString(R.string.collapse));
                    builder.setMentionColor(ContextCompat.getColor(context, R.color.full_gray));
                    builder.setReadLessColor(ContextCompat.getColor(context, R.color.full_gray));
                    builder.setUnderlineText(false);
                    builder.setAnimateTransitions(false);
                    builder.setSourceName("post");
                    builder.build().setCollapsibleText(text, description);

                    links = pullLinks(description);

                    for (String link : links) {
                        if(link.contains("youtube.com") || link.contains("youtu.be")) {
                            Pattern pat = Pattern.compile("(?<=watch\\?v=|/videos/|/embed/|youtu.be/)[^&#?]*");
                            Matcher match = pat.matcher(link);
                            if(match.find()) {
                                match.group();
                            }
                        }
                    }
                }else{
                    text.setVisibility(View.GONE);
                }
            }else{
                text.setVisibility(View.GONE);
            }

            // The player is attached only when the post has a video and an ExoPlayer was supplied.
            // For example, a 1920 px tall screen gives a 960 px tall player in fit mode.
            if(videoUrl != null && !videoUrl.isEmpty() && videoPlayer != null) {

                videoHeight = (int) DisplayUtils.getScreenHeight() / 2;

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        videoHeight);
                playerView.setLayoutParams(params);
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

                playerView.setPlayer(videoPlayer);
            }

            fullscreenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fullscreen button forces landscape when opening the dialog and portrait
                    // when closing it. The activity null check guards each orientation change.
                    if(fullscreen) {
                        if(activity != null) {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                        closeFullscreenDialog();
                    }else{
                        if(activity != null) {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }
                        openFullscreenDialog();
                    }
                }
            });

            // Banned accounts and accounts without an image get the default avatar.
            if(post.getAccount() != null && post.getAccount().getProfileImage() != null && !post.getAccount().isBanUntilNow()) {
                ImageLoader.withContext(context).load(post.getAccount().getProfileImage()).applyStubOptions().apply(RequestOptions.circleCropTransform()).into(profileImage);
            }else{
                profileImage.setImageDrawable(context.getResources().getDrawable(R.drawable.profile_default));
            }
            if(post.getAccount() != null && post.getAccount().getNickname() != null)
                nickname.setText(post.getAccount().getNickname());
            else
                nickname.setText(context.getResources().getString(R.string.No_Name));

            // Premium nicknames are painted with a horizontal blue-to-purple gradient that spans
            // exactly the measured text width. For example, a 120 px wide name gets a gradient
            // from x=0 to x=120.
            if(post.getAccount().getPremiumSubscription().isActive() && post.getAccount().getNickname() != null){
                TextPaint paint = nickname.getPaint();
                float width = paint.measureText(nickname.getText().toString());

                Shader textShader=new LinearGradient(0, 0, width, 0,
                        new int[]{ContextCompat.getColor(context, R.color.blue),
                                ContextCompat.getColor(context, R.color.purple)},
                        new float[]{0, 1}, Shader.TileMode.CLAMP);
                nickname.getPaint().setShader(textShader);
            }else{
                nickname.setTextColor(ContextCompat.getColor(context, R.color.text));
            }

            date.setText(PostFormatter.formatRelativeTime(context, PostFormatter.parseIsoDate(post.getCreatedAt())));
            likeCount.setText(post.getUpvotesCount()+"");
            // Purple tint marks the viewer's own upvote.
            if (post.isUpvotedByOwn()) {
                like.setColorFilter(context.getResources().getColor(R.color.purple));
            }else{
                like.clearColorFilter();
            }


            like.setOnClickListener(v -> onLikeClick(post, activity, prefs, adapter, callback, position, v));

            // Tags are shown only when the dots view is present and the post has tags. A tapped
            // tag reaches onItemAction as a PostTag, which opens ExploreActivity.
            if (dots != null && post.getTags() != null && !post.getTags().isEmpty()) {
                tagGroup.setVisibility(View.VISIBLE);
                tagGroup.set(post.getTags());
                tagGroup.setOnTagClickListener(tag -> {
                    if (tag != null) {
                        if (callback != null) {
                            callback.onItemSelected(tag, position);
                        }
                    }
                });
            } else {
                tagGroup.setVisibility(View.GONE);
            }

            PostFormatter.buildLikesText(post, context);

            // The server's comment count is preferred. Without it, the size of the embedded
            // comment list is shown, and without either the count is hidden.
            if(post.getCommentsCount() != null) {
                commentsCount.setVisibility(View.VISIBLE);
                commentsCount.setText(post.getCommentsCount() + "");
            }else if(post.getComments() != null){
                commentsCount.setVisibility(View.VISIBLE);
                commentsCount.setText(post.getComments().size() + "");
            }else {
                commentsCount.setVisibility(View.GONE);
            }

            root.setOnClickListener(v -> onRootClick(post, callback, v));

            share.setOnClickListener(v -> {
                AnalyticsLogger.logSimpleEvent(activity, "share_post_link");
                ShareHelper.shareText(activity, "https://app.example/p/" + post.getId());
            });

            profileImage.setOnClickListener(v -> onProfileClick(post, v));

            nickname.setOnClickListener(v -> onNicknameClick(post, v));

            date.setOnClickListener(v -> onDateClick(post, v));

            // The menu opens from whichever dots view was kept above.
            this.dots.setVisibility(View.VISIBLE);
            this.dots.setOnClickListener(v -> showPostMenu(prefs, post, activity, callback, v));
        }

        public void openProfile(AccountResponse account){
            context.startActivity(new Intent(context, ProfileFragmentActivity.class)
                    .putExtra("account", account));
        }

        /**
         * Same regex and parenthesis stripping as the activity's pullLinks. A static nested holder
         * has no outer instance, so it cannot call that instance method.
         */
        public ArrayList<String> pullLinks(String text) {

            ArrayList<String> links = new ArrayList<String>();

            String regex = "\\(?\\b(https?://|www[.]|ftp://)[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";
            Matcher m = Pattern.compile(regex).matcher(text);
            while(m.find()) {
                String urlStr = m.group();
                if (urlStr.startsWith("(") && urlStr.endsWith(")"))
                {
                    urlStr = urlStr.substring(1, urlStr.length() - 1);
                }
                links.add(urlStr);
            }
            return links;
        }
    }

    /**
     * Binds one comment row with its avatar, optional image, collapsible text, likes and dislikes,
     * and reply and menu actions. Block and unblock actions are not sent here. The account goes to
     * the activity's callback with the sentinel positions -1 and -2 instead.
     */
    public static class CommentViewHolder extends BindAdapter.BindViewHolder<Comment> {
        TextView nick;
        TextView time;
        TextView text;
        View dots;
        View reply;
        ImageView image;
        ImageView profileImage;
        ImageView like;
        ImageView dislike;
        protected TextView likeCount;
        protected TextView dislikeCount;
        public CommentViewHolder(View view) {
            super(view);
            nick = view.findViewById(R.id.comment_nickname);
            time = view.findViewById(R.id.comment_time);
            text = view.findViewById(R.id.comment_text);
            dots = view.findViewById(R.id.comment_dots);
            reply = view.findViewById(R.id.comment_reply);
            image = view.findViewById(R.id.comment_image);
            profileImage = view.findViewById(R.id.comment_profile_image);
            like = view.findViewById(R.id.comment_like);
            dislike = view.findViewById(R.id.comment_dislike);
            likeCount = view.findViewById(R.id.comment_like_count);
            dislikeCount = view.findViewById(R.id.comment_dislike_count);
        }

        /**
         * Strips every '@' from the mention before looking up the account by nickname. A failed
         * lookup is ignored, so the tap simply does nothing.
         */
        private void openMentionedProfile(BaseMediaActivity activity, AppPreferences prefs, String tag){
            String nickname = tag.replaceAll("@", "");
            activity.getRequestManager().getAccountNickname(nickname, prefs.getAccount().getToken(), new LogListener<AccountResponse>(AccountResponse.class) {
                @Override
                public void error(VolleyError error, String message) {

                }

                @Override
                public void response(AccountResponse response) {
                    activity.startActivity(new Intent(activity, ProfileFragmentActivity.class)
                            .putExtra("account", response));
                }
            });
        }

        /**
         * Copies the comment text on long press. Returning false leaves the event unconsumed.
         */
        private boolean onTextLongClick(final Comment data, View view){
            PostFormatter.copyToClipboard(context, data.getText());
            return false;
        }

        private void showMenu(final BaseMediaActivity activity, final AppPreferences prefs,
                              final Comment data, final BindAdapter adapter,
                              final int position, final ItemCallback callback,
                              final String[] items, View view){
            DialogUtils.showStyledPopupMenu(activity, dots,
                    item -> onMenuItemSelected(activity, prefs, data, adapter, position, callback, item),
                    items);
        }

        /**
         * Labels are matched against the strings bind puts in the menu. Report and block first
         * shows the report dialog and sends the block sentinel only from its callback.
         */
        private void onMenuItemSelected(final BaseMediaActivity activity, final AppPreferences prefs,
                final Comment data, final BindAdapter adapter,
                final int position, final ItemCallback callback,
                final String item){
            if (item.equals(getString(R.string.Remove))) {
                DialogUtils.showYesNoDialog(activity, activity.getResources().getString(R.string.Remove_comment), confirmed -> removeComment(activity, prefs, data, adapter, position, callback, confirmed), cancelled -> {
                });
            } else if (item.equals(getString(R.string.Block_user))) {
                if (callback != null) {
                    callback.onItemSelected(data.getAccount(), -1);
                }
            } else if (item.equals(getString(R.string.Unblock_user))) {
                if (callback != null) {
                    callback.onItemSelected(data.getAccount(), -2);
                }
            } else if (item.equals(getString(R.string.Report_and_block))) {
                if (callback != null) {
                    DialogUtils.showReportDialogWithCallback(activity, prefs.getAccount().getToken(), data.getId(), 1, confirmed -> {
                        if (callback != null) {
                            callback.onItemSelected(data.getAccount(), -1);
                        }
                    });
                }
            }
        }

        /**
         * After the server confirms, the row at the position captured at bind time is removed. The
         * returned Post goes to the callback with position 0, where onItemAction's Post branch
         * replaces index 0 so the post's counts update.
         */
        private void removeComment(final BaseMediaActivity activity, final AppPreferences prefs, final Comment comment,
                              final BindAdapter adapter, final int position, final ItemCallback callback,
                              final Boolean confirmed){
            if (activity == null || activity.isFinishing()) return;
            activity.getRequestManager().removeComment(prefs.getAccount().getToken(), comment.getId(), new LogListener<Post>(Post.class) {
                @Override
                public void error(VolleyError error, String message) {
                    if (activity != null)
                        NetworkErrorHandler.showNetworkError(activity, error);
                }

                @Override
                public void response(Post response) {
                    adapter.getList().remove(position);
                    adapter.notifyDataSetChanged();
                    if (callback != null) {
                        callback.onItemSelected(response, 0);
                    }
                }
            });
        }

        public void handleLike(BaseMediaActivity activity, AppPreferences prefs, LoginData data, final Comment comment,
                                final BindAdapter adapter, final ItemCallback callback, final int position, View view){
            likeComment(activity, prefs, data, comment, adapter, callback, position, view);
        }

        /**
         * Signed-in users other than the comment's author get an optimistic toggle, which is
         * reverted on error. The WrappedResponse goes to the callback, where onItemAction replaces
         * this row's comment with the server's copy.
         */
        private void likeComment(final BaseMediaActivity activity, final AppPreferences prefs, final LoginData data,
                                final Comment comment, final BindAdapter adapter,
                                 final ItemCallback callback, final int position, View view) {
            if (!activity.checkSignedIn(prefs, 0, data)) return;
            if (prefs.getAccount().getId() != comment.getAccount().getId()) {
                comment.toggleLike();
                adapter.notifyDataSetChanged();
                activity.getRequestManager().commentLike(prefs.getAccount().getToken(), comment.getId(), TimeZone.getDefault().getID(), new LogListener<WrappedResponse>(WrappedResponse.class) {
                    @Override
                    public void error(VolleyError error, String message) {
                        if (activity != null) {
                            comment.toggleLike();
                            adapter.notifyDataSetChanged();
                            NetworkErrorHandler.showNetworkError(activity, error);
                        }
                    }

                    @Override
                    public void response(WrappedResponse response) {
                        if (callback != null) {
                            callback.onItemSelected(response, position);
                        }
                        AnalyticsLogger.logSimpleEvent(activity, "like_comment");
                    }
                });
            } else {
                Toast.makeText(activity, getString(R.string.Self_like_prohibitet), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Mirror of likeComment for downvotes, with extra checks that skip the request and the
         * toast while the activity is finishing.
         */
        private void dislikeComment(final BaseMediaActivity activity, final AppPreferences prefs, final LoginData data,
                                    final Comment comment, final BindAdapter adapter,
                                    final ItemCallback callback, final int position, View view) {
            if (!activity.checkSignedIn(prefs, 0, data)) return;
            if (prefs.getAccount().getId() != comment.getAccount().getId()) {
                comment.toggleDislike();
                adapter.notifyDataSetChanged();
                if (activity == null || activity.isFinishing()) return;
                activity.getRequestManager().commentDislike(prefs.getAccount().getToken(), comment.getId(), TimeZone.getDefault().getID(), new LogListener<WrappedResponse>(WrappedResponse.class) {
                    @Override
                    public void error(VolleyError error, String message) {
                        if (activity != null) {
                            comment.toggleDislike();
                            adapter.notifyDataSetChanged();
                            NetworkErrorHandler.showNetworkError(activity, error);
                        }
                    }

                    public void response(WrappedResponse response) {
                        if (callback != null) {
                            callback.onItemSelected(response, position);
                        }
                        AnalyticsLogger.logSimpleEvent(activity, "dislike_comment");
                    }
                });
            } else {
                if (activity == null || activity.isFinishing()) return;
                Toast.makeText(activity, getString(R.string.Self_like_prohibitet), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void bind(Comment data, final int position, final ItemCallback callback, final BindAdapter adapter) {
            final BaseMediaActivity activity = adapter.getData(BaseMediaActivity.class);
            final AppPreferences prefs = adapter.getData(AppPreferences.class);
            final LoginData loginData = new LoginData();
            loginData.postId = data.getPostId();
            Post post = null;
            // The post at index 0 is read so the post's author can also manage comments through
            // the menu below.
            if(adapter.getList().get(0) instanceof Post){
                post = (Post)adapter.getList().get(0);
            }

            if(data.getAccount() != null && data.getAccount().getProfileImage() != null && !data.getAccount().isBanUntilNow())
                ImageLoader.withContext(context).load(data.getAccount().getProfileImage()).applyStubOptions().apply(RequestOptions.circleCropTransform()).into(profileImage);
            else
                profileImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.profile_default));

            // The last comment sits at size - 2, just before the spinner. For example, with [Post,
            // c1..c10, true] of size 12, binding c10 at position 10 asks the activity for the next
            // page.
            if(callback != null){
                if(position == adapter.getList().size() - 2){
                    callback.onItemSelected(null, position);
                }
            }

            // Comments without an image hide the view and clear its drawable, so a recycled row
            // does not show an earlier comment's image.
            if(data.getImageLink() != null) {
                ImageLoader.withContext(context).load(data.getImageLink()).applyStubOptions().into(image);
                image.setVisibility(View.VISIBLE);
            }else{
                image.setVisibility(View.GONE);
                image.setImageDrawable(null);
            }

            // A null nickname is shown as Deleted_profile.
            if(data.getAccount().getNickname() == null ) {
                nick.setText(R.string.Deleted_profile);
            }else {
                nick.setText(data.getAccount().getNickname());
            }

            if(data.getAccount().getPremiumSubscription().isActive() && data.getAccount().getNickname() != null){
                TextPaint paint = nick.getPaint();
                float width = paint.measureText(nick.getText().toString());

                Shader textShader=new LinearGradient(0, 0, width, 0,
                        new int[]{ContextCompat.getColor(context, R.color.blue),
                                ContextCompat.getColor(context, R.color.purple)},
                        new float[]{0, 1}, Shader.TileMode.CLAMP);
                nick.getPaint().setShader(textShader);
            }else{
                nick.setTextColor(ContextCompat.getColor(context, R.color.text));
            }

            time.setText(PostFormatter.formatRelativeTime(context,
                    PostFormatter.parseIsoDate(data.getCreatedAt())));
            ExpandableText.ExpandableTextBuilder builder = new ExpandableText.ExpandableTextBuilder(context);
            builder.setCollapse(5, 1);
            builder.setReadMoreText(getString(R.string.read_more));
            builder.setReadLessText(getString(R.string.collapse));
            builder.setMentionColor(ContextCompat.getColor(context, R.color.full_gray));
            builder.setReadLessColor(ContextCompat.getColor(context, R.color.full_gray));
            builder.setUnderlineText(false);
            builder.setAnimateTransitions(false);
            builder.setSourceName("comment");
            builder.setMentionListener(tag -> {
                openMentionedProfile(activity, prefs, tag);
            });
            builder.build().setCollapsibleText(text, data.getText());
            text.setOnLongClickListener((view) -> onTextLongClick(data, view));
            final View.OnClickListener onTextClick = (View v) -> {
                activity.startActivity(new Intent(activity, ProfileFragmentActivity.class).putExtra("account", data.getAccount()));
            };
            nick.setOnClickListener(onTextClick);
            profileImage.setOnClickListener(onTextClick);

            likeCount.setText(data.getUpvotesCount()+"");
            dislikeCount.setText(data.getDownvotesCount()+"");

            if (data.isUpvotedByOwn()) {
                like.setColorFilter(context.getResources().getColor(R.color.purple));
            }else{
                like.clearColorFilter();
            }
            if (data.isDownvoteByOwn()) {
                dislike.setColorFilter(context.getResources().getColor(R.color.purple));
            }else{
                dislike.clearColorFilter();
            }

            like.setOnClickListener(v -> handleLike(activity, prefs, loginData, data, adapter, callback, position, v));

            dislike.setOnClickListener((view) -> dislikeComment(activity, prefs, loginData, data, adapter, callback, position, view));

            // Reply requires sign-in. It passes the replied-to nickname, the commenter nicknames
            // from indices 1 to size - 2, and the activity's post_id to ExportActivity. The result
            // returns under WRITE_COMMENT_REQUEST_CODE and reloads the post.
            reply.setVisibility(View.VISIBLE);
            reply.setOnClickListener((view) -> {
                if (!activity.checkSignedIn(prefs, 0, loginData)) return;
                if (activity == null) return;
                AnalyticsLogger.logSimpleEvent(activity, "reply_click");
                Intent intent = new Intent(activity, ExportActivity.class);
                Set post_nicknames = new HashSet();
                if(adapter.getList().size() > 2) {
                    for(int i = 1; i < adapter.getList().size() - 1; i++){
                        post_nicknames.add("@" + ((Comment)adapter.getList().get(i)).getAccount().getNickname());
                    }
                }
                int post_id = activity.getIntent().getIntExtra("post_id", -1);
                intent.putExtra("post_reply", data.getAccount().getNickname());
                intent.putExtra("type", 1);
                intent.putExtra("post_nicknames", (Serializable) post_nicknames);
                intent.putExtra("post_id", post_id);
                activity.startActivityForResult(intent, WRITE_COMMENT_REQUEST_CODE);
            });
            // The menu appears for the comment's author or the post's author. A post author
            // viewing someone else's comment gets Remove, Block or Unblock depending on
            // isBlockedByYou, and Report and block. A comment author gets Remove only.
            if(data.getAccount().getId() == prefs.getAccount().getId() || (post != null && post.getAccount().getId() == prefs.getAccount().getId())) {
                dots.setVisibility(View.VISIBLE);
                String[] items;
                if (prefs.getAccount().getId() != data.getAccount().getId()) {
                    String blockUnblock = !data.getAccount().isBlockedByYou()? getString(R.string.Block_user) : getString(R.string.Unblock_user);
                    items = new String[]{getString(R.string.Remove), blockUnblock, getString(R.string.Report_and_block)};
                } else {
                    items = new String[]{getString(R.string.Remove)};
                }

                dots.setOnClickListener((v) -> showMenu(activity, prefs, data, adapter, position, callback, items, v));
            }else{
                dots.setVisibility(View.GONE);
            }
        }
    }
}
