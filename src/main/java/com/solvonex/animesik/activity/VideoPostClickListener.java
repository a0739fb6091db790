/*
 * Turns a click on a video post's like control into a call to the video post view holder's
 * onLikeClick. The constructor captures the post, activity, preferences, adapter, callback and
 * list position. Each click forwards them, with the clicked view, in one call.
 */
package com.solvonex.animesik.activity;

import android.view.View;

import com.solvonex.animesik.adapter.BindAdapter;
import com.solvonex.animesik.api.response.Post;
import com.solvonex.animesik.util.ItemCallback;
import com.solvonex.animesik.util.prefs.AppPreferences;

public final class VideoPostClickListener implements View.OnClickListener {
    public final BaseMediaActivity activity;
    public final ItemCallback actions;
    public final BindAdapter adapter;
    public final PostDetailsActivity.VideoPostViewHolder holder;
    public final int position;
    public final Post post;
    public final AppPreferences sessionManager;

    /**
     * Fields are final, so every click reuses the same post object and the position given here.
     */
    public VideoPostClickListener(PostDetailsActivity.VideoPostViewHolder videoPostViewHolder, Post post, BaseMediaActivity baseMediaActivity, AppPreferences appPreferences, BindAdapter bindAdapter, ItemCallback itemCallback, int position) {
        this.holder = videoPostViewHolder;
        this.post = post;
        this.activity = baseMediaActivity;
        this.sessionManager = appPreferences;
        this.adapter = bindAdapter;
        this.actions = itemCallback;
        this.position = position;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.holder.onLikeClick(this.post, this.activity, this.sessionManager, this.adapter, this.actions, this.position, view);
    }
}
