package app.db;

import android.content.Context;

import com.bumptech.glide.Glide;

public final class GlideRequests {
    /**
     * The cast throws ClassCastException unless Glide.with returns a GlideRequestManager.
     */
    public static GlideRequestManager with(Context context) {
        return (GlideRequestManager)Glide.with(context);
    }
}
