/*
 * Removes one medication from the user's server-side medication list, then deletes it from the
 * local database and refreshes profile data. The constructor builds the endpoint and keeps the
 * Prescription. getJsonBody identifies the medication and its owning profile, and parseResponse
 * performs the local delete by medication id.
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
import app.model.Prescription;
import loaders.ProfileLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteMedicationRequest extends AuthenticatedRequest<Void> {

    private Prescription prescription;

    public DeleteMedicationRequest(Activity activity, Account2 account, Prescription prescription, JsonRequest.ResponseListener<Void> listener) {
        super(
                activity,
                3,
                Uri.parse(activity.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(activity.getString(R.string.rx_api_version))
                        .appendPath("user")
                        .appendPath("medication")
                        .build().toString(),
                account,
                listener
        );

        this.prescription = prescription;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // A null prescription yields a null body; the same null check guards parseResponse.
        if (prescription == null) {
            return null;
        }

        JSONObject body = new JSONObject();

        String medicationId = prescription.getMedicationId();
        // Each identifier is added only when non-empty, so a prescription with neither id produces
        // an empty JSON object rather than null.
        if (!TextUtils.isEmpty(medicationId)) {
            body.put("medicationListMedicationIdentifier", medicationId);
        }

        String profileId = prescription.getProfileId();
        if (!TextUtils.isEmpty(profileId)) {
            body.put("patientProfileIdentifier", profileId);
        }

        return body;
    }

    @Override
    protected Void parseResponse(String rawResponse) {

        // The response text is ignored; reaching this point is treated as a successful server-side
        // delete.
        if (prescription == null) {
            return null;
        }

        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        // The local delete is keyed by medication id alone; the profile id sent in the body plays
        // no part here.
        RxDatabaseQueries.deleteMedicationById(db, prescription.getMedicationId());
        ProfileLoader.refresh(context);


        return null;
    }
}
