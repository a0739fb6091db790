/*
 * RequestOptions subclass that repeats its setters with a GlideRequestOptions return type, so
 * chained option calls stay this type. GlideRequests.setRequestOptions wraps any plain
 * RequestOptions in one of these. As in GlideRequest, each cast depends on the superclass
 * returning this object or a copy of its own class.
 */
package com.solvonex.animesik.images;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class GlideRequestOptions extends RequestOptions implements Cloneable {

    @Override
    public GlideRequestOptions apply(BaseRequestOptions<?> options) {
        // Copies every value set in the argument onto this object, so later apply calls override
        // earlier values for the same settings.
        return (GlideRequestOptions) super.apply(options);
    }

    @Override
    public GlideRequestOptions centerCrop() {
        return (GlideRequestOptions) super.centerCrop();
    }

    @Override
    public GlideRequestOptions circleCrop() {
        return (GlideRequestOptions) super.circleCrop();
    }

    @Override
    public GlideRequestOptions clone() {
        // The copy is unlocked, which makes clone() the way to change options that were already
        // locked.
        return (GlideRequestOptions) super.clone();
    }

    @Override
    public GlideRequestOptions decode(Class<?> resourceClass) {
        return (GlideRequestOptions) super.decode(resourceClass);
    }

    @Override
    public GlideRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public GlideRequestOptions dontAnimate() {
        return (GlideRequestOptions) super.dontAnimate();
    }

    @Override
    public GlideRequestOptions downsample(DownsampleStrategy strategy) {
        return (GlideRequestOptions) super.downsample(strategy);
    }

    @Override
    public GlideRequestOptions error(int errorId) {
        return (GlideRequestOptions) super.error(errorId);
    }

    @Override
    public GlideRequestOptions fallback(int resourceId) {
        return (GlideRequestOptions) super.fallback(resourceId);
    }

    @Override
    public GlideRequestOptions format(DecodeFormat decodeFormat) {
        return (GlideRequestOptions) super.format(decodeFormat);
    }

    @Override
    public GlideRequestOptions frame(long frameTimeMicros) {
        // Time position, in microseconds, of the video frame to decode when the source is a video.
        return (GlideRequestOptions) super.frame(frameTimeMicros);
    }

    @Override
    public GlideRequestOptions lock() {
        // Returns this rather than casting; once locked, further changes through any setter throw,
        // so callers must clone first.
        super.lock();
        return this;
    }

    @Override
    public GlideRequestOptions optionalCenterCrop() {
        return (GlideRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public GlideRequestOptions optionalCenterInside() {
        return (GlideRequestOptions) super.optionalCenterInside();
    }

    @Override
    public GlideRequestOptions optionalFitCenter() {
        return (GlideRequestOptions) super.optionalFitCenter();
    }

    @Override
    public GlideRequestOptions override(int width, int height) {
        // Fixed decode size in pixels, replacing the size taken from the target.
        return (GlideRequestOptions) super.override(width, height);
    }

    @Override
    public GlideRequestOptions placeholder(int resId) {
        return (GlideRequestOptions) super.placeholder(resId);
    }

    @Override
    public GlideRequestOptions priority(Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

    @Override
    public <Y> GlideRequestOptions set(Option<Y> option, Y value) {
        return (GlideRequestOptions) super.set(option, value);
    }

    @Override
    public GlideRequestOptions signature(Key key) {
        return (GlideRequestOptions) super.signature(key);
    }

    @Override
    public GlideRequestOptions sizeMultiplier(float sizeMultiplier) {
        // The value must lie between 0 and 1; it scales the target size before decoding.
        return (GlideRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public GlideRequestOptions skipMemoryCache(boolean skip) {
        return (GlideRequestOptions) super.skipMemoryCache(skip);
    }

    @Override
    public GlideRequestOptions transform(Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.transform(transformation);
    }

    @Override
    public GlideRequestOptions useAnimationPool(boolean flag) {
        return (GlideRequestOptions) super.useAnimationPool(flag);
    }

}
