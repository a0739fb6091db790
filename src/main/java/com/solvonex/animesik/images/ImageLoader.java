/*
 * Static entry points that cast Glide.with results to GlideRequests; the cast succeeds only when
 * Glide's request manager factory builds GlideRequests. Requests follow the lifecycle of the
 * context, view or activity given.
 */
package com.solvonex.animesik.images;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

public final class ImageLoader {

    public static GlideRequests withContext(Context context) {
        return (GlideRequests) Glide.with(context);
    }

    public static GlideRequests withView(View view) {
        return (GlideRequests) Glide.with(view);
    }

    public static GlideRequests withActivity(FragmentActivity activity) {
        return (GlideRequests) Glide.with(activity);
    }

}
