package com.solvonex.animesik.activity;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.a_2;
import com.bumptech.glide.load.p.q;
import com.bumptech.glide.r.e_2;
import com.bumptech.glide.r.j.i;

import java.util.ArrayList;

/**
 * Load callbacks for a generic link preview. list holds the extracted links, and the preview was
 * loaded from its first element.
 */
class ThumbnailListener implements e_2<Drawable> {

    final ExportActivity activity;
    final ArrayList list;

    ThumbnailListener(ExportActivity activity, ArrayList list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public boolean onLoadFailed(q e, Object model, i<Drawable> target, boolean isFirstResource) {
        activity.resetPreview(false, false, true, false);
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, i<Drawable> target, a_2 dataSource, boolean isFirstResource) {
        // Applies the result later on the preview view's message queue instead of inside the
        // callback.
        activity.previewImage.post(new ThumbnailApplyRunnable(this));
        return false;
    }
}
