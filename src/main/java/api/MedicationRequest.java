/*
 * Base for requests that send one prescription to the user's medication endpoint and then save it
 * locally. The URL is the web-service root, the API version and "user/medication"; subclasses pick
 * the method and may add body fields through addExtraFields. parseResponse runs handleResponse,
 * writes the same medication object to the database and notifies ProfileLoader. The local copy
 * therefore matches what was sent.
 */
package api;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.pocketrx.family_drug20160922095111.R;

import loaders.ProfileLoader;
import app.db.RxDatabaseHelper;
import app.db.RxDatabaseQueries;
import app.model.Account2;
import app.model.Prescription;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MedicationRequest extends AuthenticatedRequest<Void> {

    protected Prescription medication;

    public MedicationRequest(Activity ctx, int method, Account2 user,
            Prescription medication,
            JsonRequest.ResponseListener<Void> listener) {
        super(ctx, method, Uri.parse(ctx.getString(R.string.rx_webservice_url))
                .buildUpon()
                .appendPath(ctx.getString(R.string.rx_api_version))
                .appendPath("user")
                .appendPath("medication")
                .build().toString(), user, listener);
        this.medication = medication;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // A null medication gives a null body.
        if (null == medication) {
            return null;
        }

        JSONObject jsonObj = new JSONObject();

        String profileId = medication.getProfileId();
        if (!TextUtils.isEmpty(profileId)) {
            jsonObj.put("patientProfileIdentifier", profileId);
        }

        // The rx number is put without the emptiness check the other fields get, so an empty
        // string is sent as it is.
        jsonObj.put("rxNumber", medication.getRxNumber());

        String rxName = medication.getRxName();
        if (!TextUtils.isEmpty(rxName)) {
            jsonObj.put("rxName", rxName);
        }

        addExtraFields(jsonObj);

        return jsonObj;
    }

    protected void addExtraFields(JSONObject jsonObj) throws JSONException {
    }

    @Override
    protected Void parseResponse(String response) throws ResponseParseException,
            JSONException {
        // If this hook throws, the save and the notification are skipped.
        handleResponse(response);

        RxDatabaseHelper helper = RxDatabaseHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        RxDatabaseQueries.saveMedication(db, medication);

        ProfileLoader.notifyChanged(context);
        return null;
    }

    protected void handleResponse(String response) throws ResponseParseException,
            JSONException {
    }
}
