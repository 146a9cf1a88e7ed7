package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import app.db.GlideRequestManager;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.teltarel.rxpharmacy.db.RxGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * The glue that Glide's annotation processor would write for RxGlideModule (the build runs no
 * processor): Glide finds this class by name, applies the app's module and makes every request
 * manager a GlideRequestManager, as GlideRequests.with expects.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final RxGlideModule appGlideModule = new RxGlideModule();

    GeneratedAppGlideModuleImpl(Context context) {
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

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return new RequestManagerRetriever.RequestManagerFactory() {
            @Override
            public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
                return new GlideRequestManager(glide, lifecycle, treeNode, context);
            }
        };
    }
}
