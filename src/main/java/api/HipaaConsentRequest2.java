/*
 * Fetches the current HIPAA consent document with an authenticated GET. It builds a HipaaConsent
 * from the reply's consent identifier and the nested title and HTML text.
 */
package api;

import android.app.Activity;
import android.net.Uri;

import app.model.Account2;
import app.model.HipaaConsent;

import com.pocketrx.family_drug20160922095111.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the current HIPAA document
 */
public class HipaaConsentRequest2 extends ActivityRequest<HipaaConsent> {

    public HipaaConsentRequest2(Activity context, Account2 session,
                               ResponseListener<HipaaConsent> listener) {
        super(context, Method.GET, getEndpoint(context).toString(), session, listener);
    }

    private static Uri getEndpoint(Activity context) {
        return Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                .appendPath(context.getString(R.string.rx_api_version))
                .appendPath("user").appendPath("consent").appendPath("hipaa")
                .build();
    }

    @Override
    protected HipaaConsent parseResponse(String response) throws JSONException {
        // add hipaa content
        JSONObject obj = new JSONObject(response);

        // The consent identifier sits at the top level, while title and htmlText come from the
        // nested "consentData" object; any of them missing or null throws JSONException.
        JSONObject consentObj = obj.getJSONObject("consentData");
        String consentId = JsonUtils.getRequiredString(obj, "userConsentIdentifier");
        String title = JsonUtils.getRequiredString(consentObj, "title");
        String body = JsonUtils.getRequiredString(consentObj, "htmlText");

        return new HipaaConsent(consentId, title, body);
    }
}
