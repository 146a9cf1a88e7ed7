/*
 * Asks the service to send a phone verification code for a patient profile through an
 * authenticated POST. The reply counts as a success only when its "success" flag is true.
 */
package api;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import app.model.Account2;
import app.model.Profile;

import com.pocketrx.family_drug20160922095111.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests that a phone verification code be sent for the patient profile
 */
public class PhoneVerificationRequest extends ActivityRequest<Void> {

    private Profile patient;

    public PhoneVerificationRequest(Activity context, Account2 session, Profile patient,
                                    ResponseListener<Void> listener) {
        super(context, Method.POST, getEndpoint(context).toString(), session, listener);
        this.patient = patient;
    }

    private static Uri getEndpoint(Activity context) {
        return Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                .appendPath(context.getString(R.string.rx_api_version))
                .appendPath("user").appendPath("profile")
                .appendPath("send_verify_phone_code")
                .build();
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // With no patient, no body is sent.
        if (patient == null) {
            return null;
        }
        JSONObject obj = new JSONObject();
        String profileId = patient.getProfileId();
        // An empty profile id leaves the body as an empty JSON object.
        if (!TextUtils.isEmpty(profileId)) {
            obj.put("patient_profile_id", profileId);
        }
        return obj;
    }

    @Override
    protected Void parseResponse(String response) throws ResponseParseException, JSONException {
        JSONObject obj = new JSONObject(response);
        // A missing or null flag throws JSONException, and false raises ResponseParseException;
        // both reach the listener as errors.
        boolean success = JsonUtils.getRequiredBoolean(obj, "success");
        if (!success) {
            throw new ResponseParseException("Send code unsuccessful");
        }
        return null;
    }
}
