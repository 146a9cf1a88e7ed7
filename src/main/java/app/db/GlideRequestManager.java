package app.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import s1.f_2;

import java.io.File;

public class GlideRequestManager extends RequestManager {
    // Request manager whose load calls return TypedGlideRequest and whose options are GlideRequestOptions

    public GlideRequestManager(
            Glide glide,
            p1.h_2 lifecycle,
            p1.m_2 requestTracker,
            Context context) {
        super(glide, lifecycle, requestTracker, context);
    }

    @Override
    public <ResourceType> TypedGlideRequest<ResourceType> l(Class<ResourceType> resourceClass) {
        // Builds a TypedGlideRequest directly instead of calling super, so requests made through l
        // have this type.
        return new TypedGlideRequest<ResourceType>(b, this, resourceClass, c);
    }

    @Override
    public TypedGlideRequest<Bitmap> m() {
        // The cast holds only while super.m returns a TypedGlideRequest, as requests made through
        // l are.
        return (TypedGlideRequest<Bitmap>) super.m();
    }

    @Override
    public TypedGlideRequest<Drawable> n() {
        return (TypedGlideRequest<Drawable>) super.n();
    }

    /**
     * These are new names, not overrides, so calls to s, t and u still return the superclass type.
     */
    public TypedGlideRequest<Drawable> loadFile(File model) {
        return (TypedGlideRequest<Drawable>) super.s(model);
    }

    public TypedGlideRequest<Drawable> loadObject(Object model) {
        return (TypedGlideRequest<Drawable>) super.t(model);
    }

    public TypedGlideRequest<Drawable> loadString(String model) {
        return (TypedGlideRequest<Drawable>) super.u(model);
    }

    @Override
    protected void z(f_2 toSet) {
        // Options of any other class go into a fresh GlideRequestOptions through a before being
        // stored, so the stored options are always this subclass.
        if (!(toSet instanceof GlideRequestOptions)) {
            toSet = new GlideRequestOptions().a(toSet);
        }

        super.z(toSet);
    }
}
