/*
 * Binds one Post into a feed row and handles the taps on it. bind takes the shared preferences,
 * activity, login data and an optional options view from the adapter. It then fills in the text,
 * images, counts and tags and wires the click handlers. If the description holds a YouTube link
 * whose video id can be read, the post image is hidden. A like is applied to the post at once and
 * sent to the server, then undone if the request fails, and the loading flag blocks further likes
 * meanwhile. The options menu copies the link, removes or reports the post, edits its tags or
 * saves it to favourites.
 */
package com.solvonex.animesik.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;

import com.solvonex.animesik.R;
import com.solvonex.animesik.activity.BaseMediaActivity;
import com.solvonex.animesik.activity.EditTagsActivity;
import com.solvonex.animesik.activity.PostDetailsActivity;
import com.solvonex.animesik.activity.ProfileFragmentActivity;
import com.solvonex.animesik.adapter.BindAdapter;
import com.solvonex.animesik.api.LogListener;
import com.solvonex.animesik.api.response.AccountResponse;
import com.solvonex.animesik.api.response.Post;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Its body declares only the nested PostViewHolder.
 */
public class MemesPostYoutubeFragment extends ImageFragment {

    /**
     * Row holder for a Post; it is rebound as the adapter recycles rows, so bind must reset every
     * view it may have changed.
     */
    public static class PostViewHolder extends BindAdapter.BindViewHolder<Post> {

        /**
         * Set true when a like request is sent and false when it answers or fails; while true,
         * likePost ignores taps.
         */
        boolean loading = false;
        TextView nickname, date, text;
        protected TextView likeCount, commentsCount;
        ImageView image, like, share, profileImage;
        TagGroup tagGroup;
        View root, dots, vip;
        /**
         * Holds the YouTube id found in the current post's description; it is empty when none was
         * found.
         */
        String ytId = "";

