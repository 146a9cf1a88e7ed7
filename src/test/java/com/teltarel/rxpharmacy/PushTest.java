/*
 * Drives push handling from payload to opened screen. home picks a pharmacy through search. push
 * feeds a payload into RxNotificationService by calling the extender's private onHandleWork
 * through reflection, then returns the newly posted notification. tap sends that notification's
 * content intent and returns the screen the new MainActivity opens. Posted notifications are read
 * from the shadow NotificationManager, and push returns the last one only when the count grew,
 * else null.
 */
package com.teltarel.rxpharmacy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OneSignal;
import com.teltarel.rxpharmacy.notification.RxNotificationService;
import com.teltarel.rxpharmacy.inbox.InboxActivity;
import com.teltarel.rxpharmacy.refill.RefillActivity;
import com.teltarel.rxpharmacy.search.SearchActivity;
import com.teltarel.rxpharmacy.settings.SettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;

import navigation.RefillNavigationTarget;
import testsupport.Steps;
import testsupport.StubService;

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
        // For any postal code other than 60601, home also accepts the terms dialog right after the
        // pick.
        home("62701");
        push("{\"activity\":\"time_to_refill\"}");
        // A refill push without a patient profile posts nothing, so push returns null here.
        assertEquals("a refill push without data shows nothing", 0, notifications().size());
        Notification forP9 = push("{\"activity\":\"time_to_refill\",\"data\":{\"patient_profile_id\":\"P9\"}}");
        // A later push for another member leaves the earlier notification's target as it was.
        SystemClock.sleep(10);
        push("{\"activity\":\"time_to_refill\",\"data\":{\"patient_profile_id\":\"P8\"}}");
        // Tapping the earlier P9 notification must still target P9 after the P8 push.
        Intent target = tap(forP9);
        assertEquals(RefillActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("P9", RefillNavigationTarget.fromIntent2(target).getPatientProfileId());
    }

    @Test
    public void settingsPushOpensSettingsAndTagsNameThePharmacy() throws Exception {
        home("62701");
        // The assertion runs inside the tags callback: the PharmacyId tag must be 1002, the
        // pharmacy picked for 62701.
        OneSignal.getTags(tags -> assertEquals("1002", tags.optString("PharmacyId")));
        Intent target = tap(push("{\"activity\":\"settings\"}"));
        assertEquals(SettingsActivity.class.getName(), target.getComponent().getClassName());
    }

    @Test
    public void inboxMessagePushOpensTheMembersInbox() throws Exception {
        home("60601");
        Steps.signIn();
        // For 60601 the terms dialog is accepted here, after sign-in, because home skipped it for
        // that code.
        agreeToTerms();
        Intent target = tap(push("{\"activity\":\"inbox_message\",\"data\":{\"patient_profile_id\":\"P3\","
                + "\"location_id\":\"L100\",\"inbox_conversation_id\":\"C1\",\"subject\":\"Your refill\","
                + "\"web_url\":\"http://127.0.0.1/message\"}}"));
        assertEquals(InboxActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("P3", target.getStringExtra("rxpharmacy.inbox.PROFILE_ID"));
    }

    /** Picks the pharmacy that the postal code finds, as a user would. */
    private static void home(String postalCode) {
        Steps.open(MainActivity.class, null);
        StartupTest.pickFirst(Steps.next(SearchActivity.class), postalCode);
        // 60601 is the one code whose terms dialog is left open, so callers can accept it later.
        if (!"60601".equals(postalCode)) {
            agreeToTerms();
        }
    }

    private static void agreeToTerms() {
        Steps.dialog("terms").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private Notification push(String data) throws Exception {
        // The count taken before the push tells whether this call posted anything.
        int before = notifications().size();
        RxNotificationService pushService = Robolectric.buildService(RxNotificationService.class).create().get();
        // onHandleWork is declared on NotificationExtenderService, not on the subclass, so it is
        // looked up on that class and made accessible before it is invoked.
        Method work = NotificationExtenderService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        // The payload arrives in the title, body and data extras, with data holding the JSON
        // string.
        work.invoke(pushService, new Intent().putExtra("title", "Pharmacy").putExtra("body", "News for you").putExtra("data", data));
        List<Notification> posted = notifications();
        return posted.size() > before ? posted.get(posted.size() - 1) : null;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Taps the notification and returns the screen that the new MainActivity opens. */
    private Intent tap(Notification notification) throws Exception {
        // Every notification tapped must be posted on the miscellaneous channel.
        assertEquals("rxpharmacy.notification.MISCELLANEOUS_CHANNEL_ID", notification.getChannelId());
        // Sending the PendingIntent starts a new MainActivity; once it is fetched, the activity it
        // starts for the target is read from nextIntent.
        notification.contentIntent.send();
        MainActivity main = Steps.next(MainActivity.class);
        return Steps.nextIntent();
    }
}
