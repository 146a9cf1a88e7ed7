/*
 * Asks the web service to resend the account's email and accepts the reply only when its success
 * flag is true. Nothing is stored locally.
 */
package api;

import android.app.Activity;
import android.net.Uri;

import com.pocketrx.family_drug20160922095111.R;

import app.model.Account2;

import org.json.JSONException;
import org.json.JSONObject;

public class ResendEmailRequest extends AuthenticatedRequest<Void> {

    public ResendEmailRequest(Activity activity, Account2 account, JsonRequest.ResponseListener<Void> listener) {
        super(
                activity,
                1,
                Uri.parse(activity.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(activity.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .appendPath("email")
                    .build().toString(),
                account,
                listener
        );

    }

    @Override
    protected Void parseResponse(String rawResponse) throws ResponseParseException, JSONException {
        JSONObject response = new JSONObject(rawResponse);
        // A false flag raises ResponseParseException, while malformed JSON raises JSONException,
        // so callers can tell a refused resend from an unreadable reply.
        boolean success = JsonUtils.getRequiredBoolean(response, "success");
        if (!success) {
            throw new ResponseParseException("Resend unsuccessful");
        }
        return null;
    }

}
