/*
 * Checks a password-reset code at <service url>/<api version>/user/password_token. As in
 * ResetPasswordRequest, the email fills TokenizedRequest's token slot, and the code alone forms
 * the body.
 */
package api;

import android.content.Context;
import android.net.Uri;

import com.pocketrx.family_drug20160922095111.R;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyResetRequest extends TokenizedRequest<Void> {
    private String code;

    public VerifyResetRequest(Context context, String pharmacyId, String email, String code, JsonRequest.ResponseListener<Void> listener) {
        super(context, 1, Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
              .appendPath(context.getString(R.string.rx_api_version))
              .appendPath("user")
              .appendPath("password_token")
              .build()
              .toString(),
              pharmacyId,
              email,
              listener);
        this.code = code;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("code", code);
        return json;
    }

    @Override
    protected Void parseResponse(String response) throws ResponseParseException, JSONException {
        JSONObject jsonNode = new JSONObject(response);
        // A reply without a true success flag fails the request; an accepted code returns null
        // since the result type is Void.
        if (!JsonUtils.getRequiredBoolean(jsonNode, "success")) throw new ResponseParseException("Verify reset unsuccessful");
        return null;
    }

}
