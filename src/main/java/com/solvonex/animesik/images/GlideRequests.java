package com.solvonex.animesik.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.k;
import com.bumptech.glide.o.h_2;
import com.bumptech.glide.o.m;
import com.bumptech.glide.r.f_2;

import java.io.File;

/**
 * Request manager that hands out GlideRequest instead of the base request type.
 */
public class GlideRequests extends k {

    public GlideRequests(com.bumptech.glide.c_2 glide, h_2 lifecycle, m requestManagerTreeNode, Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    @Override
    public GlideRequest<Drawable> l(String string) {
        return (GlideRequest<Drawable>) super.l(string);
    }

    /**
     * Options stored on this manager are always GlideRequestOptions; other types are first copied
     * into a new GlideRequestOptions.
     */
    @Override
    protected void q(f_2 options) {
        if (options instanceof GlideRequestOptions) {
            super.q(options);
        } else {
            super.q(new GlideRequestOptions().a(options));
        }
    }

    /**
     * Every typed request this class makes is built here. The casts below hold only while the
     * inherited builders route through this method.
     */
    @Override
    public <ResourceType> GlideRequest<ResourceType> a(Class<ResourceType> resourceClass) {
        return new GlideRequest<>(a, this, resourceClass, b);
    }

    @Override
    public GlideRequest<Bitmap> b() {
        return (GlideRequest<Bitmap>) super.b();
    }

    @Override
    public GlideRequest<Drawable> c() {
        return (GlideRequest<Drawable>) super.c();
    }

    public GlideRequest<Drawable> loadBitmap(Bitmap bitmap) {
        return (GlideRequest<Drawable>) super.i(bitmap);
    }

    public GlideRequest<Drawable> loadFile(File file) {
        return (GlideRequest<Drawable>) super.j(file);
    }

    public GlideRequest<Drawable> loadResourceId(Integer resourceId) {
        return (GlideRequest<Drawable>) super.k(resourceId);
    }

}
