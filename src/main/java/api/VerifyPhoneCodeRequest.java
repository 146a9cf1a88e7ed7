/*
 * Sends a phone verification code for a patient profile to <service url>/<api
 * version>/user/profile/verify_phone_code. On success, it marks that profile phone-verified in
 * memory and in the database, then notifies ProfileLoader.
 */
package api;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import loaders.ProfileLoader;

import app.db.RxDatabaseHelper;
import app.db.RxDatabaseQueries;
import app.model.Account2;
import app.model.Profile;

import com.pocketrx.family_drug20160922095111.R;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyPhoneCodeRequest extends AuthenticatedRequest<Void> {
    private int verificationCode;
    private Profile profile;

    public VerifyPhoneCodeRequest(Activity context, Account2 session, Profile profile, int verificationCode, JsonRequest.ResponseListener<Void> listener) {
        super(context, 2, Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
              .appendPath(context.getString(R.string.rx_api_version))
              .appendPath("user")
              .appendPath("profile")
              .appendPath("verify_phone_code")
              .build()
              .toString(),
              session,
              listener);
        this.verificationCode = verificationCode;
        this.profile = profile;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // Without a profile no body is built; a profile lacking an id still sends the code, just
        // without patient_profile_id.
        if (profile == null) return null;
        JSONObject json = new JSONObject();
        String patientProfileId = profile.getProfileId();
        if (!TextUtils.isEmpty(patientProfileId)) json.put("patient_profile_id", patientProfileId);
        // The int code is sent as a JSON number rather than a string.
        json.put("verification_code", verificationCode);
        return json;
    }

    @Override
    protected Void parseResponse(String response) throws ResponseParseException, JSONException {
        JSONObject jsonNode = new JSONObject(response);
        // A false flag fails the request before the profile is changed or saved.
        if (!JsonUtils.getRequiredBoolean(jsonNode, "success")) throw new ResponseParseException("Verify unsuccessful");

        // Save phone verification
        profile.setPhoneVerified(true);
        RxDatabaseHelper rxDatabaseHelper = RxDatabaseHelper.getInstance(this.context);
        SQLiteDatabase db = rxDatabaseHelper.getWritableDatabase();
        RxDatabaseQueries.saveProfile(db, profile);
        ProfileLoader.notifyChanged(context);
        return null;
    }
}
