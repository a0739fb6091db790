/*
 * Shows saved posts as image cells that reuse StickersShopAdapter's ViewHolder. Each cell loads
 * its image link, or its video link, through ImageLoader and shows a spinner until the image
 * arrives. An optional single selection is kept as a list position in selected.
 */
package com.solvonex.animesik.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.solvonex.animesik.R;
import com.solvonex.animesik.api.response.Sticker;
import com.solvonex.animesik.images.ImageLoader;
import com.solvonex.animesik.util.PostFormatter;

import java.util.List;

/**
 * Grid of saved posts in item_sticker_list cells. When selectable, a tap selects a cell (shown by
 * its overlay) and a second tap on it clears the selection; getSelectedPostId gives the selected
 * post's id, or -1.
 */
public class SavedMemesAdapter extends BaseAdapter<StickersShopAdapter.ViewHolder, Sticker> {
    private Activity activity;
    private boolean selectable;
    /**
     * A list position, not an id; -1 means nothing is selected.
     */
    private int selected = -1;

    public SavedMemesAdapter(Activity activity, List<Sticker> list, boolean selectable) {
        super(list, R.layout.item_sticker_list, StickersShopAdapter.ViewHolder.class);
        this.activity = activity;
        this.selectable = selectable;
    }

    public int getSelectedPostId() {
        // The bounds check covers -1 and a list that shrank after selecting; for example, selected
        // 5 with a 3-item list returns -1.
        if (selected >= 0 && selected < getList().size()) {
            return getList().get(selected).getId();
        }
        return -1;
    }

    private void onItemClick(int position, View view) {
        if (selectable) {
            // Tapping the selected cell again clears it, and tapping another moves the selection;
            // notifyDataSetChanged rebinds every cell, so only the new one shows the overlay.
            selected = selected == position ? -1 : position;
            notifyDataSetChanged();
        }
        // The tap is passed on to onClick whether or not selection is enabled.
        onClick(position);
    }

    @Override
    public void onBindViewHolder(StickersShopAdapter.ViewHolder holder, int position) {
        Sticker post = getList().get(position);
        // Saved videos without a thumbnail show a frame of the video itself.
        String link = post.getImageLink() != null ? post.getImageLink() : post.getVideoLink();
        holder.loading.setVisibility(View.VISIBLE);
        ImageLoader.withContext(activity)
                .load(PostFormatter.toUrlString(link)).applyStubOptions().listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                holder.loading.setVisibility(View.GONE);
                return false;
            }
        }).into(holder.image);
        holder.select.setVisibility(position == selected ? View.VISIBLE : View.GONE);
        // The lambda captures the bound position; each rebind replaces the listener.
        holder.image.setOnClickListener(view -> onItemClick(position, view));
    }
}
