/*
 * Adapts an ErrorListener to Volley callbacks: successes pass straight through, and failures
 * become a RequestError before reaching onError. Because both Volley methods are overridden here,
 * the default forwarding in ResponseListener is not used.
 */
package api;

import java.util.Map;

import org.json.JSONObject;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.VolleyError;

/**
 * Converts VolleyError to an app specific model.
 */
public class ResponseListenerAdapter<T> implements JsonRequest.ResponseListener<T> {
    private String name;
    private ErrorListener<T> listener;

    public ResponseListenerAdapter(String name, ErrorListener<T> listener) {
        this.name = name;
        this.listener = listener;
    }

    @Override
    public void onResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        RequestError apiError = new RequestError(error);
        // Only failures that came with an HTTP response are searched for a message.
        if (error.networkResponse != null) {
            try {
                byte[] data = error.networkResponse.data;
                Map<String, String> headers = error.networkResponse.headers;
                String json = new String(data, HttpHeaderParser.parseCharset(headers, "utf-8"));
                JSONObject obj = new JSONObject(json);
                // The message is taken from a "message" key in a JSON error body; a missing key, a
                // non-JSON body or any other failure leaves it null.
                String message = JsonUtils.getStringOrDefault(obj, "message", null);
                apiError.setMessage(message);
            } catch (Exception er) {
                // did not include a message
            }
        }
        listener.onError(apiError);
    }
}
