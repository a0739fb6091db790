/*
 * RequestBuilder subclass whose overrides call the Glide superclass and cast the result back to
 * GlideRequest, so a chain such as load(url).placeholder(id).applyProfileOptions() keeps its type
 * from start to end. The casts depend on the superclass returning this builder, or a copy of the
 * same runtime class, from each call. The two extra methods feed the builder through the shared
 * ImageOptions presets. Instances are created by GlideRequests.as, which is why the constructor is
 * package-private.
 */
package com.solvonex.animesik.images;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Package-private so that new requests come only from GlideRequests in this package.
     */
    GlideRequest(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public GlideRequest<TranscodeType> useAnimationPool(boolean flag) {
        return (GlideRequest<TranscodeType>) super.useAnimationPool(flag);
    }

    @Override
    public GlideRequest<TranscodeType> addListener(RequestListener<TranscodeType> targetListener) {
        return (GlideRequest<TranscodeType>) super.addListener(targetListener);
    }

    @Override
    public GlideRequest<TranscodeType> apply(BaseRequestOptions<?> options) {
        return (GlideRequest<TranscodeType>) super.apply(options);
    }

    @Override
    public GlideRequest<TranscodeType> circleCrop() {
        return (GlideRequest<TranscodeType>) super.circleCrop();
    }

    @Override
    public GlideRequest<TranscodeType> clone() {
        // A separate builder of the same class, so one base request can be set up several ways
        // without changing the original.
        return (GlideRequest<TranscodeType>) super.clone();
    }

    @Override
    public GlideRequest<TranscodeType> decode(Class<?> resourceClass) {
        return (GlideRequest<TranscodeType>) super.decode(resourceClass);
    }

    @Override
    public GlideRequest<TranscodeType> diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequest<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public GlideRequest<TranscodeType> dontAnimate() {
        return (GlideRequest<TranscodeType>) super.dontAnimate();
    }

    @Override
    public GlideRequest<TranscodeType> downsample(DownsampleStrategy strategy) {
        return (GlideRequest<TranscodeType>) super.downsample(strategy);
    }

    @Override
    public GlideRequest<TranscodeType> error(int errorId) {
        return (GlideRequest<TranscodeType>) super.error(errorId);
    }

    @Override
    public GlideRequest<TranscodeType> fallback(int resourceId) {
        return (GlideRequest<TranscodeType>) super.fallback(resourceId);
    }

    @Override
    public GlideRequest<TranscodeType> fitCenter() {
        return (GlideRequest<TranscodeType>) super.fitCenter();
    }

    @Override
    public GlideRequest<TranscodeType> format(DecodeFormat decodeFormat) {
        return (GlideRequest<TranscodeType>) super.format(decodeFormat);
    }

    public GlideRequest<TranscodeType> applyStubOptions() {
        // ImageOptions uses only BaseRequestOptions methods, which return this builder, so the
        // result can be cast back to GlideRequest.
        return (GlideRequest<TranscodeType>) ImageOptions.applyStubOptions(this);
    }

    public GlideRequest<TranscodeType> applyProfileOptions() {
        // Applies the circular profile-picture preset from ImageOptions to this request.
        return (GlideRequest<TranscodeType>) ImageOptions.applyProfileOptions(this);
    }

    @Override
    public GlideRequest<TranscodeType> listener(RequestListener<TranscodeType> targetListener) {
        return (GlideRequest<TranscodeType>) super.listener(targetListener);
    }

    @Override
    public GlideRequest<TranscodeType> load(Bitmap bitmap) {
        return (GlideRequest<TranscodeType>) super.load(bitmap);
    }

    @Override
    public GlideRequest<TranscodeType> load(File file) {
        return (GlideRequest<TranscodeType>) super.load(file);
    }

    @Override
    public GlideRequest<TranscodeType> load(Integer resourceId) {
        return (GlideRequest<TranscodeType>) super.load(resourceId);
    }

    /**
     * Glide chooses how to fetch an Object model through its registered model loaders, so the
     * model must be a type Glide can load.
     */
    @Override
    public GlideRequest<TranscodeType> load(Object model) {
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    @Override
    public GlideRequest<TranscodeType> load(String urlString) {
        return (GlideRequest<TranscodeType>) super.load(urlString);
    }

    @Override
    public GlideRequest<TranscodeType> optionalCenterCrop() {
        return (GlideRequest<TranscodeType>) super.optionalCenterCrop();
    }

    @Override
    public GlideRequest<TranscodeType> optionalCenterInside() {
        return (GlideRequest<TranscodeType>) super.optionalCenterInside();
    }

    @Override
    public GlideRequest<TranscodeType> optionalFitCenter() {
        return (GlideRequest<TranscodeType>) super.optionalFitCenter();
    }

    @Override
    public GlideRequest<TranscodeType> override(int width, int height) {
        return (GlideRequest<TranscodeType>) super.override(width, height);
    }

    @Override
    public GlideRequest<TranscodeType> placeholder(int resId) {
        return (GlideRequest<TranscodeType>) super.placeholder(resId);
    }

    @Override
    public GlideRequest<TranscodeType> priority(Priority priority) {
        return (GlideRequest<TranscodeType>) super.priority(priority);
    }

    /**
     * Typed option; Y ties the value to the Option's declared type at compile time.
     */
    @Override
    public <Y> GlideRequest<TranscodeType> set(Option<Y> option, Y value) {
        return (GlideRequest<TranscodeType>) super.set(option, value);
    }

    @Override
    public GlideRequest<TranscodeType> signature(Key key) {
        return (GlideRequest<TranscodeType>) super.signature(key);
    }

    @Override
    public GlideRequest<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        return (GlideRequest<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public GlideRequest<TranscodeType> skipMemoryCache(boolean skip) {
        return (GlideRequest<TranscodeType>) super.skipMemoryCache(skip);
    }

    @Override
    public GlideRequest<TranscodeType> transform(Transformation<Bitmap> transformation) {
        return (GlideRequest<TranscodeType>) super.transform(transformation);
    }

    public GlideRequest<TranscodeType> applyTransforms(Transformation<Bitmap>... transformations) {
        // One transformation acts like transform(); several are combined and applied in array
        // order, each working on the previous one's output.
        return (GlideRequest<TranscodeType>) super.transform(transformations);
    }

}
