package api;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.Request;
import com.android.volley.VolleyError;


import app.db.RxDatabaseHelper;
import testsupport.StubService;
import testsupport.Ui;

/**
 * Test helper: a fresh database and request queue for each test (both are process-wide
 * singletons, and Robolectric keeps statics from one test to the next), and a listener that
 * records how a request ended.
 */
final class Calls {

    private Calls() {
    }

    static void reset(Context context) throws Exception {
        StubService.resetAppState(context);
    }

    static SQLiteDatabase db(Context context) {
        return RxDatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /** Queues the request through the app's queue and waits until its listener hears back. */
    static <T> Outcome<T> send(Activity activity, Request<T> request, Outcome<T> outcome) {
        RequestQueueManager.getInstance().addRequest(activity, request);
        Ui.waitUntil(request.getUrl(), () -> outcome.done);
        return outcome;
    }

    static final class Outcome<T> implements JsonRequest.ResponseListener<T>, ErrorListener<T> {
        volatile boolean done;
        T value;
        VolleyError error;
        RequestError requestError;

        @Override
        public void onResponse(T response) {
            value = response;
            done = true;
        }

        @Override
        public void onErrorResponse(VolleyError e) {
            error = e;
            done = true;
        }

        @Override
        public void onError(RequestError e) {
            requestError = e;
            done = true;
        }
    }
}
