/*
 * Submits a phone verification code to <service url>/<api version>/user/phone under a token given
 * to TokenizedRequest; the reply only needs a true success flag.
 */
package api;

import android.content.Context;
import android.net.Uri;

import com.pocketrx.family_drug20160922095111.R;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyPhoneRequest extends TokenizedRequest<Void> {
    private String verificationCode;

    public VerifyPhoneRequest(Context context, String pharmacyId, String token, String phone, JsonRequest.ResponseListener<Void> listener) {
        super(context, 7, Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
              .appendPath(context.getString(R.string.rx_api_version))
              .appendPath("user")
              .appendPath("phone")
              .build()
              .toString(),
              pharmacyId,
              token,
              listener);
        // The constructor's phone argument is what is stored here and sent as verificationCode.
        this.verificationCode = phone;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("verificationCode", verificationCode);
        return json;
    }

    @Override
    protected Void parseResponse(String response) throws ResponseParseException, JSONException {
        JSONObject jsonNode = new JSONObject(response);
        // Any reply without a true success flag fails the request; success returns null for the
        // Void result.
        if (!JsonUtils.getRequiredBoolean(jsonNode, "success")) throw new ResponseParseException("Verify phone unsuccessful");
        return null;
    }

}
