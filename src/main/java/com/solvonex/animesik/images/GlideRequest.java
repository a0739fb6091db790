package com.solvonex.animesik.images;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.g_2;
import com.bumptech.glide.j;
import com.bumptech.glide.k;
import com.bumptech.glide.load.i;
import com.bumptech.glide.load.n;
import com.bumptech.glide.load.r.d.m;

import java.io.File;

/**
 * Typed request whose overrides keep the GlideRequest type through a chain. The casts in
 * applyStubOptions and applyProfileOptions rely on that.
 */
public class GlideRequest<TranscodeType> extends j<TranscodeType> implements Cloneable {

    /**
     * Package-private: requests are built from GlideRequests in this package.
     */
    GlideRequest(com.bumptech.glide.c_2 glide, k requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public GlideRequest<TranscodeType> y0(boolean isTransformationRequired) {
        return (GlideRequest<TranscodeType>) super.y0(isTransformationRequired);
    }

    @Override
    public GlideRequest<TranscodeType> z0(com.bumptech.glide.r.e_2<TranscodeType> targetListener) {
        super.z0(targetListener);
        return this;
    }

    @Override
    public GlideRequest<TranscodeType> a(com.bumptech.glide.r.a_2<?> options) {
        return (GlideRequest<TranscodeType>) super.a(options);
    }

    @Override
    public GlideRequest<TranscodeType> d() {
        return (GlideRequest<TranscodeType>) super.d();
    }

    @Override
    public GlideRequest<TranscodeType> clone() {
        return (GlideRequest<TranscodeType>) super.clone();
    }

    @Override
    public GlideRequest<TranscodeType> h(Class<?> resourceClass) {
        return (GlideRequest<TranscodeType>) super.h(resourceClass);
    }

    @Override
    public GlideRequest<TranscodeType> i(com.bumptech.glide.load.p.j diskCacheStrategy) {
        return (GlideRequest<TranscodeType>) super.i(diskCacheStrategy);
    }

    @Override
    public GlideRequest<TranscodeType> k() {
        return (GlideRequest<TranscodeType>) super.k();
    }

    @Override
    public GlideRequest<TranscodeType> m(m transformation) {
        return (GlideRequest<TranscodeType>) super.m(transformation);
    }

    @Override
    public GlideRequest<TranscodeType> n(int errorId) {
        return (GlideRequest<TranscodeType>) super.n(errorId);
    }

    @Override
    public GlideRequest<TranscodeType> o(int placeholderId) {
        return (GlideRequest<TranscodeType>) super.o(placeholderId);
    }

    /**
     * Named wrapper so callers can use a readable method instead of the inherited one.
     */
    public GlideRequest<TranscodeType> applyDefaultOption() {
        return (GlideRequest<TranscodeType>) super.p();
    }

    @Override
    public GlideRequest<TranscodeType> q(com.bumptech.glide.load.b_2 decodeFormat) {
        return (GlideRequest<TranscodeType>) super.q(decodeFormat);
    }

    /**
     * ImageOptions chains only methods overridden here, so the result stays a GlideRequest. A new
     * call added there without an override here would make this cast fail.
     */
    public GlideRequest<TranscodeType> applyStubOptions() {
        return (GlideRequest<TranscodeType>) ImageOptions.applyStubOptions(this);
    }

    public GlideRequest<TranscodeType> applyProfileOptions() {
        return (GlideRequest<TranscodeType>) ImageOptions.applyProfileOptions(this);
    }

    @Override
    public GlideRequest<TranscodeType> M0(com.bumptech.glide.r.e_2<TranscodeType> targetListener) {
        return (GlideRequest<TranscodeType>) super.M0(targetListener);
    }

    @Override
    public GlideRequest<TranscodeType> N0(Bitmap bitmap) {
        return (GlideRequest<TranscodeType>) super.N0(bitmap);
    }

    @Override
    public GlideRequest<TranscodeType> O0(File file) {
        super.O0(file);
        return this;
    }

    @Override
    public GlideRequest<TranscodeType> P0(Integer resourceId) {
        return (GlideRequest<TranscodeType>) super.P0(resourceId);
    }

    @Override
    public GlideRequest<TranscodeType> Q0(Object model) {
        super.Q0(model);
        return this;
    }

    @Override
    public GlideRequest<TranscodeType> R0(String urlString) {
        super.R0(urlString);
        return this;
    }

    @Override
    public GlideRequest<TranscodeType> b0() {
        return (GlideRequest<TranscodeType>) super.b0();
    }

    @Override
    public GlideRequest<TranscodeType> c0() {
        return (GlideRequest<TranscodeType>) super.c0();
    }

    @Override
    public GlideRequest<TranscodeType> d0() {
        return (GlideRequest<TranscodeType>) super.d0();
    }

    @Override
    public GlideRequest<TranscodeType> i0(int width, int height) {
        return (GlideRequest<TranscodeType>) super.i0(width, height);
    }

    @Override
    public GlideRequest<TranscodeType> j0(int resId) {
        return (GlideRequest<TranscodeType>) super.j0(resId);
    }

    @Override
    public GlideRequest<TranscodeType> k0(g_2 priority) {
        return (GlideRequest<TranscodeType>) super.k0(priority);
    }

    @Override
    public <Y> GlideRequest<TranscodeType> p0(i<Y> option, Y value) {
        return (GlideRequest<TranscodeType>) super.p0(option, value);
    }

    @Override
    public GlideRequest<TranscodeType> q0(com.bumptech.glide.load.g_2 key) {
        return (GlideRequest<TranscodeType>) super.q0(key);
    }

    @Override
    public GlideRequest<TranscodeType> r0(float sizeMultiplier) {
        return (GlideRequest<TranscodeType>) super.r0(sizeMultiplier);
    }

    @Override
    public GlideRequest<TranscodeType> s0(boolean isCacheable) {
        return (GlideRequest<TranscodeType>) super.s0(isCacheable);
    }

    @Override
    public GlideRequest<TranscodeType> t0(n<Bitmap> transformation) {
        return (GlideRequest<TranscodeType>) super.t0(transformation);
    }

    /**
     * Varargs of a generic type. An empty call passes an empty array straight through.
     */
    public GlideRequest<TranscodeType> applyTransforms(n<Bitmap>... transformations) {
        return (GlideRequest<TranscodeType>) super.x0(transformations);
    }

}
