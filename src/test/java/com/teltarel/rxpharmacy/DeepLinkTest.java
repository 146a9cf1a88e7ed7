/*
 * Checks that MainActivity, opened from a view intent, handles a Branch link. It selects pharmacy
 * 1002, holds navigation until the terms are accepted, then opens the survey named in nav_to, and
 * the stub service records exactly one install event. ShadowBranch replaces Branch.initSession so
 * that the app's listener receives the test's link JSON on the main looper.
 */
package com.teltarel.rxpharmacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Steps.texts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.teltarel.rxpharmacy.survey.SurveyActivity;

import io.branch.referral.Branch;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

import testsupport.Steps;
import testsupport.StubService;
import testsupport.Ui;

/**
 * A Branch link opens the app. The shadow stands for the Branch SDK's session: it hands the app's
 * listener the link's data, as the SDK does once its server has matched the click.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeepLinkTest.ShadowBranch.class)
public class DeepLinkTest {
    @Rule
    public StubService service = new StubService();

    @Implements(Branch.class)
    public static class ShadowBranch {
        /**
         * Static so the test can set it before the activity starts; initSession reads it when the
         * session opens, and it stays set for later tests in this class.
         */
        static JSONObject link;

        @Implementation
        protected boolean initSession(Branch.BranchReferralInitListener listener, Uri data, Activity activity) {
            // Posting instead of calling directly delivers the link after initSession has
            // returned, as an asynchronous callback would; the test's idling runs the post.
            new Handler(Looper.getMainLooper()).post(() -> listener.onInitFinished(link, null));
            return true;
        }
    }

    @Test
    public void linkSelectsPharmacyOpensTargetAndReportsInstallOnce() throws Exception {
        ShadowBranch.link = new JSONObject("{\"+clicked_branch_link\":true,\"PharmacyId\":\"1002\",\"nav_to\":"
                + "{\"activity\":\"survey\",\"data\":{\"content_id\":\"med-review\",\"content_summary\":\"s\","
                + "\"content_title\":\"Medication review\",\"account_message\":\"m\"}}}");
        MainActivity main = Steps.open(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("pharmacy://open")));
        AlertDialog terms = Steps.dialog("terms");
        // Until the terms are accepted, nothing has been started, not even the pharmacy search.
        assertNull("no search", shadowOf(main).getNextStartedActivity());
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(SurveyActivity.class.getName(), Steps.nextIntent().getComponent().getClassName());
        // The main window shows the name of the pharmacy the link selected.
        assertEquals(true, texts(main.getWindow().getDecorView()).contains("Riverside Apothecary"));
        // Twenty idle passes let queued work and sends finish so that the event count is final; a
        // second install report would push it above one.
        for (int i = 0; i < 20; i++) {
            Ui.idle();
        }
        List<JSONObject> events = service.server().events();
        assertEquals(events.toString(), 1, events.size());
        JSONObject event = events.get(0).getJSONObject("eventData");
        assertEquals("1002", event.getString("pharmacyId"));
        assertEquals("Branch.io", event.getString("loadType"));
        // postalCode carries a location id here, taken from the first location of the linked
        // pharmacy.
        assertEquals("the first location becomes the default", "L200", event.getString("postalCode"));
    }
}
