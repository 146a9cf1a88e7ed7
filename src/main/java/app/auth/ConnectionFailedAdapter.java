/*
 * Adapts a GoogleApiClient connection-failure listener to the BaseGmsClient listener interface by
 * forwarding each failure result unchanged to the wrapped listener.
 */
package app.auth;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.BaseGmsClient;

final class ConnectionFailedAdapter implements BaseGmsClient.BaseOnConnectionFailedListener {

    private final GoogleApiClient.OnConnectionFailedListener delegate;

    /*package*/ ConnectionFailedAdapter(GoogleApiClient.OnConnectionFailedListener listener) {
        this.delegate = listener;
    }

    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        // The ConnectionResult is passed through as is, so the delegate sees exactly what the
        // client reported.
        this.delegate.onConnectionFailed(result);
    }
}
