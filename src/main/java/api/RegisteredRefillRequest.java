/*
 * Submits a refill order for the selected medications and records which of them the server
 * accepted. getJsonBody builds the body from the ObjectItem order: profile, pharmacy location,
 * delivery type, optional shipping address, contact email and phone, medication ids and comment.
 * parseResponse reads one result per medication, stamps accepted prescriptions with the refill
 * time and saves them, then hands the sorted results and accepted count to RefillSession. Both
 * methods read the same order, so it must not change between sending and parsing; parseResponse
 * returns null on success and otherwise throws.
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
import app.model.Address;
import app.model.Alert;
import app.model.DeliveryTypes;
import app.model.ObjectItem;
import app.model.PharmacyLocation;
import app.model.Prescription;
import app.model.Profile;
import app.telemetry.AppLogger;
import app.ui.AppUtils;
import refill.RefillSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisteredRefillRequest extends AuthenticatedRequest<String> {

    /**
     * Read by both getJsonBody and parseResponse; parseResponse uses it without a null check.
     */
    private ObjectItem order;

    public RegisteredRefillRequest(Activity activity, Account2 account, ObjectItem order, JsonRequest.ResponseListener<String> listener) {
        super(
            activity,
            1,
            Uri.parse(activity.getString(R.string.rx_webservice_url)).buildUpon()
                .appendPath(activity.getString(R.string.rx_api_version))
                .appendPath("refill")
                .build().toString(),
            account, listener
        );
        this.order = order;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // A null order or one whose isComplete returns false yields a null body.
        if (order == null || !order.isComplete()) {
            return null;
        }

        JSONObject body = new JSONObject();

        // A new random identifier is generated on each call, so building the body twice gives two
        // different refill identifiers.
        body.put("refillIdentifier", UUID.randomUUID().toString());

        Profile profile = order.getPayment();
        String profileId = profile.getProfileId();
        if (!TextUtils.isEmpty(profileId)) {
            body.put("patientProfileIdentifier", profileId);
        }


        PharmacyLocation pharmacy = order.getDestination();
        String locationId = pharmacy.getLocationId();
        if (!TextUtils.isEmpty(locationId)) {
            body.put("locationIdentifier", locationId);
        }


        Integer deliveryMethodId = order.getDeliveryMethodId();
        String deliveryType = DeliveryTypes.toDeliveryTypeName(deliveryMethodId);
        if (!TextUtils.isEmpty(deliveryType)) {
            body.put("deliveryType", deliveryType);
        }
        // The shipping address is sent only when the order is available and the delivery type is a
        // shipping type; a missing address or empty address id leaves the field out.
        boolean isShipMethod = DeliveryTypes.isShippingType(deliveryMethodId);
        if (order.isAvailable() && isShipMethod) {
            Address shipping = order.getShippingAddress();
            String addressId = null;
            if (shipping != null) {
                addressId = shipping.getAddressId();
            }

            if (!TextUtils.isEmpty(addressId)) {
                body.put("addressIdentifier", addressId);
            }
        }


        Account2 account = order.getPayload();
        // Email is sent only if verified and non-empty. Phone is sent if the account phone is
        // verified, but when the account has no phone the order's contact phone is used and sent
        // whether or not it is verified. Example: with an unverified account phone set, no phone
        // is sent; with no account phone and a contact phone given, the contact phone is sent.
        boolean includeEmail = account.isEmailVerified();
        boolean includePhone = account.isPhoneVerified();
        String email = account.getEmail();
        String contactPhone = order.getContactPhone();
        String phone = account.getPhone();
        if (TextUtils.isEmpty(phone)) {
            includePhone = true;
            phone = contactPhone;
        }
        // Normalised before the emptiness check, so the check applies to the normalised value.
        phone = AppUtils.normalizePhone(phone);
        if (includeEmail && !TextUtils.isEmpty(email)) {
            body.put("emailAddress", email);
        }
        if (includePhone && !TextUtils.isEmpty(phone)) {
            body.put("phoneNumber", phone);
        }


        JSONArray meds = new JSONArray();
        ArrayList<Prescription> selections = order.getSelections();
        for (Prescription prescription : selections) {
            // Ids are added in selection order; an empty selection sends an empty array rather
            // than omitting the key.
            meds.put(prescription.getMedicationId());
        }
        body.put("medicationListMedicationIdentifiers", meds);


        String comment = order.getComment();
        if (!TextUtils.isEmpty(comment)) {
            body.put("comment", comment);
        }

        return body;
    }

    @Override
    protected String parseResponse(String rawResponse) throws ResponseParseException, JSONException {
        // An empty reply is rejected before the database is touched.
        if (TextUtils.isEmpty(rawResponse)) {
            throw new ResponseParseException("Refill confirmation missing");
        }

        // The local selections are needed to match results back to prescriptions, so an empty list
        // fails before any parsing.
        ArrayList<Prescription> selections = order.getSelections();
        if (AppUtils.isEmptyCollection(selections)) {
            throw new ResponseParseException("Medications missing from refill data");
        }

        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        ArrayList<Alert> completedMeds = new ArrayList<>();
        int approvedMedCount = 0;
        String medId = null;

        JSONObject response = new JSONObject(rawResponse);
        JSONArray jsonCompletedMeds = response.getJSONArray("medicationListMedicationIdentifiers");
        // One timestamp is shared by every accepted medication in this response.
        long refillProcessedTimeMillis = System.currentTimeMillis();
        for (int i = 0; i < jsonCompletedMeds.length(); i++) {
            // Cleared for each entry so that a failure before the id is read logs null instead of
            // the previous id.
            medId = null;
            try {
                JSONObject jsonCompletedMed = jsonCompletedMeds.getJSONObject(i);

                medId = JsonUtils.getRequiredString(jsonCompletedMed, "medicationListMedicationIdentifier");
                int messageCode = JsonUtils.getRequiredInt(jsonCompletedMed, "messageCode");
                int statusCode = JsonUtils.getRequiredInt(jsonCompletedMed, "status");

                Alert completedMed = new Alert();
                completedMed.setMessage(medId);
                completedMed.setPriority(messageCode);
                completedMed.setStatusCode(statusCode);
                // A result counts as accepted when its Alert needs no action. Example: 3 results
                // with one needing action gives approvedMedCount 2, and only those 2 are saved
                // with the new refill time.
                boolean isRefillable = !completedMed.isActionRequired();
                if (isRefillable) {
                    approvedMedCount++;
                }
                // The first selection with the same medication id is attached to the result; a
                // result with no matching selection is still kept, with no action set.
                for (Prescription selected : selections) {
                    if (medId.equals(selected.getMedicationId())) {
                        if (isRefillable) {
                            selected.setLastRefilledMillis(refillProcessedTimeMillis);
                            RxDatabaseQueries.saveMedication(db, selected);
                        }
                        completedMed.setAction(selected);
                        break;
                    }
                }
                completedMeds.add(completedMed);
            } catch (JSONException e) {
                // A malformed entry is logged and dropped, and the remaining entries are still
                // processed.
                AppLogger.getInstance().error(
                        "RegisteredRefillRequest",
                        "Skipped completed medication: "
                                + medId
                                + " msg: "
                                + e.getMessage());
            }
        }

        // Empty here means the array was empty or every entry failed; each save is followed by an
        // add that cannot throw, so no medication has been saved at this point.
        if (AppUtils.isEmptyCollection(completedMeds)) {
            String accountId = null;
            Account2 account = this.session;
            if (account != null) {
                accountId = account.getAccountId();
            }
            AppLogger.getInstance().wtf("RegisteredRefillRequest", "Unable to parse completed medications for : " + accountId);
            throw new ResponseParseException("Medications missing in response");
        }

        // Sorted by the Alert priority comparator; each priority was set from the entry's
        // messageCode.
        Collections.sort(completedMeds, new Alert.AlertPriorityComparator());
        RefillSession.getInstance().init(context, order, completedMeds, approvedMedCount);
        return null;
    }

}
