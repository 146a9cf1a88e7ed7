package api;

import android.content.Context;

/**
 * A phone sign-in request: userName is the pharmacy id, provider the LoginSignupToken.
 */
public abstract class PasswordBaseRequest<T> extends TokenizedRequest<T> {

    protected String userName;

    public PasswordBaseRequest(Context context, int method, String url, String userName, String provider,
                               ResponseListener<T> listener) {
        super(context, method, url, userName, provider, listener);
        this.userName = userName;
    }
}
