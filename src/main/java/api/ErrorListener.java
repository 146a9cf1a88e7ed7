/*
 * Success listener with an extra onError that receives the RequestError built by
 * ResponseListenerAdapter.
 */
package api;

import com.android.volley.Response;

public interface ErrorListener<T> extends Response.Listener<T> {
    void onError(RequestError e);
}
