package app.db;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;

import c1.j_2;
import imaging.n_2;
import s1.a_2;
import z0.g_2;
import z0.l_2;

// Request options whose chained calls return this type
public final class GlideRequestOptions extends s1.f_2 {
    /**
     * Every override calls the superclass and casts the result, so chained calls keep the
     * GlideRequestOptions type. The cast succeeds only while the superclass returns this object or
     * another GlideRequestOptions; anything else throws ClassCastException at the call.
     */
    @Override
    public GlideRequestOptions a(a_2<?> requestOptions) {
        return (GlideRequestOptions) super.a(requestOptions);
    }

    @Override
    public GlideRequestOptions b() {
        return (GlideRequestOptions) super.b();
    }

    /**
     * The copy must keep this runtime class or the cast fails.
     */
    @Override
    public GlideRequestOptions clone() {
        return (GlideRequestOptions) super.clone();
    }

    @Override
    public GlideRequestOptions d(Class<?> resourceClass) {
        return (GlideRequestOptions) super.d(resourceClass);
    }

    @Override
    public GlideRequestOptions e(j_2 diskCacheStrategy) {
        return (GlideRequestOptions) super.e(diskCacheStrategy);
    }

    @Override
    public GlideRequestOptions f(n_2 strategy) {
        return (GlideRequestOptions) super.f(strategy);
    }

    @Override
    public GlideRequestOptions I() {
        return (GlideRequestOptions) super.I();
    }

    @Override
    public GlideRequestOptions J() {
        return (GlideRequestOptions) super.J();
    }

    @Override
    public GlideRequestOptions K() {
        return (GlideRequestOptions) super.K();
    }

    @Override
    public GlideRequestOptions L() {
        return (GlideRequestOptions) super.L();
    }

    @Override
    public GlideRequestOptions O(int width, int height) {
        return (GlideRequestOptions) super.O(width, height);
    }

    @Override
    public GlideRequestOptions P(Priority priority) {
        return (GlideRequestOptions) super.P(priority);
    }

    @Override
    public <Y> GlideRequestOptions T(g_2<Y> option, Y value) {
        return (GlideRequestOptions) super.T(option, value);
    }

    @Override
    public GlideRequestOptions U(z0.f_2 signature) {
        return (GlideRequestOptions) super.U(signature);
    }

    @Override
    public GlideRequestOptions V(float sizeMultiplier) {
        return (GlideRequestOptions) super.V(sizeMultiplier);
    }

    @Override
    public GlideRequestOptions W(boolean skipMemoryCache) {
        return (GlideRequestOptions) super.W(skipMemoryCache);
    }

    @Override
    public GlideRequestOptions Z(l_2<Bitmap> transformation) {
        return (GlideRequestOptions) super.Z(transformation);
    }

    @Override
    public GlideRequestOptions b0(boolean isRequired) {
        return (GlideRequestOptions) super.b0(isRequired);
    }
}
