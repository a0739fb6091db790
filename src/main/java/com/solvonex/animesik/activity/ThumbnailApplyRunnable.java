package com.solvonex.animesik.activity;

import android.view.View;

class ThumbnailApplyRunnable implements Runnable {

    final ThumbnailListener listener;

    ThumbnailApplyRunnable(ThumbnailListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // resetPreview nulls thumbnailUrl, so it must run before the first link is stored.
        listener.activity.resetPreview(true, false, false, false);
        listener.activity.thumbnailUrl = (String) listener.list.get(0);
        listener.activity.previewImage.setBackground(null);
        listener.activity.removeButton.setVisibility(View.VISIBLE);
    }
}
