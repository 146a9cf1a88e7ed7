package testsupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.pocketrx.family_drug20160922095111.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import api.ErrorListener;
import api.PharmacyInfoRequest;
import api.RequestError;
import api.RequestQueueManager;
import api.ResponseListenerAdapter;
import api.SessionRequest;
import app.db.RxDatabaseHelper;
import app.db.RxDatabaseQueries;
import app.model.Account2;

/**
 * The steps that tests of every area take: a pharmacy chosen and the seeded account signed in
 * through the app's own requests, screens opened (StubService closes them after the test, so
 * that their loaders and polling stop), the next screen started, and what a screen shows.
 */
public final class Steps {

    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    private Steps() {
    }

    /** Queues the request that build makes around a listener, waits for it and returns its result. */
    @SuppressWarnings("unchecked")
    public static <T> T call(String what, Function<ResponseListenerAdapter<T>, Request<?>> build) {
        Object[] result = new Object[2];
        boolean[] done = new boolean[1];
        RequestQueueManager.getInstance().addRequest(RuntimeEnvironment.getApplication(),
                build.apply(new ResponseListenerAdapter<>(what, new ErrorListener<T>() {
                    @Override
                    public void onResponse(T response) {
                        result[0] = response;
                        done[0] = true;
                    }

                    @Override
                    public void onError(RequestError e) {
                        result[1] = e;
                        done[0] = true;
                    }
                })));
        Ui.waitUntil(what, () -> done[0]);
        if (result[1] != null) {
            throw new AssertionError(what + " failed: " + ((RequestError) result[1]).getMessage());
        }
        return (T) result[0];
    }

    /** Fetches and stores a pharmacy's config, as choosing it in search does. */
    public static void choosePharmacy(String pharmacyId) {
        Boolean forcedUpgrade = call("pharmacy config", listener ->
                new PharmacyInfoRequest(RuntimeEnvironment.getApplication(), pharmacyId, listener));
        assertEquals("forced upgrade", Boolean.FALSE, forcedUpgrade);
    }

    /** Signs pat@example.com in at pharmacy 1001, as the sign-in screen does, and returns the stored account. */
    public static Account2 signIn() {
        call("sign-in", (ResponseListenerAdapter<Void> listener) ->
                new SessionRequest(host(), "1001", "pat@example.com", "Refill#2024", listener));
        return account();
    }

    public static SQLiteDatabase db() {
        return RxDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    public static Account2 account() {
        return RxDatabaseQueries.loadAccount(db());
    }

    /** A blank screen for requests and starts that need an activity. */
    public static Activity host() {
        return open(Activity.class, null);
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPEN.add(controller);
        return controller.get();
    }

    static void closeAll() {
        try {
            for (int i = OPEN.size() - 1; i >= 0; i--) {
                OPEN.get(i).pause().stop().destroy();
            }
        } finally {
            OPEN.clear();
        }
    }

    /** Waits for the next screen that the app starts and returns its intent. */
    public static Intent nextIntent() {
        Intent[] next = new Intent[1];
        Ui.waitUntil("a started screen", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the next screen that the app starts, checks that it is a {@code type} and runs it. */
    public static <T extends Activity> T next(Class<T> type) {
        Intent intent = nextIntent();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /**
     * Waits for the app to start a screen of this class and returns its intent; screens started
     * meanwhile by other parts of the app, such as the phone onboarding, are passed over.
     */
    public static Intent started(Class<?> screen) {
        Intent[] found = new Intent[1];
        Ui.waitUntil(screen.getSimpleName(), () -> {
            for (Intent next; found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits for a dialog to show and returns it. */
    public static AlertDialog dialog(String what) {
        Ui.waitUntil(what, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Lays the list out so that its rows exist, and returns the row at this position. */
    public static View row(RecyclerView list, int position) {
        layOut(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 5000);
    }

    /** Taps the list's row at this position once the list holds {@code count} rows. */
    public static void tapRow(RecyclerView list, int count, int position) {
        Ui.waitUntil(count + " rows", () -> list.getAdapter().getItemCount() == count);
        row(list, position).performClick();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    public static void type(Activity activity, int id, String text) {
        type(activity.getWindow().getDecorView(), id, text);
    }

    /** Whether a shown view of the activity's window, such as a snackbar's, shows this text. */
    public static boolean shows(Activity activity, int textRes) {
        String text = activity.getString(textRes);
        return textViews(activity.getWindow().getDecorView(), new ArrayList<>()).stream()
                .anyMatch(view -> text.contentEquals(view.getText()));
    }

    /** The texts that the shown text views below view show, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        for (TextView text : textViews(view, new ArrayList<>())) {
            out.append(text.getText()).append('\n');
        }
        return out.toString();
    }

    private static List<TextView> textViews(View view, List<TextView> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (view instanceof TextView) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                textViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** Calls the stand-in directly at /v1/PATH for pharmacy 1001, as another client would. */
    public static JSONObject http(String method, String path, String userToken, JSONObject body) throws Exception {
        String base = RuntimeEnvironment.getApplication().getString(R.string.rx_webservice_url);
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
        return text.startsWith("[") ? new JSONObject().put("list", new JSONArray(text)) : new JSONObject(text);
    }
}
