/*
 * Subclass of Glide's RequestBuilder whose overrides only cast the superclass result back to this
 * type, so a chain such as load, override and then priority keeps every step typed as
 * TypedGlideRequest. Instances come from GlideRequestManager.as, and asBitmap, asDrawable and the
 * loadX methods there cast on the assumption that the builder they get back is one of these. Each
 * cast here holds only while the superclass returns this builder or a copy of the same class.
 */
package app.db;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;

import java.io.File;

public class TypedGlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> {
    // Request builder whose chained calls return this type

    TypedGlideRequest(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass,
                             Context context) {
        // Package-private, so instances are made in this package, as GlideRequestManager.as does.
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public TypedGlideRequest<TranscodeType> downsample(DownsampleStrategy strategy) {
        // Chooses how a decoded image is scaled down toward the target size.
        return (TypedGlideRequest<TranscodeType>) super.downsample(strategy);
    }

    /**
     * A new name rather than an override: it forwards to listener and casts, so both names reach the
     * same superclass call.
     */
    public TypedGlideRequest<TranscodeType>  withTransition(RequestListener<TranscodeType> initiationListener) {
        return (TypedGlideRequest<TranscodeType>) super.listener(initiationListener);
    }

    /**
     * Overloads are chosen by the argument's compile-time type. A File or String held in an Object
     * variable goes to load(Object), not load(File) or load(String).
     */
    @Override
    public TypedGlideRequest<TranscodeType> load(File model) {
        return (TypedGlideRequest<TranscodeType>) super.load(model);
    }

    /**
     * Catch-all overload for models that are neither File nor String at compile time; the
     * superclass decides how to load them.
     */
    @Override
    public TypedGlideRequest<TranscodeType> load(Object model) {
        return (TypedGlideRequest<TranscodeType>) super.load(model);
    }

    @Override
    public TypedGlideRequest<TranscodeType> load(String model) {
        return (TypedGlideRequest<TranscodeType>) super.load(model);
    }

    @Override
    public TypedGlideRequest<TranscodeType> optionalCenterCrop() {
        // The optional transformations are skipped for resource types they cannot handle instead
        // of failing.
        return (TypedGlideRequest<TranscodeType>) super.optionalCenterCrop();
    }

    @Override
    public TypedGlideRequest<TranscodeType> optionalCenterInside() {
        return (TypedGlideRequest<TranscodeType>) super.optionalCenterInside();
    }

    @Override
    public TypedGlideRequest<TranscodeType> optionalFitCenter() {
        return (TypedGlideRequest<TranscodeType>) super.optionalFitCenter();
    }

    @Override
    public TypedGlideRequest<TranscodeType> override(int width, int height) {
        // Replaces the target's width and height with these pixel values.
        return (TypedGlideRequest<TranscodeType>) super.override(width, height);
    }

    @Override
    public TypedGlideRequest<TranscodeType> priority(Priority priority) {
        return (TypedGlideRequest<TranscodeType>) super.priority(priority);
    }

    @Override
    public <Y> TypedGlideRequest<TranscodeType> set(Option<Y> option, Y value) {
        return (TypedGlideRequest<TranscodeType>) super.set(option, value);
    }

    @Override
    public TypedGlideRequest<TranscodeType> signature(Key signature) {
        // The signature key is mixed into the cache keys, so changing it makes a cached result for
        // the same model miss.
        return (TypedGlideRequest<TranscodeType>) super.signature(signature);
    }

    @Override
    public TypedGlideRequest<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        return (TypedGlideRequest<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public TypedGlideRequest<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
        return (TypedGlideRequest<TranscodeType>) super.skipMemoryCache(skipMemoryCache);
    }

    @Override
    public TypedGlideRequest<TranscodeType> transform(Transformation<Bitmap> transformation) {
        // Only a Transformation of Bitmap fits this signature.
        return (TypedGlideRequest<TranscodeType>) super.transform(transformation);
    }

    @Override
    public TypedGlideRequest<TranscodeType> useAnimationPool(boolean isRequired) {
        return (TypedGlideRequest<TranscodeType>) super.useAnimationPool(isRequired);
    }

    @Override
    public TypedGlideRequest<TranscodeType> addListener(RequestListener<TranscodeType> requestListener) {
        // Unlike listener, which withTransition calls, addListener keeps listeners added earlier
        // and appends this one.
        return (TypedGlideRequest<TranscodeType>) super.addListener(requestListener);
    }

    @Override
    public TypedGlideRequest<TranscodeType> apply(BaseRequestOptions<?> requestOptions) {
        // Merges the given options into this request's options.
        return (TypedGlideRequest<TranscodeType>) super.apply(requestOptions);
    }

    @Override
    public TypedGlideRequest<TranscodeType> clone() {
        // The cast relies on the copy keeping this class; changing the copy leaves this builder as
        // it was.
        return (TypedGlideRequest<TranscodeType>) super.clone();
    }

    @Override
    public TypedGlideRequest<TranscodeType> decode(Class<?> resourceClass) {
        // Sets the resource class to decode, which can differ from the transcode type.
        return (TypedGlideRequest<TranscodeType>) super.decode(resourceClass);
    }

    @Override
    public TypedGlideRequest<TranscodeType> diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        // Chooses what is written to and read from the disk cache for this request.
        return (TypedGlideRequest<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
    }
}
