/*
 * Sends a log message to the service's "log" endpoint. The body maps the numeric level to a level
 * name, adds fixed build and app metadata, and adds the pharmacy id and name when AppLogger
 * currently holds them. parseResponse succeeds only when the reply's "success" flag is true, and
 * then yields null because the call has no result value.
 */
package api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pocketrx.family_drug20160922095111.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.telemetry.AppLogger;

public class LogRequest extends JsonRequest<Void> {
    private int logLevel;
    private String message;

    public LogRequest(Context context, int logLevel, String message, ResponseListener<Void> responseListener) {
        // The URL is the configured web service base, then the API version segment, then "log",
        // all taken from string resources of the given context.
        super(context, 1, Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                .appendPath(context.getString(R.string.rx_api_version))
                .appendPath("log")
                .build().toString(), responseListener);

        this.logLevel = logLevel;
        this.message = message;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        JSONObject json = new JSONObject();
        String level;
        // Only 0 to 3 have their own names; any other value, negative ones included, falls to
        // "Debug". For example, logLevel 5 is sent as "Debug".
        switch (logLevel) {
            case 0:
                level = "Info";
                break;

            case 1:
                level = "Warn";
                break;

            case 2:
                level = "Error";
                break;

            case 3:
                level = "Critical";
                break;

            default:
                level = "Debug";
        }
        json.put("logLevel", level);
        json.put("message", message);
        json.put("buildFlavor", "dynamic");
        json.put("buildType", "release");
        json.put("appName", context.getString(R.string.app_name));        
        json.put("appPackageName", "com.example.pharmacyapp");
        // The pharmacy values are read from the AppLogger singleton when the body is built, not
        // when the request is constructed, so they reflect whatever AppLogger holds at that
        // moment.
        String prev = AppLogger.getInstance().getPharmacyId();
        String prevName = AppLogger.getInstance().getPharmacyName();
        // A null or empty value leaves the key out rather than sending an empty field.
        if (!TextUtils.isEmpty(prev))
            json.put("pharmacyId", prev);   
        if (!TextUtils.isEmpty(prevName))
            json.put("pharmacyName", prevName);        

        return json;
    }

    @Override
    protected Void parseResponse(String response) throws ResponseParseException, JSONException {
        JSONObject json = new JSONObject(response);
        boolean success = JsonUtils.getRequiredBoolean(json, "success");
        // A reply that parses but reports failure becomes a ResponseParseException, so the
        // listener sees it as an error rather than a success.
        if (!success)
            throw new ResponseParseException("Logging unsuccessful");
        return null;
    }
}
