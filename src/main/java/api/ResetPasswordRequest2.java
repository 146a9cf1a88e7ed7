/*
 * Requests a password reset for an email address under a pharmacy id, with no signed-in account,
 * and on success clears local data and refreshes the profile loader. The constructor builds the
 * endpoint, getJsonBody sends the email, and parseResponse checks the success flag before clearing
 * anything.
 */
package api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pocketrx.family_drug20160922095111.R;

import loaders.ProfileLoader;
import app.db.RxDatabaseHelper;
import app.db.RxDatabaseQueries;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordRequest2 extends PharmacyRequest<Void> {

    private String email;

    public ResetPasswordRequest2(Context context, String pharmacyId, String email, JsonRequest.ResponseListener<Void> listener) {
        super(
                context,
                1,
                Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .appendPath("password")
                        .build().toString(),
                pharmacyId,
                listener
        );

        this.email = email;

    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        JSONObject body = new JSONObject();
        // The email is sent as given; with org.json a null value removes the key, so a null email
        // produces an empty body.
        body.put("emailAddress", email);
        return body;
    }

    @Override
    protected Void parseResponse(String rawResponse) throws ResponseParseException, JSONException {

        JSONObject response = new JSONObject(rawResponse);
        boolean success = JsonUtils.getRequiredBoolean(response, "success");
        if (!success) {
            throw new ResponseParseException("Reset password unsuccessful");
        }

        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        // Local data is cleared only after a successful reply, and before the refresh so loaders
        // reload from the cleared tables.
        RxDatabaseQueries.deleteAllData(db);

        ProfileLoader.refresh(context);

        return null;
    }
}
