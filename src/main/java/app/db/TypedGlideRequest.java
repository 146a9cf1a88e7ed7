package app.db;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import c1.j_2;
import imaging.n_2;
import s1.a_2;
import s1.e_2;
import z0.f_2;
import z0.g_2;
import z0.l_2;

import java.io.File;

public class TypedGlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> {
    // Request builder whose chained calls return this type

    TypedGlideRequest(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass,
                             Context context) {
        // Package-private, so instances are made in this package, as GlideRequestManager.l does.
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Each override calls the superclass and casts to this type so chains keep it. The cast fails
     * with ClassCastException if the superclass returns a builder of another class.
     */
    @Override
    public TypedGlideRequest<TranscodeType> f(n_2 strategy) {
        return (TypedGlideRequest<TranscodeType>) super.f(strategy);
    }

    /**
     * A new name rather than an override: it forwards to p0 and casts, so both names reach the
     * same superclass call.
     */
    public TypedGlideRequest<TranscodeType>  withTransition(e_2<TranscodeType> initiationListener) {
        return (TypedGlideRequest<TranscodeType>) super.p0(initiationListener);
    }

    /**
     * Overloads are chosen by the argument's compile-time type. A File or String held in an Object
     * variable goes to r0, not q0 or s0.
     */
    @Override
    public TypedGlideRequest<TranscodeType> q0(File model) {
        return (TypedGlideRequest<TranscodeType>) super.q0(model);
    }

    @Override
    public TypedGlideRequest<TranscodeType> r0(Object model) {
        return (TypedGlideRequest<TranscodeType>) super.r0(model);
    }

    @Override
    public TypedGlideRequest<TranscodeType> s0(String model) {
        return (TypedGlideRequest<TranscodeType>) super.s0(model);
    }

    @Override
    public TypedGlideRequest<TranscodeType> J() {
        return (TypedGlideRequest<TranscodeType>) super.J();
    }

    @Override
    public TypedGlideRequest<TranscodeType> K() {
        return (TypedGlideRequest<TranscodeType>) super.K();
    }

    @Override
    public TypedGlideRequest<TranscodeType> L() {
        return (TypedGlideRequest<TranscodeType>) super.L();
    }

    @Override
    public TypedGlideRequest<TranscodeType> O(int width, int height) {
        return (TypedGlideRequest<TranscodeType>) super.O(width, height);
    }

    @Override
    public TypedGlideRequest<TranscodeType> P(Priority priority) {
        return (TypedGlideRequest<TranscodeType>) super.P(priority);
    }

    @Override
    public <Y> TypedGlideRequest<TranscodeType> T(g_2<Y> option, Y value) {
        return (TypedGlideRequest<TranscodeType>) super.T(option, value);
    }

    @Override
    public TypedGlideRequest<TranscodeType> U(f_2 signature) {
        return (TypedGlideRequest<TranscodeType>) super.U(signature);
    }

    @Override
    public TypedGlideRequest<TranscodeType> V(float sizeMultiplier) {
        return (TypedGlideRequest<TranscodeType>) super.V(sizeMultiplier);
    }

    @Override
    public TypedGlideRequest<TranscodeType> W(boolean skipMemoryCache) {
        return (TypedGlideRequest<TranscodeType>) super.W(skipMemoryCache);
    }

    @Override
    public TypedGlideRequest<TranscodeType> Z(l_2<Bitmap> transformation) {
        return (TypedGlideRequest<TranscodeType>) super.Z(transformation);
    }

    @Override
    public TypedGlideRequest<TranscodeType> b0(boolean isRequired) {
        return (TypedGlideRequest<TranscodeType>) super.b0(isRequired);
    }

    @Override
    public TypedGlideRequest<TranscodeType> c0(e_2<TranscodeType> requestListener) {
        return (TypedGlideRequest<TranscodeType>) super.c0(requestListener);
    }

    @Override
    public TypedGlideRequest<TranscodeType> a(a_2<?> requestOptions) {
        return (TypedGlideRequest<TranscodeType>) super.a(requestOptions);
    }

    /**
     * The copy must keep this runtime class for the cast to succeed.
     */
    @Override
    public TypedGlideRequest<TranscodeType> clone() {
        return (TypedGlideRequest<TranscodeType>) super.clone();
    }

    @Override
    public TypedGlideRequest<TranscodeType> d(Class<?> resourceClass) {
        return (TypedGlideRequest<TranscodeType>) super.d(resourceClass);
    }

    @Override
    public TypedGlideRequest<TranscodeType> e(j_2 diskCacheStrategy) {
        return (TypedGlideRequest<TranscodeType>) super.e(diskCacheStrategy);
    }
}
