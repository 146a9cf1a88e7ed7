package com.teltarel.rxpharmacy.registration;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import api.ChildIdentifierRequest;
import api.ErrorListener;
import api.JsonRequest;
import api.PharmacyInfoRequest;
import api.RequestError;
import api.RequestQueueManager;
import api.ResponseListenerAdapter;
import api.SessionRequest;
import app.db.RxDatabaseHelper;
import app.db.RxDatabaseQueries;
import app.model.Account2;
import app.model.Profile;
import testsupport.Ui;

/**
 * The app's state that the account and settings screens start from (a chosen pharmacy, a
 * signed-in user), and the step from one screen to the next.
 */
public final class Session {

    private Session() {
    }

    /**
     * Forgets which job scheduler the last test's app queued background work on (JobIntentService
     * keeps it in a static map), so that this test's jobs are queued on its own app.
     */
    public static void freshJobScheduler() throws Exception {
        java.lang.reflect.Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((java.util.Map<?, ?>) enqueuers.get(null)).clear();
    }

    private static void send(String what, Request<?> request, AtomicReference<Object> result) {
        RequestQueueManager.getInstance().addRequest(RuntimeEnvironment.getApplication(), request);
        Ui.waitUntil(what, () -> result.get() != null);
        if (!"ok".equals(result.get())) {
            throw new AssertionError(what + ": " + result.get());
        }
    }

    /** Fetches and stores a pharmacy's config, as choosing it in search does. */
    public static void choosePharmacy(String pharmacyId) {
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<Object> result = new AtomicReference<>();
        send("config", new PharmacyInfoRequest(context, pharmacyId, new JsonRequest.ResponseListener<Boolean>() {
            @Override
            public void onSuccess(Boolean forced) {
                result.set(forced ? "forced upgrade" : "ok");
            }

            @Override
            public void onError(VolleyError error) {
                result.set(error);
            }
        }), result);
    }

    private static ResponseListenerAdapter<Void> listener(AtomicReference<Object> result) {
        return new ResponseListenerAdapter<>("test", new ErrorListener<Void>() {
            @Override
            public void onResponse(Void value) {
                result.set("ok");
            }

            @Override
            public void onError(RequestError error) {
                result.set(error.getMessage());
            }
        });
    }

    /** Signs pat@example.com in at pharmacy 1001 and returns the stored account. */
    public static Account2 signIn() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Object> result = new AtomicReference<>();
        send("sign-in", new SessionRequest(host, "1001", "pat@example.com", "Refill#2024", listener(result)), result);
        return account();
    }

    /** Creates a new e-mail account at pharmacy 1001, signed in and not yet verified. */
    public static Account2 signUp(String email) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Object> result = new AtomicReference<>();
        send("sign-up", new ChildIdentifierRequest(host, "1001", email, "Secret#123", null, listener(result)), result);
        return account();
    }

    /** Waits for the activity to start the given screen, then runs that screen. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        AtomicReference<Intent> started = new AtomicReference<>();
        Ui.waitUntil(type.getSimpleName(), () -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null && type.getName().equals(intent.getComponent().getClassName())) {
                started.set(intent);
            }
            return started.get() != null;
        });
        return Robolectric.buildActivity(type, started.get()).setup().get();
    }

    private static SQLiteDatabase db() {
        return RxDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase();
    }

    public static Account2 account() {
        return RxDatabaseQueries.loadAccount(db());
    }

    public static List<Profile> profiles() {
        return RxDatabaseQueries.loadProfilesForAccount(db(), account());
    }

    /** Calls the stand-in directly at /v1/PATH for pharmacy 1001, as another client would. */
    public static JSONObject http(String method, String path, String userToken, JSONObject body) throws Exception {
        String base = RuntimeEnvironment.getApplication().getString(com.pocketrx.family_drug20160922095111.R.string.rx_webservice_url);
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/v1/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "AppToken=app-token-4.0.1,PharmacyId=1001"
                + (userToken == null ? "" : ",UserToken=" + userToken));
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        String text = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return text.startsWith("[") ? new JSONObject().put("list", new org.json.JSONArray(text)) : new JSONObject(text);
    }
}
