/*
 * Sends a deactivate request for one profile to the web service and, once a reply arrives, deletes
 * that profile from the local database and refreshes the profile loader. The constructor builds
 * the endpoint from string resources and keeps only the profile id. getJsonBody sends that id, and
 * parseResponse uses the same id for the local delete.
 */
package api;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.pocketrx.family_drug20160922095111.R;

import app.db.RxDatabaseHelper;
import app.db.RxDatabaseQueries;
import app.model.Account2;
import app.model.Profile;
import loaders.ProfileLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class DeactivateProfileRequest extends AuthenticatedRequest<Void> {
    private final String profileId;

    public DeactivateProfileRequest(Activity activity, Account2 account, Profile profile, JsonRequest.ResponseListener<Void> listener) {
        super(
                activity,
                2,
                Uri.parse(activity.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(activity.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .appendPath("profile")
                        .appendPath("deactivate")
                        .build().toString(),
                account,
                listener
        );
        // Only the id string is kept, so the body and the local delete use the value read here,
        // not any later state of the Profile object.
        profileId = profile.getProfileId();
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // A null or empty id produces a null body instead of a body with an empty identifier.
        if (TextUtils.isEmpty(profileId)) {
            return null;
        }
        JSONObject body = new JSONObject();
        body.put("patientProfileIdentifier", profileId);
        return body;
    }

    @Override
    protected Void parseResponse(String rawResponse) {
        // The reply text is not read: any response that reaches parseResponse counts as success,
        // and the row is deleted before the refresh so the reload no longer sees the profile.
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        RxDatabaseQueries.deleteProfileById(db, profileId);
        ProfileLoader.refresh(context);

        return null;
    }

}
