/*
 * Records a "Message" consent for one inbox user through an authenticated request. The user id
 * forms part of the path, the body is a one-element JSON array rather than an object, and the call
 * counts as successful only when the reply's "success" flag is true.
 */
package api;

import android.app.Activity;
import android.net.Uri;

import com.pocketrx.family_drug20160922095111.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Account2;

public class MessageConsentRequest extends AuthenticatedRequest<Void> {
    public MessageConsentRequest(Activity activity, Account2 account, String userId, ResponseListener<Void> responseListener) {
        // Uri.Builder.appendPath encodes each segment, so the user id is escaped before it becomes
        // part of the inbox/user/{userId}/consent path.
        super(activity, 1, Uri.parse(activity.getString(R.string.rx_webservice_url)).buildUpon()
                .appendPath(activity.getString(R.string.rx_api_version))
                .appendPath("inbox")
                .appendPath("user")
                .appendPath(userId)
                .appendPath("consent")
                .build().toString(), account, responseListener);
    }

    @Override
    protected JSONArray getJsonArrayBody() {
        // This request overrides the array form of the body, so what is sent is the bare array
        // ["Message"].
        JSONArray consentTypes = new JSONArray();
        consentTypes.put("Message");
        return consentTypes;
    }

    @Override
    protected Void parseResponse(String response) throws ResponseParseException, JSONException {
        JSONObject json = new JSONObject(response);

        // A false "success" becomes a ResponseParseException; a true one yields null, since there
        // is no result value.
        if (!JsonUtils.getRequiredBoolean(json, "success"))
            throw new ResponseParseException("Message consent unsuccessful");

        return null;
    }
}
