/*
 * Asks for a password reset at <service url>/<api version>/user/password. The email is passed into
 * TokenizedRequest's token slot, and no getJsonBody override exists here, so the request body
 * comes from the parent class.
 */
package api;

import android.content.Context;
import android.net.Uri;

import com.pocketrx.family_drug20160922095111.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordRequest extends TokenizedRequest<Void> {

    public ResetPasswordRequest(Context context, String pharmacyId, String email, JsonRequest.ResponseListener<Void> listener) {
        super(context, 1, Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
              .appendPath(context.getString(R.string.rx_api_version))
              .appendPath("user")
              .appendPath("password")
              .build()
              .toString(),
              pharmacyId,
              email,
              listener);
    }

    @Override
    protected Void parseResponse(String response) throws ResponseParseException, JSONException {
        JSONObject jsonNode = new JSONObject(response);
        // Only a true success flag completes the request; the result type is Void, so null is
        // returned.
        if (!JsonUtils.getRequiredBoolean(jsonNode, "success")) throw new ResponseParseException("Reset unsuccessful");
        return null;
    }

}
