/*
 * Click listener for one meme post row. It captures, at construction, everything the row's options
 * menu needs: the view holder, host activity, preferences, login data, the post, the adapter,
 * callbacks and the position. On a click it passes all of it, along with the tapped view, to the
 * view holder's showOptions. The listener keeps no other state, so each bound row needs a listener
 * created with that row's values.
 */
package com.solvonex.animesik.fragment;

import android.view.View;

import com.solvonex.animesik.activity.BaseMediaActivity;
import com.solvonex.animesik.adapter.BindAdapter;
import com.solvonex.animesik.api.response.Post;
import com.solvonex.animesik.data.LoginData;
import com.solvonex.animesik.util.ItemCallback;
import com.solvonex.animesik.util.prefs.AppPreferences;

public final class MemePostsClickListener implements View.OnClickListener {
    public final MemePostsFragment.PostViewHolder viewHolder;
    public final BaseMediaActivity host;
    public final AppPreferences prefs;
    public final LoginData loginData;
    public final Post post;
    public final BindAdapter adapter;
    public final ItemCallback callbacks;
    /**
     * The position at the time the listener was built; it is passed on unchanged however the list
     * changes later.
     */
    public final int position;

    public MemePostsClickListener(MemePostsFragment.PostViewHolder viewHolder,
                           BaseMediaActivity host,
                           AppPreferences prefs,
                           LoginData loginData,
                           Post post,
                           BindAdapter adapter,
                           ItemCallback callbacks,
                           int position) {
        this.viewHolder = viewHolder;
        this.host = host;
        this.prefs = prefs;
        this.loginData = loginData;
        this.post = post;
        this.adapter = adapter;
        this.callbacks = callbacks;
        this.position = position;
    }


    @Override
    public final void onClick(View view) {
        // The tapped view is passed along so showOptions can anchor its UI to the exact view that
        // was clicked.
        viewHolder.showOptions(host, prefs, loginData, post, adapter, callbacks, position, view);
    }
}
