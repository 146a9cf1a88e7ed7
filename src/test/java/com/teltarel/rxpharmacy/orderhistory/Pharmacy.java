package com.teltarel.rxpharmacy.orderhistory;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import api.ErrorListener;
import api.JsonRequest;
import api.PharmacyInfoRequest;
import api.RegisteredRefillRequest;
import api.RequestError;
import api.RequestQueueManager;
import api.ResponseListenerAdapter;
import api.SessionRequest;
import app.db.PharmacyDao;
import app.db.RxDatabaseHelper;
import app.db.RxDatabaseQueries;
import app.model.Account2;
import app.model.ObjectItem;
import app.model.Prescription;
import app.model.Profile;
import loaders.DataLoader;
import testsupport.Ui;

/**
 * Brings the app to the state the screens under test start from, through the app's own requests
 * against the stand-in: the seeded pharmacy loaded, the seeded account signed in, refills placed.
 */
public final class Pharmacy {

    private Pharmacy() {
    }

    /**
     * Drops the database and request queue that an earlier test in this JVM left in the app's
     * singletons, so that this test's app starts with empty storage, and forgets the loaders of
     * that test's screens, which would otherwise load and send requests again on every change.
     */
    public static void freshStorage() {
        Context app = RuntimeEnvironment.getApplication();
        try {
            Field started = DataLoader.class.getDeclaredField("STARTED");
            started.setAccessible(true);
            synchronized (started.get(null)) {
                ((Set<?>) started.get(null)).clear();
            }
            synchronized (RxDatabaseHelper.class) {
                instance(RxDatabaseHelper.class).set(null, null);
                app.deleteDatabase("RxDatabase.db");
                RxDatabaseHelper.getInstance(app);
            }
            instance(RequestQueueManager.class).set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field instance(Class<?> type) throws NoSuchFieldException {
        Field instance = type.getDeclaredField("instance");
        instance.setAccessible(true);
        return instance;
    }

    /** Loads pharmacy 1001's configuration, as MainActivity does for a chosen pharmacy. */
    public static void load(Activity activity) {
        Result<Boolean> result = new Result<>();
        send("pharmacy config", new PharmacyInfoRequest(activity, "1001", result), result, activity);
    }

    /** Signs in with the given credentials, as the sign-in screen does. */
    public static Account2 signIn(Activity activity, String email, String password) {
        AtomicReference<Object> result = new AtomicReference<>();
        SessionRequest request = new SessionRequest(activity, "1001", email, password,
                new ResponseListenerAdapter<Void>("SignInRequest", new ErrorListener<Void>() {
                    @Override
                    public void onResponse(Void value) {
                        result.set("ok");
                    }

                    @Override
                    public void onError(RequestError error) {
                        result.set(error);
                    }
                }));
        RequestQueueManager.getInstance().addRequest(activity.getApplicationContext(), request);
        Ui.waitUntil("sign-in", () -> result.get() != null);
        if (!"ok".equals(result.get())) {
            throw new AssertionError("sign-in failed: " + result.get());
        }
        return RxDatabaseQueries.loadAccount(db(activity));
    }

    /** Requests a pick-up refill of the account holder's prescription with this number. */
    public static void refill(Activity activity, Account2 account, String rxNumber) {
        SQLiteDatabase db = db(activity);
        Profile profile = RxDatabaseQueries.loadProfilesForAccount(db, account).get(0);
        ArrayList<Prescription> chosen = new ArrayList<>();
        for (Prescription medication : RxDatabaseQueries.loadMedicationsByProfile(db, account).get(profile.getProfileId())) {
            if (rxNumber.equals(medication.getRxNumber())) {
                chosen.add(medication);
            }
        }
        ObjectItem order = new ObjectItem(account);
        order.setPayment(profile);
        order.setDestination(PharmacyDao.getLocations(db, PharmacyDao.getPharmacy(db)).get(0));
        order.setSelections(chosen);
        order.setDeliveryMethodId(0);
        Result<String> result = new Result<>();
        send("refill", new RegisteredRefillRequest(activity, account, order, result), result, activity);
    }

    private static void send(String what, Request<?> request, Result<?> result, Activity activity) {
        RequestQueueManager.getInstance().addRequest(activity.getApplicationContext(), request);
        Ui.waitUntil(what, () -> result.done);
        if (result.error != null) {
            throw new AssertionError(what + " failed", result.error);
        }
    }

    private static final class Result<T> implements JsonRequest.ResponseListener<T> {
        volatile boolean done;
        volatile VolleyError error;

        @Override
        public void onResponse(T response) {
            done = true;
        }

        @Override
        public void onErrorResponse(VolleyError e) {
            error = e;
            done = true;
        }
    }

    public static SQLiteDatabase db(Activity activity) {
        return RxDatabaseHelper.getInstance(activity).getReadableDatabase();
    }

    public static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }
}
