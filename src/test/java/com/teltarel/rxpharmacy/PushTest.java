package com.teltarel.rxpharmacy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OneSignal;
import com.teltarel.rxpharmacy.notification.RxNotificationService;
import com.teltarel.rxpharmacy.inbox.InboxActivity;
import com.teltarel.rxpharmacy.refill.RefillActivity;
import com.teltarel.rxpharmacy.settings.SettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.List;

import api.RequestError;
import api.ErrorListener;
import api.RequestQueueManager;
import api.ResponseListenerAdapter;
import api.SessionRequest;
import navigation.RefillNavigationTarget;
import testsupport.StubService;
import testsupport.Ui;

/**
 * Pushes reach RxNotificationService the way the push SDK hands them on (its extender service's
 * work, with the payload's title, body and JSON data); tapping the notification starts
 * MainActivity, which opens the target once the pharmacy is loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public StubService service = new StubService();

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void refillPushOpensRefillsForTheProfile() throws Exception {
        home("62701");
        push("{\"activity\":\"time_to_refill\"}");
        assertEquals("a refill push without data shows nothing", 0, notifications().size());
        Intent target = tap(push("{\"activity\":\"time_to_refill\",\"data\":{\"patient_profile_id\":\"P9\"}}"));
        assertEquals(RefillActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("P9", RefillNavigationTarget.fromIntent2(target).getPatientProfileId());
    }

    @Test
    public void settingsPushOpensSettingsAndTagsNameThePharmacy() throws Exception {
        home("62701");
        OneSignal.getTags(tags -> assertEquals("1002", tags.optString("PharmacyId")));
        Intent target = tap(push("{\"activity\":\"settings\"}"));
        assertEquals(SettingsActivity.class.getName(), target.getComponent().getClassName());
    }

    @Test
    public void inboxMessagePushOpensTheMembersInbox() throws Exception {
        MainActivity main = home("60601");
        SessionRequest signIn = new SessionRequest(main, "1001", "pat@example.com", "Refill#2024",
                new ResponseListenerAdapter<Void>("SignIn", new ErrorListener<Void>() {
                    @Override
                    public void onResponse(Void value) {
                    }

                    @Override
                    public void onError(RequestError e) {
                        throw new AssertionError(e);
                    }
                }));
        RequestQueueManager.getInstance().addRequest(app, signIn);
        agreeToTerms();
        Intent target = tap(push("{\"activity\":\"inbox_message\",\"data\":{\"patient_profile_id\":\"P3\","
                + "\"location_id\":\"L100\",\"inbox_conversation_id\":\"C1\",\"subject\":\"Your refill\","
                + "\"web_url\":\"http://127.0.0.1/message\"}}"));
        assertEquals(InboxActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("P3", target.getStringExtra("rxpharmacy.inbox.PROFILE_ID"));
    }

    /** Picks the pharmacy that the postal code finds, as a user would. */
    private MainActivity home(String postalCode) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = StartupTest.search(StartupTest.openSearch(main), postalCode);
        Ui.waitUntil("results", () -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        if (!"60601".equals(postalCode)) {
            agreeToTerms();
        }
        return main;
    }

    private static void agreeToTerms() {
        Ui.waitUntil("terms", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private Notification push(String data) throws Exception {
        int before = notifications().size();
        RxNotificationService pushService = Robolectric.buildService(RxNotificationService.class).create().get();
        Method work = NotificationExtenderService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(pushService, new Intent().putExtra("title", "Pharmacy").putExtra("body", "News for you").putExtra("data", data));
        List<Notification> posted = notifications();
        return posted.size() > before ? posted.get(posted.size() - 1) : null;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Taps the notification and returns the screen that the new MainActivity opens. */
    private Intent tap(Notification notification) throws Exception {
        assertEquals("rxpharmacy.notification.MISCELLANEOUS_CHANNEL_ID", notification.getChannelId());
        notification.contentIntent.send();
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent[] next = new Intent[1];
        Ui.waitUntil("target", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        return next[0];
    }
}
