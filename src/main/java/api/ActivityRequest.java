package api;

import android.app.Activity;

import app.model.Account2;

/**
 * A signed-in request started from a screen, so a 401 can prompt there to sign in again.
 */
public abstract class ActivityRequest<T> extends AuthenticatedRequest<T> {

    public ActivityRequest(Activity context, int method, String url, Account2 session, ResponseListener<T> listener) {
        super(context, method, url, session, listener);
    }
}
