package api;

import android.content.Context;

/**
 * A request made without an account; userId is the pharmacy id the caller sends it for.
 */
public abstract class ContextRequest<T> extends PharmacyRequest<T> {

    protected String userId;

    public ContextRequest(Context context, int method, String url, String userId, ResponseListener<T> listener) {
        super(context, method, url, userId, listener);
        this.userId = userId;
    }
}
