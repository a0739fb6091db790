/*
 * Forwards Glide's setup calls to one GlideAppModule created in the constructor, so options,
 * component registration and the manifest-parsing choice all come from that module, and it makes
 * Glide build GlideRequests as its request manager type.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.solvonex.animesik.images.GlideAppModule;
import com.solvonex.animesik.images.GlideRequests;

import java.util.Collections;
import java.util.Set;

/**
 * The app's equivalent of the class Glide's annotation processor generates: Glide finds it by
 * reflection, applies GlideAppModule's options and makes every request manager a GlideRequests.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    private final GlideAppModule appGlideModule;

    /**
     * The context argument is not used; the module is created without it.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new GlideAppModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // Returns an empty set, so no module class is excluded.
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Each call returns a new factory whose build passes its four arguments straight to the
        // GlideRequests constructor, which is how every request manager gets that type.
        return new RequestManagerRetriever.RequestManagerFactory() {
            @NonNull
            @Override
            public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                    @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
                return new GlideRequests(glide, lifecycle, treeNode, context);
            }
        };
    }
}
