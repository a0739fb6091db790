/*
 * Glide listener for the caption's first link preview, holding the activity and the extracted
 * links. On failure the preview returns to the placeholder. On success it posts
 * ThumbnailApplyRunnable to previewImage, so the drawable is already shown when it clears other
 * attachments and stores list.get(0) as thumbnailUrl.
 */
package com.solvonex.animesik.activity;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;

class ThumbnailListener implements RequestListener<Drawable> {

    final ExportActivity activity;
    final ArrayList list;

    ThumbnailListener(ExportActivity activity, ArrayList list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        activity.resetPreview(false, false, true, false);
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        activity.previewImage.post(new ThumbnailApplyRunnable(this));
        return false;
    }
}
