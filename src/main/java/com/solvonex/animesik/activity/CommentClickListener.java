/*
 * Turns a click on a comment's like control into a call to the comment view holder's handleLike.
 * The constructor captures the holder, activity, preferences, login data, comment, adapter,
 * callback and list position. Each click forwards all of them, together with the clicked view, in
 * one call.
 */
package com.solvonex.animesik.activity;

import android.view.View;

import com.solvonex.animesik.adapter.BindAdapter;
import com.solvonex.animesik.api.response.Comment;
import com.solvonex.animesik.data.LoginData;
import com.solvonex.animesik.util.ItemCallback;
import com.solvonex.animesik.util.prefs.AppPreferences;

public final class CommentClickListener implements View.OnClickListener {
    public final BaseMediaActivity activity;
    public final ItemCallback actions;
    public final BindAdapter adapter;
    public final Comment comment;
    public final PostDetailsActivity.CommentViewHolder holder;
    public final LoginData loginData;
    public final int position;
    public final AppPreferences sessionManager;

    /**
     * All fields are final. The position handed to handleLike is always the one given here, not
     * wherever the row sits when the click happens.
     */
    public CommentClickListener(PostDetailsActivity.CommentViewHolder commentViewHolder, BaseMediaActivity baseMediaActivity, AppPreferences appPreferences, LoginData loginData, Comment comment, BindAdapter bindAdapter, ItemCallback itemCallback, int position) {
        this.holder = commentViewHolder;
        this.activity = baseMediaActivity;
        this.sessionManager = appPreferences;
        this.loginData = loginData;
        this.comment = comment;
        this.adapter = bindAdapter;
        this.actions = itemCallback;
        this.position = position;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.holder.handleLike(this.activity, this.sessionManager, this.loginData, this.comment, this.adapter, this.actions, this.position, view);
    }
}
