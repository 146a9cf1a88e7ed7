/*
 * A login request variant that appends "session" to the URL LoginRequest builds and switches off
 * shouldRefreshData.
 */
package api;

import android.app.Activity;
import android.net.Uri;

public class SessionRequest extends LoginRequest {
    public SessionRequest(Activity activity, String email, String password, String childIdentifier, ResponseListenerAdapter<Void> responseListener) {
        super(activity, 1, email, password, childIdentifier, responseListener);
    }

    @Override
    protected Uri.Builder buildUrlBuilder() {
        // The base builder is taken first, so "session" is appended after whatever path
        // LoginRequest has already set.
        Uri.Builder builder = super.buildUrlBuilder();
        builder.appendPath("session");
        return builder;
    }

    @Override
    protected boolean shouldRefreshData() {
        return false;
    }

}
