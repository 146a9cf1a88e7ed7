/*
 * Looks up pharmacy locations near a postal code and turns the reply into a list of
 * PharmacySelection objects. The reply must be a top-level JSON array. Each element is parsed on
 * its own into a Pharmacy paired with a PharmacyLocation, so one malformed element is logged and
 * skipped while the rest are still returned. Missing coordinates or time zones only produce
 * warnings and do not drop the entry.
 */
package api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pocketrx.family_drug20160922095111.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Pharmacy;
import app.model.PharmacyLocation;
import app.model.PharmacySelection;
import app.telemetry.AppLogger;

public class PharmacyLocationsRequest extends JsonRequest<ArrayList<PharmacySelection>> {
    public PharmacyLocationsRequest(Context context, String postalCode, ResponseListener<ArrayList<PharmacySelection>> responseListener) {
        // The postal code is sent as an encoded query parameter on the "locations" path, not in a
        // body.
        super(context, 0, Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                .appendPath(context.getString(R.string.rx_api_version))
                .appendPath("locations")
                .appendQueryParameter("postalCode", postalCode)
                .build().toString(), responseListener);
    }

    @Override
    protected boolean shouldAddAuth() {
        // Although this extends the plain JsonRequest, the override asks for auth to be attached
        // to this lookup.
        return true;
    }

    @Override
    protected ArrayList<PharmacySelection> parseResponse(String response) throws JSONException {
        ArrayList<PharmacySelection> locations = new ArrayList<>();
        // This parse sits outside the per-element try, so a reply that is not a JSON array makes
        // the whole call fail with JSONException.
        JSONArray locationsJson = new JSONArray(response);

        for (int i = 0; i < locationsJson.length(); i++) {
            // These are declared outside the try so the skip message in the catch can name the
            // entry. If parsing fails before they are read, both print as null, for example
            // "Skipped location: null pharmacyId: null" when "name" is missing.
            String pharmacyName = null;
            String pharmacyId = null;
            try {
                JSONObject locationJson = locationsJson.getJSONObject(i);
                PharmacySelection pharmacySelection = new PharmacySelection();
                Pharmacy pharmacy = new Pharmacy();

                // The element's "name" becomes the location name, while its "pharmacy" field
                // becomes the pharmacy's name.
                pharmacyName = JsonUtils.getRequiredString(locationJson, "name");
                pharmacyId = JsonUtils.getRequiredString(locationJson, "pharmacyId");
                String locationId = JsonUtils.getRequiredString(locationJson, "identifier");
                PharmacyLocation location = new PharmacyLocation(pharmacyId, locationId);
                pharmacy.setPharmacyId(pharmacyId);
                pharmacy.setPharmacyName(JsonUtils.getRequiredString(locationJson, "pharmacy"));
                // The location's identifier is also stored as the pharmacy's default location, so
                // each selection points at the location it was built from.
                pharmacy.setDefaultLocationId(locationId);
                location.setLocationId(locationId);
                location.setLocationName(pharmacyName);
                location.setPhoneNumber(JsonUtils.getRequiredString(locationJson, "phone"));
                location.setEmail(JsonUtils.getRequiredString(locationJson, "email"));
                location.setFax(JsonUtils.getRequiredString(locationJson, "fax"));
                location.setAddressLine1(JsonUtils.getRequiredString(locationJson, "address1"));
                // Only address2 and country fall back to empty; the other address and contact
                // fields are read with getRequiredString.
                location.setAddressLine2(JsonUtils.getStringOrEmpty(locationJson, "address2"));
                location.setCity(JsonUtils.getRequiredString(locationJson, "city"));
                location.setState(JsonUtils.getRequiredString(locationJson, "state"));
                location.setZipCode(JsonUtils.getRequiredString(locationJson, "postalCode"));
                location.setCountry(JsonUtils.getStringOrEmpty(locationJson, "country"));

                // Distance and coordinates may be absent and are stored as null rather than
                // causing the entry to be skipped.
                final Double distance = JsonUtils.getDoubleOrNull(locationJson, "distance");
                final Double latitude = JsonUtils.getDoubleOrNull(locationJson, "latitude");
                final Double longitude = JsonUtils.getDoubleOrNull(locationJson, "longitude");
                final String timeZone = JsonUtils.getStringOrEmpty(locationJson, "timeZone");
                location.setDistance(distance);
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                location.setTimeZoneId(timeZone);

                // Because this is an else-if, an entry missing both coordinates logs only the
                // latitude warning.
                if (latitude == null) {
                    AppLogger.getInstance().warn("LocationsRequest", "Latitude missing for " + pharmacyName + " pharmacyId: " + pharmacyId);
                } else if (longitude == null) {
                    AppLogger.getInstance().warn("LocationsRequest", "Longitude missing for " + pharmacyName + " pharmacyId: " + pharmacyId);
                }
                if (TextUtils.isEmpty(timeZone))
                    AppLogger.getInstance().warn("LocationsRequest", "Time zone missing for " + pharmacyName + " pharmacyId: " + pharmacyId);

                pharmacySelection.setPharmacyLocation(location);
                pharmacySelection.setPharmacy(pharmacy);
                locations.add(pharmacySelection);
            } catch (JSONException e) {
                AppLogger.getInstance().error("LocationsRequest", "Skipped location: " + pharmacyName + " pharmacyId: " + pharmacyId + " msg: " + e.getMessage());
            }
        }

        // The list is empty when the array is empty or when every element was skipped.
        return locations;
    }
}
