package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static stubserver.Call.fail;
import static stubserver.Call.need;
import static stubserver.Call.opt;
import static stubserver.PharmacyServer.obj;

/**
 * Refills of the stand-in, registered (UserToken) and guest (PharmacyId only). Each becomes an
 * order that order history lists and shows; a guest order joins the account that signs up with
 * its id as parentIdentifier.
 */
final class Refills {
    static final List<String> DELIVERY_TYPES = Arrays.asList("Pickup", "Delivery", "Mail", "Kiosk", "Curbside");

    static final class Order {
        Accounts.Account owner;
        JSONObject json;
    }

    private final PharmacyServer server;
    final List<Order> orders = new ArrayList<>();
    /** Answers by refillIdentifier, so a retried submission is not filled twice. */
    private final Map<String, JSONObject> answered = new HashMap<>();

    Refills(PharmacyServer server) {
        this.server = server;
    }

    Object handle(Call c) throws JSONException {
        if (c.is("POST refill")) {
            JSONObject body = c.json();
            Accounts.Account account = c.auth("UserToken").isEmpty() ? null : server.accounts.signedIn(c);
            JSONObject pharmacy = server.pharmacies.require(c);
            String refillId = opt(body, "refillIdentifier");
            if (answered.containsKey(refillId)) return answered.get(refillId);
            JSONObject answer = account == null ? guest(pharmacy, body) : registered(account, pharmacy, body);
            if (!refillId.isEmpty()) answered.put(refillId, answer);
            return answer;
        }
        if (c.is("GET refill/order_history")) {
            Accounts.Account account = server.accounts.signedIn(c);
            JSONArray list = new JSONArray();
            for (int i = orders.size() - 1; i >= 0; i--) {
                if (orders.get(i).owner == account) list.put(orders.get(i).json);
            }
            return list;
        }
        if (c.is("GET refill/order_history/*")) {
            Accounts.Account account = server.accounts.signedIn(c);
            for (Order order : orders) {
                if (order.owner == account && order.json.getString("order_id").equals(c.arg(0))) return order.json;
            }
            throw fail(404, "That order was not found.");
        }
        throw fail(404, "No such endpoint.");
    }

