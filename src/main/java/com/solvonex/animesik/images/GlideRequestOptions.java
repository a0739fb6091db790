package com.solvonex.animesik.images;

import android.graphics.Bitmap;

import com.bumptech.glide.g_2;
import com.bumptech.glide.load.i;
import com.bumptech.glide.load.n;
import com.bumptech.glide.load.p.j;
import com.bumptech.glide.load.r.d.m;
import com.bumptech.glide.r.f_2;

/**
 * Each override only narrows the return type, so chained calls keep GlideRequestOptions. A method
 * inherited without an override returns the base type and breaks chaining.
 */
public final class GlideRequestOptions extends f_2 implements Cloneable {

    @Override
    public GlideRequestOptions a(com.bumptech.glide.r.a_2<?> options) {
        return (GlideRequestOptions) super.a(options);
    }

    @Override
    public GlideRequestOptions c() {
        return (GlideRequestOptions) super.c();
    }

    @Override
    public GlideRequestOptions d() {
        return (GlideRequestOptions) super.d();
    }

    @Override
    public GlideRequestOptions clone() {
        return (GlideRequestOptions) super.clone();
    }

    @Override
    public GlideRequestOptions h(Class<?> resourceClass) {
        return (GlideRequestOptions) super.h(resourceClass);
    }

    @Override
    public GlideRequestOptions i(j diskCacheStrategy) {
        return (GlideRequestOptions) super.i(diskCacheStrategy);
    }

    @Override
    public GlideRequestOptions k() {
        return (GlideRequestOptions) super.k();
    }

    @Override
    public GlideRequestOptions m(m transformation) {
        return (GlideRequestOptions) super.m(transformation);
    }

    @Override
    public GlideRequestOptions n(int errorId) {
        return (GlideRequestOptions) super.n(errorId);
    }

    @Override
    public GlideRequestOptions o(int placeholderId) {
        return (GlideRequestOptions) super.o(placeholderId);
    }

    @Override
    public GlideRequestOptions q(com.bumptech.glide.load.b_2 decodeFormat) {
        return (GlideRequestOptions) super.q(decodeFormat);
    }

    @Override
    public GlideRequestOptions r(long frameTimeMicros) {
        return (GlideRequestOptions) super.r(frameTimeMicros);
    }

    /**
     * Returns this rather than casting the super result; either way the caller gets this type.
     */
    @Override
    public GlideRequestOptions a0() {
        super.a0();
        return this;
    }

    @Override
    public GlideRequestOptions b0() {
        return (GlideRequestOptions) super.b0();
    }

    @Override
    public GlideRequestOptions c0() {
        return (GlideRequestOptions) super.c0();
    }

    @Override
    public GlideRequestOptions d0() {
        return (GlideRequestOptions) super.d0();
    }

    @Override
    public GlideRequestOptions i0(int width, int height) {
        return (GlideRequestOptions) super.i0(width, height);
    }

    @Override
    public GlideRequestOptions j0(int resId) {
        return (GlideRequestOptions) super.j0(resId);
    }

    @Override
    public GlideRequestOptions k0(g_2 priority) {
        return (GlideRequestOptions) super.k0(priority);
    }

    @Override
    public <Y> GlideRequestOptions p0(i<Y> option, Y value) {
        return (GlideRequestOptions) super.p0(option, value);
    }

    @Override
    public GlideRequestOptions q0(com.bumptech.glide.load.g_2 key) {
        return (GlideRequestOptions) super.q0(key);
    }

    @Override
    public GlideRequestOptions r0(float sizeMultiplier) {
        return (GlideRequestOptions) super.r0(sizeMultiplier);
    }

    @Override
    public GlideRequestOptions s0(boolean isCacheable) {
        return (GlideRequestOptions) super.s0(isCacheable);
    }

    @Override
    public GlideRequestOptions t0(n<Bitmap> transformation) {
        return (GlideRequestOptions) super.t0(transformation);
    }

    @Override
    public GlideRequestOptions y0(boolean isTransformationRequired) {
        return (GlideRequestOptions) super.y0(isTransformationRequired);
    }

}
