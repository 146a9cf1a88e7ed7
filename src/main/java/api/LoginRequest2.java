/*
 * Starts a user session by POSTing the password to the session endpoint; the user name and
 * provider go to the superclass. The reply is handed to UserDataParser together with the stored
 * login name and device value, and nothing is returned to the listener.
 */
package api;

import android.content.Context;
import android.net.Uri;

import com.pocketrx.family_drug20160922095111.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Attempts to authenticate the stored user
 */
public class LoginRequest2 extends PasswordBaseRequest<Void> {
    private String password;
    private String loginName;
    /**
     * Receives the constructor's device argument and is passed to the parser in its place.
     */
    private String secret;

    public LoginRequest2(Context context, String userName, String provider, String password,
                        String loginName, String device, ResponseListener<Void> listener) {
        super(context, Method.POST, getEndpoint(context).toString(), userName,
                provider, listener);
        this.password = password;
        this.loginName = loginName;
        this.secret = device;
    }

    private static Uri getEndpoint(Context context) {
        return Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                .appendPath(context.getString(R.string.rx_api_version))
                .appendPath("user").appendPath("session")
                .build();
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // The body carries only the password.
        JSONObject wrapper = new JSONObject();
        wrapper.put("password", password);

        return wrapper;
    }

    @Override
    protected Void parseResponse(String response) throws ResponseParseException, JSONException {
        // All parsing and storing of the user happens inside parseUser; any exception it throws
        // fails the request.
        UserDataParser.parseUser(context, response, null, userName,
                loginName, secret, false);

        return null;
    }
}
