/*
 * Sends a new prescription through MedicationRequest, passing 1 as the method argument, then reads
 * the medication id the server assigned from the reply and stores it on the caller's Prescription
 * object.
 */
package api;

import android.app.Activity;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.Account2;
import app.model.Prescription;

public class AddMedicationRequest extends MedicationRequest {

  public AddMedicationRequest(Activity activity, Account2 account, Prescription prescription,
      JsonRequest.ResponseListener<Void> listener) {
    super(activity, 1, account, prescription, listener);
  }

  @Override
  protected void handleResponse(String jsonString) throws RequestException, JSONException {
    JSONObject jsonObject = new JSONObject(jsonString);
    final String medId = JsonUtils.getRequiredString(jsonObject, "medicationListMedicationIdentifier");
    // A null or empty id raises RequestException, so setMedicationId only ever receives a
    // non-empty id.
    if (TextUtils.isEmpty(medId)) {
      throw new RequestException("Unable to parse medication id");
    }

    medication.setMedicationId(medId);
  }
}
