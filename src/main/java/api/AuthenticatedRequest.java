/*
 * Base for requests made for a signed-in account: it adds the account's user token to the auth
 * token from PharmacyRequest and intercepts unauthorized replies. The session constructor wraps
 * the caller's listener, so an HTTP 401 while a user token is present shows a login-expired dialog
 * and passes a ResponseWrapper on instead of the original error. Successes pass straight through.
 * The pharmacy-id constructor leaves session null, which turns off both the token suffix and the
 * 401 handling.
 */
package api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import app.model.Account2;
import app.task.SignOutHelper;

import com.teltarel.rxpharmacy.registration.RegistrationActivity;
import com.pocketrx.family_drug20160922095111.R;

import java.net.HttpURLConnection;

public abstract class AuthenticatedRequest<T> extends PharmacyRequest<T> {
    protected Account2 session;

    public AuthenticatedRequest(Activity context, int method, String url, String pharmacyId, JsonRequest.ResponseListener<T> listener) {
        super(context, method, url, pharmacyId, listener);
        this.session = null;
    }

    public AuthenticatedRequest(final Context context, int method, String url, final Account2 session, final JsonRequest.ResponseListener<T> listener) {
        // session has to be non-null here, because its pharmacy id is read while building this
        // super call.
        super(context, method, url, session.getPharmacyId(), new JsonRequest.ResponseListener<T>() {
            @Override
            public void onError(com.android.volley.VolleyError error) {
                String token = session == null ? null : session.getUserToken();
                com.android.volley.NetworkResponse errorResponse = error.networkResponse;
                // Only a 401 for an account holding a user token counts as an expired login. A
                // 403, a missing network response or an empty token passes the original error
                // through.
                boolean isAuthError = !TextUtils.isEmpty(token) && errorResponse != null && errorResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED;
                if (isAuthError) {
                    showLoginExpiredDialog(context);
                    // The listener then receives the wrapped response instead of the Volley error,
                    // after the dialog is shown.
                    error = new ResponseWrapper(errorResponse);
                }
                listener.onError(error);
            }

            @Override
            public void onSuccess(T response) {
                listener.onSuccess(response);
            }
        });
        this.session = session;
    }

    /**
     * Shows the dialog only for a live Activity; other contexts or a finishing Activity get no
     * dialog, though the error is still forwarded. Choosing sign in signs out first and starts
     * RegistrationActivity only once sign-out reports completion.
     */
    private static void showLoginExpiredDialog(Context context) {
        if (!(context instanceof Activity)) return;

        final Activity activity = (Activity) context;
        if (activity.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog);
        builder.setTitle(R.string.login_expired_dialog_title);
        builder.setMessage(R.string.login_expired_dialog_message);
        builder.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new SignOutHelper(activity, new SignOutHelper.SignOutListener() {
                    @Override
                    public void onSignedOut() {
                        RegistrationActivity.start(activity);
                    }
                }).signOut();
            }
        });
        Dialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    @Override
    protected String getAuthToken() {
        String authToken = super.getAuthToken();
        String userToken = session == null ? null : session.getUserToken();
        // Both parts must be non-empty: base X with user token abc gives X,UserToken=abc;
        // otherwise the base token is returned unchanged.
        if (!TextUtils.isEmpty(authToken) && !TextUtils.isEmpty(userToken)) {
            authToken += ",UserToken=" + userToken;
        }
        return authToken;
    }
}
