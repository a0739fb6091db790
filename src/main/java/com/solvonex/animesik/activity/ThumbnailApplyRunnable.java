package com.solvonex.animesik.activity;

import android.view.View;

class ThumbnailApplyRunnable implements Runnable {

    final ThumbnailListener listener;

    ThumbnailApplyRunnable(ThumbnailListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // resetPreview nulls thumbnailUrl and the preview, so it must run before the first link
        // is stored and the loaded preview is put back.
        android.graphics.drawable.Drawable loaded = listener.activity.previewImage.getDrawable();
        listener.activity.resetPreview(false, false, false, false);
        listener.activity.previewImage.setImageDrawable(loaded);
        listener.activity.thumbnailUrl = (String) listener.list.get(0);
        listener.activity.previewImage.setBackground(null);
        listener.activity.removeButton.setVisibility(View.VISIBLE);
    }
}
