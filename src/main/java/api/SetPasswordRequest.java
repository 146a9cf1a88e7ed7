/*
 * Sets the account password at <service url>/<api version>/user, authorised by a session token
 * passed to TokenizedRequest, then hands the returned user data to UserDataParser.
 */
package api;

import android.content.Context;
import android.net.Uri;

import com.pocketrx.family_drug20160922095111.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPasswordRequest extends TokenizedRequest<Void> {
    private String password;
    private String email;
    private String phone;

    public SetPasswordRequest(Context context, String pharmacyId, String sessionToken, String password, String email, String phone, JsonRequest.ResponseListener<Void> listener) {
        super(context, 1, Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
              .appendPath(context.getString(R.string.rx_api_version))
              .appendPath("user")
              .build()
              .toString(),
              pharmacyId,
              sessionToken,
              listener);
        this.password = password;
        this.email = email;
        this.phone = phone;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // The password is the only field sent; email and phone are kept solely for parsing the
        // reply.
        JSONObject json = new JSONObject();
        json.put("password", password);
        return json;
    }

    @Override
    protected Void parseResponse(String response) throws ResponseParseException, JSONException {
        // Parsing the returned user uses the inherited pharmacy id plus the email and phone given to
        // the constructor.
        UserDataParser.parseUser(context, response, null, pharmacyId, email, phone, false);
        return null;
    }
}
