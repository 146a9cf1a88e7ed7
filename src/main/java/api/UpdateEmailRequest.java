/*
 * Submits a new email address to <service url>/<api version>/user/email, authorised by a token
 * given to TokenizedRequest, with the address sent as emailAddress.
 */
package api;

import android.content.Context;
import android.net.Uri;

import com.pocketrx.family_drug20160922095111.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateEmailRequest extends TokenizedRequest<Void> {
    private String email;

    public UpdateEmailRequest(Context context, String pharmacyId, String token, String email, JsonRequest.ResponseListener<Void> listener) {
        super(context, 1, Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
              .appendPath(context.getString(R.string.rx_api_version))
              .appendPath("user")
              .appendPath("email")
              .build()
              .toString(),
              pharmacyId,
              token,
              listener);
        this.email = email;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("emailAddress", email);
        return json;
    }

    @Override
    protected Void parseResponse(String response) {
        return null;
    }

}
