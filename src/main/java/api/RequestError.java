/*
 * Wraps a failed Volley request with its HTTP status, if any, and a message that
 * ResponseListenerAdapter may fill in.
 */
package api;

import com.android.volley.VolleyError;

/**
 * The API layer failed to get successful response
 */
public class RequestError {
    private VolleyError response;
    private String message;
    private Integer statusCode;

    public RequestError(VolleyError response) {
        this.response = response;
        // The status stays null when no HTTP response arrived; the error passed in must be
        // non-null.
        statusCode = response.networkResponse == null ? null : response.networkResponse.statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
