/*
 * Updates an existing patient profile with an HTTP PUT through ProfileRequest. It passes no rx
 * number and adds the profile identifier to the shared body when that identifier is non-empty.
 */
package api;

import android.app.Activity;
import android.text.TextUtils;

import com.android.volley.Request;

import app.model.Account2;
import app.model.Profile;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileIdentifierRequest extends ProfileRequest {

	public ProfileIdentifierRequest(Activity ctx, Account2 user,
			Profile profile, JsonRequest.ResponseListener<String> listener) {
		super(ctx, Request.Method.PUT, user, profile, null, listener);
	}

	@Override
	protected void addExtraFields(JSONObject jsonObj) throws JSONException {
		String profileId = profile.getProfileId();
		if (!TextUtils.isEmpty(profileId)) {
			jsonObj.put("patientProfileIdentifier", profileId);
		}
	}
}
