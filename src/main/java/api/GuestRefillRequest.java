/*
 * Submits a guest refill: builds a POST body from the TextItem order and then parses the service
 * reply into per-medication alerts. The body carries a fresh refill id, patient details, one entry
 * per selected prescription, location, delivery type, email, comment and, for shipping deliveries,
 * an address. On a valid reply the alerts are sorted by priority and stored, with the submitted id
 * and completed count, in RefillCart. The submitted refill id is returned to the listener.
 */
package api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.guest.form.RefillCart;
import app.model.Address;
import app.model.Alert;
import app.model.DeliveryTypes;
import app.model.TextItem;
import app.model.Prescription;
import app.model.Profile;
import app.telemetry.AppLogger;
import app.ui.AppUtils;

import com.pocketrx.family_drug20160922095111.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Completes a guest refill request
 */
public class GuestRefillRequest extends ContextRequest<String> {
    /**
     * The order supplies both the request body and, in parseResponse, the selections and the place
     * where the submitted id is stored.
     */
    private TextItem order;

    public GuestRefillRequest(Context context, String userToken, TextItem order, 
                              ResponseListener<String> listener) {
        super(context, Method.POST, getEndpoint(context).toString(), userToken, listener);
        this.order = order;
    }

    private static Uri getEndpoint(Context context) {
        return Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                .appendPath(context.getString(R.string.rx_api_version))
                .appendPath("refill")
                .build();
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // A missing or incomplete order yields no body.
        if (order == null || !order.isComplete()) {
            return null;
        }
        // The UUID is new for each body build, but JsonRequest caches the body bytes, so the
        // headers check and every send reuse one id.
        JSONObject obj = new JSONObject();
        
        // set unique refill identifier
        obj.put("refillIdentifier", UUID.randomUUID().toString());

        // patient info
        Profile patient = order.getPayment();
        String firstName = patient.getFirstName();
        String lastName = patient.getLastName();
        String dob = patient.getDateOfBirth();
        // The patient object is sent only when first name, last name and date of birth are all
        // non-empty; otherwise the key is omitted.
        if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName) && !TextUtils.isEmpty(dob)) {
            JSONObject patientObj = new JSONObject();
            patientObj.put("firstName", firstName);
            patientObj.put("lastName", lastName);
            patientObj.put("dateOfBirth", dob);
            obj.put("patient", patientObj);
        }

        // rx items
        JSONArray rxArray = new JSONArray();
        List<Prescription> rxList = order.getSelections();
        // Each selected prescription becomes one refill item keyed by its medication id; the reply
        // refers to items by this identifier.
        for (Prescription rx : rxList) {
            JSONObject rxObj = new JSONObject();
            rxObj.put("refillItemIdentifier", rx.getMedicationId());
            rxObj.put("rxNumber", rx.getRxNumber());
            rxObj.put("rxName", rx.getRxName());

            rxArray.put(rxObj);
        }
        obj.put("refillItems", rxArray);

        // location info
        String locationId = order.getDestination().getLocationId();
        if (!TextUtils.isEmpty(locationId)) {
            obj.put("locationIdentifier", locationId);
        }
        Integer deliveryId = order.getDeliveryMethodId();
        // The delivery method id is mapped to a type name, and the key is left out when no name
        // results.
        String deliveryType = DeliveryTypes.toDeliveryTypeName(deliveryId);
        if (!TextUtils.isEmpty(deliveryType)) {
            obj.put("deliveryType", deliveryType);
        }

        // email address
        String email = order.getSubtitle();
        // The email address is read from the order's subtitle.
        if (!TextUtils.isEmpty(email)) {
            obj.put("emailAddress", email);
        }

        String comment = order.getComment();
        if (!TextUtils.isEmpty(comment)) {
            obj.put("comment", comment);
        }

        // include shipping address
        boolean isShipping = DeliveryTypes.isShippingType(deliveryId);
        Address shippingAddress = order.getShippingAddress();
        // The address is sent only for a shipping delivery type, when the order is available and
        // an address exists; empty address fields are skipped, so the object can be empty.
        if (isShipping && order.isAvailable() && shippingAddress != null) {
            JSONObject address = new JSONObject();
            String addressLine1 = shippingAddress.getAddressLine1();
            if (!TextUtils.isEmpty(addressLine1)) {
                address.put("address1", addressLine1);
            }
            String addressLine2 = shippingAddress.getAddressLine2();
            if (!TextUtils.isEmpty(addressLine2)) {
                address.put("address2", addressLine2);
            }
            String city = shippingAddress.getCity();
            if (!TextUtils.isEmpty(city)) {
                address.put("city", city);
            }
            String state = shippingAddress.getState();
            if (!TextUtils.isEmpty(state)) {
                address.put("state", state);
            }
            String postalCode = shippingAddress.getZipCode();
            if (!TextUtils.isEmpty(postalCode)) {
                address.put("postalCode", postalCode);
            }
            obj.put("address", address);
        }

        return obj;
    }

    @Override
    protected String parseResponse(String response) throws ResponseParseException, JSONException {
        // An empty reply or an order without selections fails the parse and reaches the listener
        // as an error.
        if (TextUtils.isEmpty(response)) {
            throw new ResponseParseException("Refill confirmation missing");
        }
        if (AppUtils.isEmptyCollection(order.getSelections())) {
            throw new ResponseParseException("Medications missing from refill data");
        }
        ArrayList<Alert> alerts = new ArrayList<>();
        int completedCount = 0;
        JSONObject obj = new JSONObject(response);

        // A missing "refillItems" array throws JSONException, which fails the whole parse.
        JSONArray rxArray = obj.getJSONArray("refillItems");
        String orderId = JsonUtils.getRequiredString(obj, "submittedRefillIdentifier");
        // Also rejects an identifier that is present but empty.
        if (TextUtils.isEmpty(orderId)) {
            throw new ResponseParseException("No submitted refill id");
        }

        for (int i = 0; i < rxArray.length(); i++) {
            String rxNumber = null;
            try {
                JSONObject rxObj = rxArray.getJSONObject(i);
                // A malformed item is logged and skipped, not fatal; rxNumber stays null in the
                // log if the failure came before the identifier was read.
                rxNumber = JsonUtils.getRequiredString(rxObj, "refillItemIdentifier");

                int messageCode = JsonUtils.getRequiredInt(rxObj, "messageCode");
                int statusCode = JsonUtils.getRequiredInt(rxObj, "status");
                Alert alert = new Alert();
                // Each alert holds the item identifier as its message, the messageCode as its
                // priority and the status; it counts as completed when no action is required.
                alert.setMessage(rxNumber);
                alert.setPriority(messageCode);
                alert.setStatusCode(statusCode);
                if (!alert.isActionRequired()) {
                    completedCount++;
                }
                alerts.add(alert);
            } catch (JSONException e) {
                // skip this one
                AppLogger.getInstance().error("GuestRefillRequest", "Skipped guest completed medication: " +
                        rxNumber + " msg: " + e.getMessage());
            }
        }
        // Fails only if no item parsed; for example, three items with one missing "status" give
        // two alerts, and if one of those needs action the completed count is 1.
        if (AppUtils.isEmptyCollection(alerts)) {
            AppLogger.getInstance().wtf("GuestRefillRequest", "Unable to parse guest completed medications for : " + userId);
            throw new ResponseParseException("Medications missing in response");
        }
        // sort the alerts by priority
        Collections.sort(alerts, new Alert.AlertPriorityComparator());

        // The submitted id is stored on the order before the cart is restored with it, the sorted
        // alerts and the completed count.
        order.setSubmittedRefillId(orderId);
        RefillCart.getInstance().restore(context, order, alerts, completedCount);
        
        return orderId;
    }
}
