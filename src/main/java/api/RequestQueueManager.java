/*
 * Holds one process-wide Volley request queue for the API requests. getInstance creates the
 * singleton on first call, and getRequestQueue builds the queue on first use with the application
 * context and an RxHttpStack. addRequest enqueues on that queue. cancelCancelableRequests cancels
 * only queued ProfilesRefreshRequest instances.
 */
package api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestQueueManager {

    private static RequestQueueManager instance;

    private RequestQueue requestQueue;

    private RequestQueueManager() {
    }

    public static synchronized RequestQueueManager getInstance() {
        if (null == instance) {
            instance = new RequestQueueManager();
        }
        return instance;
    }

    public <T> void addRequest(Context context, Request<T> request) {
        getRequestQueue(context).add(request);
    }

    public synchronized void cancelCancelableRequests(Context context) {
        RequestQueue.RequestFilter filter = new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {

                boolean matches = request instanceof ProfilesRefreshRequest;
                // markRefreshed is called on each matching request as the filter runs, before
                // cancelAll cancels it.
                if (matches) {
                    ((ProfilesRefreshRequest) request).markRefreshed();
                }
                return matches;
            }
        };
        getRequestQueue(context).cancelAll(filter);
    }

    public RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // getApplicationContext() is key, it keeps you from leaking the
            // Activity or BroadcastReceiver if someone passes one in.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new RxHttpStack());
        }
        return requestQueue;
    }
}
