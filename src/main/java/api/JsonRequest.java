/*
 * Base for requests that send JSON bodies and parse string replies into T. Subclasses supply an
 * optional object or array body, an optional auth token, and parseResponse. The body is built once
 * and cached, every request carries the app token and client device headers, and parse failures
 * are turned into Volley errors for the listener. The listener is also registered as Volley's
 * error listener.
 */
package api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.telemetry.AppLogger;
import app.ui.InstallationManager;

import com.pocketrx.family_drug20160922095111.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Sends JSON request/response to service
 */
public abstract class JsonRequest<T> extends Request<T> {
    /**
     * Holds the application context, so requests keep no reference to an activity.
     */
    protected Context context;
    private final Response.Listener<T> listener;
    /**
     * Built only when shouldAddAuth() returns true at construction. Because that call runs inside
     * this constructor, overrides must not depend on subclass fields, which are not yet assigned.
     */
    private final SessionToken authProvider;
    /**
     * Caches the encoded body, so getHeaders and each send attempt reuse the same bytes.
     */
    private byte[] bodyBytes;

    /**
     * Callers implement onSuccess or onResponse, and onError or onErrorResponse; each pair forwards
     * to whichever one is implemented.
     */
    public interface ResponseListener<T> extends Response.Listener<T>, Response.ErrorListener {
        default void onSuccess(T response) {
            onResponse(response);
        }

        @Override
        default void onResponse(T response) {
            onSuccess(response);
        }

        default void onError(VolleyError error) {
            onErrorResponse(error);
        }

        @Override
        default void onErrorResponse(VolleyError error) {
            onError(error);
        }
    }

    public JsonRequest(Context context, int method, String url, ResponseListener<T> listener) {
        super(method, url, listener);
        this.context = context.getApplicationContext();
        this.listener = listener;

        authProvider = shouldAddAuth() ? SessionToken.create(5) : null;

        // Uses a 100-second timeout and one retry; with a backoff multiplier of 1 the retry waits
        // up to 200 seconds.
        setRetryPolicy(new DefaultRetryPolicy(
                100000,
                1,
                1f));
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        VolleyError error;

        try {
            // Decodes using the charset from the response headers, falling back to UTF-8.
            String jsonString =
                    new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
            if (authProvider != null && entry != null && entry.ttl <= 0) {
                // cache entry takes its values from the session token
                entry.etag = authProvider.getToken();
                entry.softTtl = authProvider.getCreatedAt();
                entry.ttl = authProvider.getExpiresAt();
            }
            // JSON or encoding errors are logged and become ParseError, while
            // ResponseParseException becomes a plain VolleyError that still carries the network
            // response, so listeners can read its status and body.
            return Response.success(parseResponse(jsonString),
                    entry);
        } catch (UnsupportedEncodingException | JSONException e) {
            AppLogger.getInstance().error("JsonRequest", "Unable to parse response for : " +
                    getUrl() + " error: " + e.getMessage());
            error = new ParseError(e);

        } catch (ResponseParseException e) {
                error = new VolleyError(response);
        }
        return Response.error(error);
    }

    protected abstract T parseResponse(String response) throws ResponseParseException, JSONException;

    /**
     * Whether a session token should be created for this request
     */
    protected boolean shouldAddAuth() {
        return false;
    }

    /**
     * Override to return a token that getHeaders appends after the app token.
     */
    protected String getAuthToken() {
        return null;
    }

    /**
     * Override with the JSON object to send in the request
     */
    protected JSONObject getJsonBody() throws JSONException {
        return null;
    }

    /**
     * Override with the JSON array to send in the request
     */
    protected JSONArray getJsonArrayBody() throws JSONException {
        return null;
    }


    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    public byte[] getBody() {
        // A null result is not cached, so a request without a body rebuilds it on each call.
        if (bodyBytes != null) {
            return bodyBytes;
        }
        try {
            // When both are given, the object body is used and the array is ignored.
            JSONObject body = getJsonBody();
            JSONArray array = getJsonArrayBody();
            String obj = null;
            if (body != null) {
                obj = body.toString();
            } else if (array != null) {
                obj = array.toString();
            }
            if (obj == null) {
                return null;
            }
            bodyBytes = obj.getBytes("utf-8");
            return bodyBytes;
        } catch (JSONException | UnsupportedEncodingException e) {
            // When building fails, the request goes out with no body.
            AppLogger.getInstance().wtf("JsonRequest", "Unable to build body");
        }
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    /**
     * Builds headers used by request
     */
    @Override
    public Map<String, String> getHeaders() {

        Map<String, String> headers = new HashMap<>();

        // The header looks like "AppToken=<app token>,<auth token>" when an auth token exists, and
        // just the app token otherwise.
        String authHeader = "AppToken=" + context.getString(R.string.default_app_token);
        String token = getAuthToken();
        if (!TextUtils.isEmpty(token)) {
            authHeader += "," + token;
        }
        headers.put("Authorization", authHeader);

        // The DeviceId value is inserted as returned and is not defaulted when null.
        headers.put("ClientData", "VersionName=4.0.1" +
                ",BuildNumber=20250212" +
                ",DeviceId=" + InstallationManager.getInstance().getDeviceId() +
                ",OsName=Android" +
                ",OsVersion=" + Build.VERSION.SDK_INT);

        headers.put("Accept", "application/json");

        // This call builds and caches the body if that has not happened yet.
        if (getBody() != null) {
            headers.put("Content-Type", "application/json");
        }

        return headers;
    }
}
