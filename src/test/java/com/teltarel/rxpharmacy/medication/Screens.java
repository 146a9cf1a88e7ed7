package com.teltarel.rxpharmacy.medication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import api.ErrorListener;
import api.JsonRequest;
import api.PharmacyInfoRequest;
import api.RequestError;
import api.RequestQueueManager;
import api.SessionRequest;
import api.ResponseListenerAdapter;
import testsupport.Ui;

/**
 * Signs the seeded user in through the app's own requests (the pharmacy's configuration, then an
 * e-mail session, as the search and sign-in screens send them), and small steps through screens.
 * Screens opened here are closed by {@link #closeAll()}, so that their loaders stop reloading
 * when a later test changes the data.
 */
public final class Screens {
    public static final String PHARMACY_ID = "1001";

    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    private Screens() {
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPEN.add(controller);
        return controller.get();
    }

    public static void closeAll() {
        for (ActivityController<?> controller : OPEN) {
            controller.pause().stop().destroy();
        }
        OPEN.clear();
    }

    public static void signIn(Activity activity) {
        final AtomicReference<String> result = new AtomicReference<>();
        RequestQueueManager.getInstance().addRequest(activity, new PharmacyInfoRequest(activity, PHARMACY_ID,
                new JsonRequest.ResponseListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean forcedUpdate) {
                        result.set("ok");
                    }

                    @Override
                    public void onError(VolleyError error) {
                        result.set("config failed: " + error);
                    }
                }));
        Ui.waitUntil("pharmacy config", () -> result.get() != null);
        assertEquals("ok", result.get());
        result.set(null);
        RequestQueueManager.getInstance().addRequest(activity, new SessionRequest(activity, PHARMACY_ID,
                "pat@example.com", "Refill#2024", new ResponseListenerAdapter<Void>("test", new ErrorListener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        result.set("ok");
                    }

                    @Override
                    public void onError(RequestError e) {
                        result.set("sign-in failed: " + e.getMessage());
                    }
                })));
        Ui.waitUntil("sign-in", () -> result.get() != null);
        assertEquals("ok", result.get());
    }

    /** Starts the screen that {@code from} asked for last, checking that it is a {@code type}. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /** Taps the list's row at {@code position} (none if negative), once the list holds {@code count} rows. */
    public static void tapRow(RecyclerView list, int count, int position) {
        Ui.waitUntil(count + " rows", () -> list.getAdapter().getItemCount() == count);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        if (position >= 0) {
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
        }
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether a view of the activity's window shows this text, such as a snackbar's. */
    public static boolean shows(Activity activity, int textRes) {
        return shows(activity.getWindow().getDecorView(), activity.getString(textRes));
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
