package app.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class GlideRequestManager extends RequestManager {
    // Request manager whose load calls return TypedGlideRequest and whose options are GlideRequestOptions

    public GlideRequestManager(
            Glide glide,
            Lifecycle lifecycle,
            RequestManagerTreeNode requestTracker,
            Context context) {
        super(glide, lifecycle, requestTracker, context);
    }

    @Override
    public <ResourceType> TypedGlideRequest<ResourceType> as(Class<ResourceType> resourceClass) {
        // Builds a TypedGlideRequest directly instead of calling super, so requests made through as
        // have this type.
        return new TypedGlideRequest<ResourceType>(glide, this, resourceClass, context);
    }

    @Override
    public TypedGlideRequest<Bitmap> asBitmap() {
        // The cast holds only while super.asBitmap returns a TypedGlideRequest, as requests made through
        // as are.
        return (TypedGlideRequest<Bitmap>) super.asBitmap();
    }

    @Override
    public TypedGlideRequest<Drawable> asDrawable() {
        return (TypedGlideRequest<Drawable>) super.asDrawable();
    }

    /**
     * These are new names, not overrides, so calls to load still return the superclass type.
     */
    public TypedGlideRequest<Drawable> loadFile(File model) {
        return (TypedGlideRequest<Drawable>) super.load(model);
    }

    public TypedGlideRequest<Drawable> loadObject(Object model) {
        return (TypedGlideRequest<Drawable>) super.load(model);
    }

    public TypedGlideRequest<Drawable> loadString(String model) {
        return (TypedGlideRequest<Drawable>) super.load(model);
    }

    @Override
    protected void setRequestOptions(RequestOptions toSet) {
        // Options of any other class go into a fresh GlideRequestOptions through apply before being
        // stored, so the stored options are always this subclass.
        if (!(toSet instanceof GlideRequestOptions)) {
            toSet = new GlideRequestOptions().apply(toSet);
        }

        super.setRequestOptions(toSet);
    }
}
