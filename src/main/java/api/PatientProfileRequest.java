/*
 * Sends a patient profile with its consent value through ProfileRequest and, on reply, stores the
 * server-assigned patientProfileIdentifier on that same profile object.
 */
package api;

import android.app.Activity;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.Account2;
import app.model.Profile;

public class PatientProfileRequest extends ProfileRequest {
    public PatientProfileRequest(Activity context, Account2 session, Profile profile, String consent, JsonRequest.ResponseListener<String> listener)
          {
        super(context, 1, session, profile, consent, listener);
    }

    @Override
    protected void handleResponse(String response) throws ResponseParseException, JSONException {
        String profileIdentifier = JsonUtils.getRequiredString(new JSONObject(response), "patientProfileIdentifier");
        // An empty identifier fails the request and leaves the profile's id unchanged.
        if (TextUtils.isEmpty(profileIdentifier)) throw new ResponseParseException("Unable to parse profile id");
        profile.setProfileId(profileIdentifier);
    }

}
