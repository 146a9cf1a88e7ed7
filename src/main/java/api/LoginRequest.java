/*
 * Base for requests against the "user" endpoint that either log in with email and password or act
 * for an account that is already signed in. The URL is built in getUrl from buildUrlBuilder, so
 * both constructors pass null as the URL; subclasses can extend the builder with more path
 * segments. parseResponse hands the response to UserDataParser with the session, the pharmacy id
 * and the email, unless a subclass asks to skip the update.
 */
package api;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.pocketrx.family_drug20160922095111.R;

import app.model.Account2;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LoginRequest extends AuthenticatedRequest<Void> {

    private String email;
    private String password;

    public LoginRequest(Activity ctx, int method, String networkToken,
            String email, String password,
            ResponseListenerAdapter<Void> listener) {
        super(ctx, method, null, networkToken, listener);
        this.email = email;
        this.password = password;
    }

    public LoginRequest(Activity ctx, int method, Account2 user,
            ResponseListener<Void> listener) {
        // This form carries no credentials, so getJsonBody returns null and the request has no
        // body.
        super(ctx, method, null, user, listener);
        this.email = null;
        this.password = null;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // A body needs both credentials to be non-empty; if either is missing, addExtraFields is
        // not reached.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            return null;
        }

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("emailAddress", email);
        jsonObj.put("password", password);

        addExtraFields(jsonObj);

        return jsonObj;
    }

    protected void addExtraFields(JSONObject jsonObj) throws JSONException {
    }

    protected Uri.Builder buildUrlBuilder() {
        return Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                .appendPath(context.getString(R.string.rx_api_version))
                .appendPath("user");
    }

    @Override
    protected Void parseResponse(String response) throws ResponseParseException,
            JSONException {
        if (!shouldSkipUpdate()) {
            // The email is null for account-based requests, so the parser receives no email in
            // that case.
            UserDataParser.parseUser(context, response, session, pharmacyId, email, null,
                    shouldRefreshData());
        }
        return null;
    }

    protected boolean shouldSkipUpdate() {
        return false;
    }

    /**
     * Subclasses override this and shouldSkipUpdate to decide whether parsing refreshes data or
     * runs at all.
     */
    protected boolean shouldRefreshData() {
        return true;
    }

    @Override
    public String getUrl() {
        return buildUrlBuilder().build().toString();
    }
}
