/*
 * Click listener for a post row in the YouTube meme list. It fixes, at construction, the view
 * holder, host activity, preferences, login data, post, adapter, callbacks and position. A click
 * forwards all of these plus the clicked view to the view holder's handleLike, which holds all the
 * behaviour. Because every field is final, rebinding a row to a different post needs a new
 * listener instance.
 */
package com.solvonex.animesik.fragment;

import android.view.View;

import com.solvonex.animesik.activity.BaseMediaActivity;
import com.solvonex.animesik.adapter.BindAdapter;
import com.solvonex.animesik.api.response.Post;
import com.solvonex.animesik.data.LoginData;
import com.solvonex.animesik.util.ItemCallback;
import com.solvonex.animesik.util.prefs.AppPreferences;

public final class MemesPostYoutubeClickListener implements View.OnClickListener {
    public final MemesPostYoutubeFragment.PostViewHolder viewHolder;
    public final BaseMediaActivity host;
    public final AppPreferences prefs;
    public final LoginData loginData;
    public final Post post;
    public final BindAdapter adapter;
    public final ItemCallback callbacks;
    /**
     * Captured when the listener is built and handed to handleLike as is, not looked up again from
     * the adapter at click time.
     */
    public final int position;

    public MemesPostYoutubeClickListener(MemesPostYoutubeFragment.PostViewHolder viewHolder,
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
        // The clicked view goes along with the captured state, so handleLike can act on that exact
        // button.
        viewHolder.handleLike(host, prefs, loginData, post, adapter, callbacks, position, view);
    }
}
