/*
 * RequestManager subclass whose as() creates GlideRequest instances. Glide's asBitmap, asDrawable
 * and load methods build their builders through as(), so the casts in this class succeed.
 * setRequestOptions keeps the default options a GlideRequestOptions.
 */
package com.solvonex.animesik.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class GlideRequests extends RequestManager {

    public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode requestManagerTreeNode, Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    @Override
    public GlideRequest<Drawable> load(String string) {
        return (GlideRequest<Drawable>) super.load(string);
    }

    @Override
    protected void setRequestOptions(RequestOptions options) {
        // Plain RequestOptions are copied into a new GlideRequestOptions so the stored defaults
        // always have that type.
        if (options instanceof GlideRequestOptions) {
            super.setRequestOptions(options);
        } else {
            super.setRequestOptions(new GlideRequestOptions().apply(options));
        }
    }

    @Override
    public <ResourceType> GlideRequest<ResourceType> as(Class<ResourceType> resourceClass) {
        // The factory for every typed request this manager produces.
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    @Override
    public GlideRequest<Bitmap> asBitmap() {
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @Override
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    /**
     * A separate name instead of a load(Bitmap) override; it still starts from asDrawable and so
     * yields a Drawable request.
     */
    public GlideRequest<Drawable> loadBitmap(Bitmap bitmap) {
        return (GlideRequest<Drawable>) super.load(bitmap);
    }

    public GlideRequest<Drawable> loadFile(File file) {
        return (GlideRequest<Drawable>) super.load(file);
    }

    public GlideRequest<Drawable> loadResourceId(Integer resourceId) {
        return (GlideRequest<Drawable>) super.load(resourceId);
    }

}
