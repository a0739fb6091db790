package com.solvonex.animesik.images;

import android.content.Context;
import android.view.View;

/**
 * Static entry points that return the app's GlideRequests type instead of the base request
 * manager.
 */
public final class ImageLoader {

    public static GlideRequests withContext(Context context) {
        // The cast holds only while the returned manager is a GlideRequests; any other type throws
        // ClassCastException.
        return (GlideRequests) com.bumptech.glide.c_2.t(context);
    }

    public static GlideRequests withView(View view) {
        return (GlideRequests) com.bumptech.glide.c_2.u(view);
    }

    public static GlideRequests withFragment(androidx.fragment.app.c_2 fragment) {
        return (GlideRequests) com.bumptech.glide.c_2.v(fragment);
    }

}
