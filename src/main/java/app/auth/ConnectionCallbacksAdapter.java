/*
 * Adapts GoogleApiClient connection callbacks to the BaseGmsClient callback interface by
 * forwarding each call, with its argument unchanged, to the wrapped instance.
 */
package app.auth;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.BaseGmsClient;

final class ConnectionCallbacksAdapter implements BaseGmsClient.BaseConnectionCallbacks {

    private final GoogleApiClient.ConnectionCallbacks delegate;

    /*package*/ ConnectionCallbacksAdapter(GoogleApiClient.ConnectionCallbacks callbacks) {
        // The delegate is not null-checked, so a null argument only fails when a callback first
        // arrives.
        this.delegate = callbacks;
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        this.delegate.onConnectionSuspended(cause);
    }

    @Override
    public final void onConnected(Bundle connectionHint) {
        this.delegate.onConnected(connectionHint);
    }
}
