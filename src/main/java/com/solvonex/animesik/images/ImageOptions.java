/*
 * Two shared option presets for request chains. Both cache only the fetched source data on disk
 * and keep memory caching on. Stub images show the stub drawable while loading, on error and for a
 * null model, and decode as RGB_565, which uses half the memory of ARGB_8888 and has no alpha.
 * Profile images use the default avatar in those cases, are circle-cropped without a fade-in, and
 * decode as ARGB_8888 so the transparent corners of the circle keep their alpha.
 */
package com.solvonex.animesik.images;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.solvonex.animesik.R;

public class ImageOptions {

    public static BaseRequestOptions<?> applyStubOptions(BaseRequestOptions<?> options) {
        return options
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .fallback(R.drawable.stub)
                .placeholder(R.drawable.stub)
                .error(R.drawable.stub)
                .skipMemoryCache(false)
                .format(DecodeFormat.PREFER_RGB_565);
    }

    public static BaseRequestOptions<?> applyProfileOptions(BaseRequestOptions<?> options) {
        return options
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .dontAnimate()
                .fallback(R.drawable.profile_default)
                .placeholder(R.drawable.profile_default)
                .error(R.drawable.profile_default)
                .skipMemoryCache(false)
                .circleCrop()
                .format(DecodeFormat.PREFER_ARGB_8888);
    }

}
