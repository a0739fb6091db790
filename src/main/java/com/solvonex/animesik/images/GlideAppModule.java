/*
 * Sets Glide's process-wide caches as Glide initializes: an LRU memory cache for decoded resources
 * and a size-limited disk cache.
 */
package com.solvonex.animesik.images;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.AppGlideModule;

public final class GlideAppModule extends AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // 10 MB memory cache, 50 MB disk cache
        builder.setMemoryCache(new LruResourceCache(10485760));
        // The disk cache lives in the app's internal cache directory, which Android may clear when
        // storage runs low.
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, 52428800));
    }

}