        public PostViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.post_image);
            tagGroup = itemView.findViewById(R.id.tagsView);
            text = itemView.findViewById(R.id.post_text);
            like = itemView.findViewById(R.id.post_like);
            likeCount = itemView.findViewById(R.id.post_like_count);
            share = itemView.findViewById(R.id.post_share);
            profileImage = itemView.findViewById(R.id.post_profile_image);
            nickname = itemView.findViewById(R.id.post_profile_nickname);
            date = itemView.findViewById(R.id.post_date);
            dots = itemView.findViewById(R.id.post_dots);
            commentsCount = itemView.findViewById(R.id.post_comment_count);
            vip = itemView.findViewById(R.id.post_vip);
            // The image height is half the screen height, for example 960 px on a 1920 px screen.
            // The BELOW rule and the 7 dp top margin are added after setLayoutParams, but to the
            // same object the view now holds.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (DisplayUtils.getScreenHeight() / 2f));
            image.setLayoutParams(params);
            params.addRule(RelativeLayout.BELOW, R.id.post_text);
            params.setMargins(0, DisplayUtils.dpToPxInt(7), 0, 0);
            root = itemView;
        }

        private void likePost(BaseMediaActivity activity, AppPreferences prefs, LoginData loginData, Post post, BindAdapter adapter, ItemCallback callback, int position, View view) {
            // Goes ahead only for a signed-in user and only when no like request is already in
            // flight.
            if (activity.checkSignedIn(prefs, 0, loginData) && (!loading)) {
                // Compares account ids, so a user's own post is never liked; that case only shows
                // a toast.
                if (prefs.getAccount().getId() != post.getAccount().getId()) {
                    Log.d("oO", "like");
                    loading = true;
                    // animate
                    post.toggleLike();
                    // Rebinds every row, not just this one, so the new like state and count show.
                    adapter.notifyDataSetChanged();
                    // do request
                    activity.getRequestManager().likeUnlike(prefs.getAccount().getToken(), post.getId(), TimeZone.getDefault().getID(), new LogListener<WrappedResponse>(WrappedResponse.class) {
                        @Override
                        public void response(WrappedResponse response) {
                            Log.d("oO", "like done");
                            loading = false;
                            if (callback != null) {
                                // Hands the server's WrappedResponse and the row position to the
                                // caller; the post itself is not updated from the response here.
                                callback.onItemSelected(response, position);
                            }
                            AnalyticsLogger.logActivityEvent(activity, "like_post", "tab_name", prefs.getSelectedTab(),
                                    "post_id", String.valueOf(post.getId()),
                                    "account_id", String.valueOf(prefs.getAccount().getId()));
                        }

                        @Override
                        public void error(VolleyError error, String msg) {
                            // Cleared before anything else so the user can try again after a
                            // failure.
                            loading = false;
                            if (activity != null) {
                                // Undoes the optimistic toggle so the row shows the server's
                                // unchanged state.
                                post.toggleLike();
                                adapter.notifyDataSetChanged();
                                NetworkErrorHandler.showNetworkError(activity, error);
                            }
                        }
                    });
                } else {
                    Toast.makeText(activity, getString(R.string.Self_like_prohibitet), Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * Public entry to the like flow; it passes its arguments on to likePost unchanged.
         */
        public void handleLike(BaseMediaActivity activity, AppPreferences prefs, LoginData loginData, Post post, BindAdapter adapter, ItemCallback callback, int position, View view) {
            likePost(activity, prefs, loginData, post, adapter, callback, position, view);
        }

        private void showOptions(AppPreferences prefs, Post post, BaseMediaActivity activity, ItemCallback callback, View v) {
            String removeReport;
            // The owner of the post sees Remove; everyone else sees Report in the same menu slot.
            if (prefs.getAccount().getId() == post.getAccount().getId()) {
                removeReport = getString(R.string.Remove);
            } else {
                removeReport = getString(R.string.Report_str);
            }
            final String[] items;
            // Edit tags is offered only to the owner, as the third item; Save to favourite is
            // always last.
            if (prefs.getAccount().getId() == post.getAccount().getId()) {
                items = new String[]{getString(R.string.Copy_link), removeReport, getString(R.string.Edit_tags), getString(R.string.Save_to_favourite)};
            } else {
                items = new String[]{getString(R.string.Copy_link), removeReport, getString(R.string.Save_to_favourite)};
            }
            // The popup is anchored at dots. The chosen label goes to onMenuAction, which matches
            // it against the same string resources, so labels and checks must stay on the same
            // resource ids.
            DialogUtils.showStyledPopupMenu(activity, dots, (value) -> {
                onMenuAction(activity, post, prefs, callback, value);
            }, items);
        }

        private void onPostClick(Post post, ItemCallback callback, View v) {
            // Passes -1 as the position rather than this row's position.
            onClick(post, -1, callback);
        }

        private void onProfileImageClick(Post post, View v) {
            // The profile image, nickname and date handlers all open the poster's profile the same
            // way.
            openProfile(post.getAccount());
        }

        private void onNicknameClick(Post post, View v) {
            openProfile(post.getAccount());
        }

        private void onDateClick(Post post, View v) {
            openProfile(post.getAccount());
        }

        private void onMenuAction(BaseMediaActivity activity, Post post, AppPreferences prefs, ItemCallback callback, String val) {
            if (val.equals(getString(R.string.Remove))) {
                // Progress is shown before the dialog. It is hidden by the cancel choice, by
                // dismissing the dialog, or later by removePost's reply.
                activity.showProgress();
                DialogUtils.showYesNoDialog(activity, activity.getResources().getString(R.string.Are_you_sure_remove_post),
                        ok -> {
                            removePost(activity, post, prefs, callback, ok);
                        }, cancel -> {
                            activity.hideProgress();
                        })
                        .setOnCancelListener(cancel -> {
                            activity.hideProgress();
                        });
            } else if (val.equals(getString(R.string.Report_str))) {
                // Opens the report dialog with the user's token, the post id and 0.
                DialogUtils.showReportDialog(activity, prefs.getAccount().getToken(), post.getId(), 0);
            } else if (val.equals(getString(R.string.Copy_link))) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // The copied text is the post's share link built from its id, labelled with the
                // app name.
                ClipData clip = ClipData.newPlainText(activity.getResources().getString(R.string.app_name), "https://share.example/p/" + post.getId());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(activity, activity.getResources().getString(R.string.Copied_to_clipboard), Toast.LENGTH_LONG).show();
            } else if (val.equals(getString(R.string.Save_to_favourite))) {
                // A false result from addFavourite leads to the Already added toast instead of
                // Saved.
                if (prefs.addFavourite(post)) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.Saved), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.Already_added), Toast.LENGTH_LONG).show();
                }
            } else if (val.equals(getString(R.string.Edit_tags))) {
                // Starts tag editing for a result under UPDATE_TAGS_REQUEST_CODE, so the
                // activity's result handling receives the edited tags.
                activity.startActivityForResult(new Intent(activity, EditTagsActivity.class).putExtra("post", post), PostDetailsActivity.UPDATE_TAGS_REQUEST_CODE);
            }
        }

        private void removePost(BaseMediaActivity activity, Post post, AppPreferences prefs, ItemCallback callback, Boolean ok) {
            activity.getRequestManager().removePost(post, prefs.getAccount().getToken(), new LogListener<String>(String.class) {

                @Override
                public void error(VolleyError error, String msg) {
                    // Hides progress and shows the network error only while the holder's context
                    // is non-null.
                    if (PostViewHolder.this.context != null) {
                        activity.hideProgress();
                        NetworkErrorHandler.showNetworkError(activity, error);
                    }
                }

                @Override
                public void response(String response) {
                    activity.hideProgress();
                    // Only an exact OK body counts as success. Any other body just hides progress
                    // and leaves the row as it is.
                    if ("OK".equals(response)) {
                        // Tells the activity, then the callback, with a remove_post event at
                        // position 0 rather than this row's position.
                        activity.sendMessage("remove_post", post);
                        if (callback != null) {
                            callback.onItemSelected(new MessageEvent("remove_post"), 0);
                        }
                    }
                }
            });
        }

        public void openProfile(AccountResponse account) {
            // Opens the profile screen with the account passed as the account extra.
            context.startActivity(new Intent(context, ProfileFragmentActivity.class).putExtra("account", account));
        }

        /**
         * Returns every link found in text, in order of appearance.
         */
        public ArrayList<String> pullLinks(String text) {
            ArrayList<String> links = new ArrayList<String>();

            String regex = "\\(?\\b(https?://|www[.]|ftp://)[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(text);
            while (m.find()) {
                String urlStr = m.group();
                // Strips a wrapping bracket pair; a match that only starts or only ends with a
                // bracket keeps it.
                if (urlStr.startsWith("(") && urlStr.endsWith(")")) {
                    urlStr = urlStr.substring(1, urlStr.length() - 1);
                }
                links.add(urlStr);
            }
            return links;
        }

        @Override
        public void bind(Post post, int position, ItemCallback callback, BindAdapter source) {
            // The adapter supplies shared objects by class. A null opts means no options view was
            // given, which keeps the row's own dots and hides tags.
            AppPreferences prefs = source.getData(AppPreferences.class);
            BaseMediaActivity activity = source.getData(BaseMediaActivity.class);
            View opts = source.getData(View.class);
            LoginData loginData = source.getData(LoginData.class);
            // Notifies the callback with a null item when the second-to-last row binds, so the
            // caller can react before the list end is reached.
            if (callback != null && position == source.getList().size() - 2) {
                callback.onItemSelected(null, position);
            }
            if (opts != null) {
                // An adapter-supplied view replaces dots, so the visibility and click set at the
                // end of bind go to that view.
                dots = opts;
            }
            String link = post.getImageLink();
            String description = post.getDescription();
            ArrayList<String> links = new ArrayList<>();
            // Reset on each bind because holders are reused; a stale id would otherwise hide the
            // image of a post without a video.
            ytId = "";
            if ((post.getDescription() != null) && (!post.getDescription().isEmpty())) {
                text.setVisibility(View.VISIBLE);

                text.setText(description);
                links = pullLinks(description);
                for (String urlString : links) {
                    // A plain substring check picks YouTube links. The id pattern then takes the
                    // text after watch?v=, /videos/, /embed/ or youtu.be/ up to the first &, # or
                    // ?.
                    if (urlString.contains("youtube.com") || urlString.contains("youtu.be")) {
                        // extract the video id from the YouTube link
                        Pattern idPattern = Pattern.compile("(?<=watch\\?v=|/videos/|/embed/|youtu.be/)[^&#?]*");
                        Matcher matcher = idPattern.matcher(urlString);
                        if (matcher.find()) {
                            // Each later YouTube link with a readable id overwrites this, so the
                            // last one wins.
                            ytId = matcher.group();
                        }
                    }
                }

                text.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        PostFormatter.copyToClipboard(context, post.getDescription());
                        // Returns false, so the long click is reported as not consumed after the
                        // description is copied.
                        return false;
                    }
                });
            } else {
                text.setVisibility(View.GONE);
            }
            // The image view is shown and loaded only when no YouTube id was found.
            if (!this.ytId.isEmpty()) {
                image.setVisibility(View.GONE);
            } else {
                image.setVisibility(View.VISIBLE);
                ImageLoader.withView(image).load(link).applyStubOptions().into(image);
            }
            // show user
            if (post.getAccount() != null && post.getAccount().getProfileImage() != null && !post.getAccount().isBanUntilNow()) {
                ImageLoader.withContext(context).load(post.getAccount().getProfileImage()).applyStubOptions().apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()).into(profileImage);
            } else {
                profileImage.setImageDrawable(context.getResources().getDrawable(R.drawable.profile_default));
            }
            // nickname
            if (post.getAccount() != null && post.getAccount().getNickname() != null) {
                nickname.setText(post.getAccount().getNickname());
            } else {
                nickname.setText(context.getResources().getString(R.string.No_Name));
            }
            // Premium checker
            if (post.getAccount() != null && post.getAccount().getPremiumSubscription().isActive() && post.getAccount().getNickname() != null) {
                TextPaint paint = nickname.getPaint();
                // The width is measured after the nickname text is set, so the gradient spans
                // exactly the shown text. For example, 120 px of text gives a gradient from x 0 to
                // 120, and CLAMP keeps the end colour past that.
                float width = paint.measureText(nickname.getText().toString());

                Shader textShader = new LinearGradient(0, 0, width, 0,
                        new int[]{ContextCompat.getColor(context, R.color.blue), ContextCompat.getColor(context, R.color.purple)},
                        new float[]{0, 1}, Shader.TileMode.CLAMP);
                nickname.getPaint().setShader(textShader);

            } else {
                nickname.getPaint().setShader(null);
                nickname.setTextColor(ContextCompat.getColor(context, R.color.text));
            }
            // createdAt is parsed as an ISO date and then shown as a relative time.
            date.setText(PostFormatter.formatRelativeTime(context, PostFormatter.parseIsoDate(post.getCreatedAt())));
            // Concatenating with an empty string turns the count into text, so setText does not
            // treat it as a string resource id.
            likeCount.setText("" + post.getUpvotesCount());

            if (post.isUpvotedByOwn()) {
                // The purple tint marks the user's own upvote. Clearing it otherwise keeps a
                // recycled row from showing another post's state.
                like.setColorFilter(context.getResources().getColor(R.color.purple));
            } else {
                like.clearColorFilter();
            }
            // The like listener gets everything likePost needs, including this holder, the adapter
            // and the position.
            like.setOnClickListener(new MemesPostYoutubeClickListener(this, activity, prefs, loginData, post, source, callback, position));
            // Tags show only when an options view was supplied and the post has tags; a tapped
            // non-null tag goes to the callback with this position.
            if ((opts != null) && (post.getTags() != null) && (!post.getTags().isEmpty())) {
                tagGroup.setVisibility(View.VISIBLE);
                tagGroup.set(post.getTags());
                tagGroup.setOnTagClickListener(tag -> {
                    if ((tag != null) && (callback != null)) {
                        callback.onItemSelected(tag, position);
                    }
                });
            } else {
                tagGroup.setVisibility(View.GONE);
            }

            PostFormatter.buildLikesText(post, context);

            // Prefers the server's comment count and falls back to the comment list size, so a
            // null count with three comments shows 3. With neither, the count is hidden.
            if (post.getCommentsCount() != null) {
                commentsCount.setVisibility(View.VISIBLE);
                commentsCount.setText("" + post.getCommentsCount());
            } else if (post.getComments() != null) {
                commentsCount.setVisibility(View.VISIBLE);
                commentsCount.setText("" + post.getComments().size());
            } else {
                commentsCount.setVisibility(View.GONE);
            }

            // A tap anywhere on the row opens the post through onPostClick.
            root.setOnClickListener(v -> {
                onPostClick(post, callback, v);
            });

            share.setOnClickListener(v -> {
                AnalyticsLogger.logSimpleEvent(activity, "share_post_link");
                // Logs the share event, then shares the post's link built from its id.
                ShareHelper.shareText(activity, "https://share.example/p/" + post.getId());
            });

            profileImage.setOnClickListener(v -> {
                onProfileImageClick(post, v);
            });

            nickname.setOnClickListener(v -> {
                onNicknameClick(post, v);
            });

            date.setOnClickListener(v -> {
                onDateClick(post, v);
            });

            // The options anchor is made visible on every bind; nothing in bind hides it.
            dots.setVisibility(View.VISIBLE);

            dots.setOnClickListener(v -> {
                showOptions(prefs, post, activity, callback, v);
            });
        }


    }
}
