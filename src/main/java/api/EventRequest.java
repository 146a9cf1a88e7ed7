/*
 * Builds a one-element JSON array describing a bundle-load event and POSTs it to the service's
 * event endpoint. The array holds device and client data and event data taken from a
 * NoticeContent. The reply body is ignored and always parses to null.
 */
package api;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import app.model.NoticeContent;
import app.ui.InstallationManager;

import com.pocketrx.family_drug20160922095111.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports a bundle load event.
 */
public class EventRequest extends JsonRequest<Void> {
    /**
     * Supplies the event's field values: body becomes locationName, link URL becomes postalCode,
     * title becomes pharmacyId, and the enabled flag picks loadType.
     */
    private NoticeContent event;

    public EventRequest(Context context, NoticeContent event, ResponseListener<Void> listener) {
        super(context, Method.POST, getEndpoint(context).toString(), listener);
        this.event = event;
    }

    /**
     * Base web service URL, then the API version segment, then "event".
     */
    private static Uri getEndpoint(Context context) {
        return Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                .appendPath(context.getString(R.string.rx_api_version))
                .appendPath("event")
                .build();
    }

    @Override
    protected JSONArray getJsonArrayBody() throws JSONException {
        // With no event there is no array body, so JsonRequest.getBody sends the POST without a
        // body.
        if (event == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        JSONObject wrapper = new JSONObject();
        wrapper.put("eventType", "didLoadBundle");
        wrapper.put("eventVersion", "1.0");

        JSONObject clientDataObj = new JSONObject();
        String deviceId = InstallationManager.getInstance().getDeviceId();
        // A missing device id is sent as an empty string so the key is always present.
        if (deviceId == null) {
            deviceId = "";
        }
        clientDataObj.put("deviceIdentifier", deviceId);
        clientDataObj.put("appVersionString", "4.0.1");
        clientDataObj.put("appBuildString", 20250212);
        clientDataObj.put("hardware", Build.DEVICE);
        clientDataObj.put("model", Build.MODEL);
        clientDataObj.put("name", Build.MANUFACTURER);
        clientDataObj.put("systemName", "Android");
        clientDataObj.put("systemVersion", Build.VERSION.SDK_INT);

        JSONObject eventObj = new JSONObject();
        String locationName = event.getBody();
        // Empty or null values become "" so locationName and postalCode are always present.
        if (TextUtils.isEmpty(locationName)) {
            locationName = "";
        }
        String postalCode = event.getLinkUrl();
        if (TextUtils.isEmpty(postalCode)) {
            postalCode = "";
        }
        // loadType is "postalCode" unless the event is enabled, which selects the other value.
        String branch = "postalCode";
        if (event.isEnabled()) {
            branch = "Branch.io";
        }
        // Event time is in whole seconds; for example, 1700000000123 ms becomes 1700000000.
        long eventDate = System.currentTimeMillis() / 1000;

        eventObj.put("packageType", "ANDR");
        eventObj.put("loadType", branch);
        eventObj.put("locationName", locationName);
        // The title is not defaulted, and org.json drops a key whose value is null, so a null
        // title leaves pharmacyId out.
        eventObj.put("pharmacyId", event.getTitle());
        eventObj.put("postalCode", postalCode);


        wrapper.put("clientData", clientDataObj);
        wrapper.put("eventData", eventObj);
        wrapper.put("eventDate", eventDate);
        array.put(wrapper);

        return array;
    }

    @Override
    protected Void parseResponse(String response) throws ResponseParseException, JSONException {
        return null; // no content is returned
    }
}
