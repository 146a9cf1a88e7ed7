package com.teltarel.rxpharmacy.refill;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;

import java.lang.reflect.Field;

import api.ErrorListener;
import api.JsonRequest;
import api.PharmacyInfoRequest;
import api.RequestError;
import api.RequestQueueManager;
import api.ResponseListenerAdapter;
import api.SessionRequest;
import app.db.RxDatabaseHelper;
import app.guest.form.RefillCart;
import refill.RefillSession;
import org.robolectric.RuntimeEnvironment;

import testsupport.Ui;

/**
 * Refill tests' helpers: the pharmacy and the seeded account set up through the app's own
 * requests, and looks at what a screen shows.
 */
public final class RefillTesting {

    private RefillTesting() {
    }

    /**
     * Robolectric keeps the app's static singletons from one test to the next, while each test
     * gets a fresh file system: the open database, the request queue (with requests of the last
     * test still in flight), the refill session and the cart are dropped so that the app starts
     * clean.
     */
    public static void freshApp() throws Exception {
        Field queue = RequestQueueManager.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        Object running = queue.get(RequestQueueManager.getInstance());
        if (running != null) {
            ((RequestQueue) running).stop();
        }
        Field database = RxDatabaseHelper.class.getDeclaredField("instance");
        database.setAccessible(true);
        if (database.get(null) != null) {
            ((RxDatabaseHelper) database.get(null)).close();
        }
        for (Class<?> type : new Class<?>[] {RequestQueueManager.class, RxDatabaseHelper.class,
                RefillSession.class, RefillCart.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Loads pharmacy 1001 and, with an e-mail, signs its seeded account in. */
    public static void setUp(Activity activity, String email) {
        boolean[] done = new boolean[2];
        RequestQueueManager.getInstance().addRequest(activity, new PharmacyInfoRequest(activity, "1001",
                new JsonRequest.ResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean update) {
                        done[0] = true;
                    }
                }));
        Ui.waitUntil("pharmacy", () -> done[0]);
        if (email == null) {
            return;
        }
        RequestQueueManager.getInstance().addRequest(activity, new SessionRequest(activity, "1001", email,
                "Refill#2024", new ResponseListenerAdapter<Void>("test", new ErrorListener<Void>() {
                    @Override
                    public void onResponse(Void v) {
                        done[1] = true;
                    }

                    @Override
                    public void onError(RequestError e) {
                        throw new AssertionError(e.getMessage());
                    }
                })));
        Ui.waitUntil("session", () -> done[1]);
    }

    /**
     * Waits for the app to start a screen of this class and returns its intent (screens started
     * meanwhile by other parts of the app, such as the phone onboarding, are passed over).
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

    /** Lays a list out so that its rows exist; returns its rows' views. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 5000);
        return list.getChildAt(position);
    }

    /** Taps the row whose view of this id shows text starting so. */
    public static void tap(RecyclerView list, int id, String start) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (text(row(list, i), id).startsWith(start)) {
                row(list, i).performClick();
                return;
            }
        }
        throw new AssertionError("No row shows " + start);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** True when a view in the activity's window shows this text (snackbars included). */
    public static boolean shows(Activity activity, int stringId) {
        return find(activity.getWindow().getDecorView(), activity.getString(stringId));
    }

    private static boolean find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
