/*
 * Sends an existing medication with an HTTP PUT through MedicationRequest. It adds the
 * medication-list identifier to the shared body and leaves it out when empty.
 */
package api;

import android.app.Activity;
import android.text.TextUtils;

import app.model.Account2;
import app.model.Prescription;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicationIdentifierRequest extends MedicationRequest {

    public MedicationIdentifierRequest(Activity ctx, Account2 user,
            Prescription medication, JsonRequest.ResponseListener<Void> listener) {
        super(ctx, Method.PUT, user, medication, listener);
    }

    @Override
    protected void addExtraFields(JSONObject jsonObj) throws JSONException {
        String medicationId = medication.getMedicationId();
        if (!TextUtils.isEmpty(medicationId)) {
            jsonObj.put("medicationListMedicationIdentifier", medicationId);
        }
    }
}