    private JSONObject registered(Accounts.Account account, JSONObject pharmacy, JSONObject body) throws JSONException {
        Accounts.Profile profile = server.accounts.profile(account, need(body, "patientProfileIdentifier", "Choose a person."));
        JSONObject location = server.pharmacies.location(pharmacy, opt(body, "locationIdentifier"));
        String delivery = delivery(body);
        JSONArray ids = body.optJSONArray("medicationListMedicationIdentifiers");
        if (ids == null || ids.length() == 0) throw fail(400, "Choose at least one medication.");
        JSONObject deliveryAddress = null;
        if (!opt(body, "addressIdentifier").isEmpty()) {
            JSONObject a = server.accounts.address(account, opt(body, "addressIdentifier"));
            deliveryAddress = obj("location_id", a.getString("addressIdentifier"), "street_one", a.optString("address1"),
                    "street_two", a.optString("address2"), "city", a.optString("city"), "state", a.optString("state"),
                    "zip", a.optString("postalCode"), "country", "US", "phone_number", "");
        }
        // A contact phone for an account without one is kept, unverified, and a code is sent to it.
        String phone = Accounts.phone(opt(body, "phoneNumber"));
        if (account.phone == null && phone != null) {
            account.phone = phone;
            account.phoneVerified = false;
            account.phoneCode = server.sendCode(phone, "phone verification");
        }

        JSONArray results = new JSONArray();
        JSONArray filled = new JSONArray();
        String now = PharmacyServer.date("yyyy-MM-dd'T'HH:mm:ss", System.currentTimeMillis());
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.getString(i);
            JSONObject medication = null;
            for (JSONObject m : profile.medications) {
                if (m.getString("medicationListMedicationIdentifier").equals(id)) medication = m;
            }
            int status = medication == null ? 1101 : server.pharmacies.refill(account.pharmacyId, medication.getString("rxNumber"));
            results.put(obj("medicationListMedicationIdentifier", id, "messageCode", status, "status", status));
            if (medication == null) continue;
            if (status == 1000) medication.put("lastRefilledDate", now);
            filled.put(obj("medication_id", id, "medication_name", medication.optString("rxName"),
                    "prescription_number", medication.getString("rxNumber"), "refill_successful", status == 1000));
        }
        String name = profile.patient.optString("firstName") + " " + profile.patient.optString("lastName");
        Order order = newOrder(account, pharmacy, location, delivery, obj("profile_id", profile.id, "profile_name", name,
                "medication_list", filled), deliveryAddress, opt(body, "comment"));
        return obj("submittedRefillIdentifier", order.json.getString("order_id"), "medicationListMedicationIdentifiers", results);
    }

    private JSONObject guest(JSONObject pharmacy, JSONObject body) throws JSONException {
        JSONObject patient = body.optJSONObject("patient");
        if (patient == null) throw fail(400, "Enter the patient's name and date of birth.");
        String name = need(patient, "firstName", "Enter the patient's name.") + " " + need(patient, "lastName", "Enter the patient's name.");
        need(patient, "dateOfBirth", "Enter the patient's date of birth.");
        JSONObject location = server.pharmacies.location(pharmacy, opt(body, "locationIdentifier"));
        String delivery = delivery(body);
        JSONArray items = body.optJSONArray("refillItems");
        if (items == null || items.length() == 0) throw fail(400, "Add at least one prescription.");
        JSONObject deliveryAddress = null;
        JSONObject a = body.optJSONObject("address");
        if (a != null) {
            deliveryAddress = obj("location_id", "guest", "street_one", a.optString("address1"), "street_two", a.optString("address2"),
                    "city", a.optString("city"), "state", a.optString("state"), "zip", a.optString("postalCode"),
                    "country", "US", "phone_number", "");
        }

        JSONArray results = new JSONArray();
        JSONArray filled = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String itemId = opt(item, "refillItemIdentifier");
            String rxNumber = opt(item, "rxNumber");
            JSONObject record = server.pharmacies.prescription(pharmacy.getString("id"), rxNumber);
            int status = server.pharmacies.refill(pharmacy.getString("id"), rxNumber);
            results.put(obj("refillItemIdentifier", itemId, "messageCode", status, "status", status));
            String drug = opt(item, "rxName").isEmpty() && record != null ? record.getString("name") : opt(item, "rxName");
            filled.put(obj("medication_id", itemId.isEmpty() ? rxNumber : itemId, "medication_name", drug,
                    "prescription_number", rxNumber, "refill_successful", status == 1000));
        }
        Order order = newOrder(null, pharmacy, location, delivery, obj("profile_id", "guest", "profile_name", name,
                "medication_list", filled), deliveryAddress, opt(body, "comment"));
        return obj("submittedRefillIdentifier", order.json.getString("order_id"), "refillItems", results);
    }

    private static String delivery(JSONObject body) {
        String delivery = opt(body, "deliveryType");
        if (delivery.isEmpty()) return "Pickup";
        if (!DELIVERY_TYPES.contains(delivery)) throw fail(400, "Unknown delivery type.");
        return delivery;
    }

    private Order newOrder(Accounts.Account owner, JSONObject pharmacy, JSONObject location, String delivery,
            JSONObject profile, JSONObject deliveryAddress, String comment) throws JSONException {
        boolean anyFilled = false;
        JSONArray meds = profile.getJSONArray("medication_list");
        for (int i = 0; i < meds.length(); i++) anyFilled |= meds.getJSONObject(i).getBoolean("refill_successful");
        String now = PharmacyServer.date("yyyy-MM-dd'T'HH:mm:ss", System.currentTimeMillis());
        JSONObject pharmacyAddress = obj("location_id", location.getString("id"), "street_one", location.getString("street1"),
                "street_two", location.optString("street2"), "city", location.getString("city"),
                "state", location.getString("state"), "zip", location.getString("zip"),
                "country", location.getString("country"), "phone_number", location.getString("phone"));
        Order order = new Order();
        order.owner = owner;
        order.json = obj("order_id", server.newId("O"), "pharmacy_id", pharmacy.getString("id"),
                "pharmacy_name", pharmacy.getString("name"), "pharmacy_address", pharmacyAddress,
                "delivery_address", deliveryAddress, "delivery_method", delivery,
                "profiles", new JSONArray().put(profile),
                "order_status_code", anyFilled ? 20000 : 40000,
                "order_status_description", anyFilled ? "Processing" : "Contact the pharmacy",
                "created_date", now, "updated_date", now, "comment", comment.isEmpty() ? null : comment);
        orders.add(order);
        PharmacyServer.print("order", order.json.getString("order_id") + " for " + (owner == null ? "guest" : owner.id)
                + ": " + order.json);
        return order;
    }

    /** A guest order becomes the account's when it signs up naming the order. */
    void claim(String orderId, Accounts.Account account) {
        for (Order order : orders) {
            if (order.owner == null && order.json.optString("order_id").equals(orderId)
                    && order.json.optString("pharmacy_id").equals(account.pharmacyId)) {
                order.owner = account;
            }
        }
    }
}
