/*
 * Walks the settings and content screens reached from the home tabs under Robolectric, asserting
 * the text of laid-out rows and the activity each click starts. The row helper polls a
 * RecyclerView until a child's texts contain a string. home chooses a pharmacy, opens MainActivity
 * and accepts the terms dialog. Most tests chain these helpers with Steps.next to catch each
 * started activity. The last two tests also sign in and, in the last, change the account on the
 * rule's server directly before checking what the screens show.
 */
package com.teltarel.rxpharmacy.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Steps.next;
import static testsupport.Steps.text;
import static testsupport.Steps.texts;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pocketrx.family_drug20160922095111.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.coupon.CouponActivity;
import com.teltarel.rxpharmacy.faq.FAQActivity;
import com.teltarel.rxpharmacy.faq.FAQDetailActivity;
import com.teltarel.rxpharmacy.landing.PromotionsActivity;
import com.teltarel.rxpharmacy.location.LocationActivity;
import com.teltarel.rxpharmacy.news.NewsActivity;
import com.teltarel.rxpharmacy.news.NewsArticleActivity;
import com.teltarel.rxpharmacy.survey.SurveyActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import app.config.AnalyticsManager;
import app.model.SurveyNavData;
import testsupport.Steps;
import testsupport.StubService;
import testsupport.Ui;

/**
 * The tall 360 by 1280 dp screen lets each RecyclerView lay out more rows at once, so row can find
 * entries without scrolling.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class SettingsScreensTest {
    @Rule
    public StubService service = new StubService();

    /** The row of a list that shows the given text, once the list has laid it out. */
    static View row(RecyclerView list, String text) {
        // The lambda cannot assign a local, so the match is kept in an AtomicReference; if several
        // rows match, the last child scanned wins.
        AtomicReference<View> found = new AtomicReference<>();
        // The texts are matched with contains, so a shorter string also matches any row whose
        // texts include it.
        Ui.waitUntil("row " + text, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) {
                    found.set(list.getChildAt(i));
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    /** The home tabs of a pharmacy, with its terms accepted. */
    private static MainActivity home(String pharmacyId) {
        // The terms are accepted through the dialog, and home returns only when the bottom
        // navigation shows.
        Steps.choosePharmacy(pharmacyId);
        MainActivity main = Steps.open(MainActivity.class, null);
        Steps.dialog("terms").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitUntil("home tabs", () -> main.findViewById(R.id.bottomNav).isShown());
        return main;
    }

    @Test
    public void moreTabSettingsReachFaqDetailAndAboutCredits() {
        MainActivity main = home("1002");
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.menuMore);
        // The More tab's list may not exist right after the tab is selected, so its presence is
        // awaited before the settings row is searched.
        Ui.waitUntil("more tab", () -> main.findViewById(R.id.recycler_view) != null);
        row(main.findViewById(R.id.recycler_view), main.getString(R.string.settings_title)).performClick();
        SettingsActivity settings = next(SettingsActivity.class);

        // The FAQ detail must show the reset-password description. The same settings activity then
        // leads to About through its about row.
        settings.findViewById(R.id.tech_support_row).performClick();
        FAQActivity faq = next(FAQActivity.class);
        faq.findViewById(R.id.reset_password_row).performClick();
        FAQDetailActivity detail = next(FAQDetailActivity.class);
        assertEquals(detail.getString(R.string.faq_reset_password_description), text(detail, R.id.faq_description_text_view));

        settings.findViewById(R.id.about_row).performClick();
        AboutActivity about = next(AboutActivity.class);
        // version_name_label is a format string, filled here with the expected version name.
        assertEquals(about.getString(R.string.version_name_label, "4.0.1"), text(about, R.id.version_name));
        about.findViewById(R.id.credits_button).performClick();
        next(CreditsActivity.class);
    }

    @Test
    public void locationsListTheSeededLocationsWithHours() {
        Steps.choosePharmacy("1001");
        // Each row's texts come back joined, so one contains check can cover lines of the address,
        // the phone and single days' hours.
        LocationActivity activity = Steps.open(LocationActivity.class, null);
        RecyclerView list = activity.findViewById(R.id.location_fragment);
        String downtown = texts(row(list, "Maple Street Pharmacy Downtown"));
        // The row text is passed as the assertion message, so a failure shows what the row held.
        assertTrue(downtown, downtown.contains("120 N Michigan Ave\nSuite 2\nChicago, IL 60601"));
        assertTrue(downtown, downtown.contains("(312) 555-0142"));
        assertTrue(downtown, downtown.contains("Monday  8:00 AM - 8:00 PM"));
        assertTrue(downtown, downtown.contains("Saturday  9:00 AM - 5:00 PM"));
        String lincolnPark = texts(row(list, "Maple Street Pharmacy Lincoln Park"));
        assertTrue(lincolnPark, lincolnPark.contains("Friday  9:00 AM - 6:00 PM"));
        // The second location must list no Saturday hours at all.
        assertTrue(lincolnPark, !lincolnPark.contains("Saturday"));
    }

    @Test
    public void newsListsACategorysArticlesAndOpensOne() throws Exception {
        NewsActivity activity = Steps.open(NewsActivity.class, null);
        RecyclerView list = activity.findViewById(R.id.article_list);
        // An article of the unfiltered list is awaited before the filter is opened.
        row(list, "Flu season checklist");
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        AlertDialog categories = Steps.dialog("categories");
        // The category dialog fills its list after it opens, so the count of 3 is awaited;
        // position 1 is the category then chosen.
        Ui.waitUntil("categories", () -> categories.getListView().getCount() == 3);
        assertEquals("Heart Health", categories.getListView().getItemAtPosition(1));
        shadowOf(categories.getListView()).performItemClick(1);
        // After filtering, two rows remain, and none of them is the article seen before filtering.
        Ui.waitUntil("heart articles", () -> list.getChildCount() == 2 && !texts(list).contains("Flu season"));
        row(list, "Walking for your heart").performClick();
        NewsArticleActivity article = next(NewsArticleActivity.class);
        String url = shadowOf((android.webkit.WebView) article.findViewById(R.id.webview)).getLastLoadedUrl();
        // The article URL is the news base URL plus the article's path segment and
        // hideBanner=true.
        assertEquals(activity.getString(R.string.rx_news_url) + "/walking-for-your-heart?hideBanner=true", url);
    }

    @Test
    public void promotionsListOnlyTheCurrentOnesAndOpenACoupon() {
        Steps.signIn();
        MainActivity main = home("1001");
        View current = main.findViewById(R.id.message);
        // The home screen's message view appears once a current promotion is loaded, and tapping
        // it opens the promotions list.
        Ui.waitUntil("current promotion", current::isShown);
        current.performClick();
        PromotionsActivity activity = next(PromotionsActivity.class);
        RecyclerView list = activity.findViewById(R.id.promotion_recycler_view);
        View flu = row(list, "Flu shots are here.");
        // Exactly one row must be listed, since only current promotions may appear.
        assertEquals(1, list.getChildCount());
        flu.performClick();
        CouponActivity coupon = next(CouponActivity.class);
        // The coupon screen fills its message after opening, so its start is awaited.
        Ui.waitUntil("coupon", () -> text(coupon, R.id.message).startsWith("Flu shots are here."));
    }

    @Test
    public void aSurveyPageOpensForTheProfile() throws Exception {
        Steps.choosePharmacy("1001");
        Steps.signIn();
        // The navigation JSON names the survey activity, plus the content id, title, summary and
        // account message it shows.
        JSONObject nav = new JSONObject().put("activity", "survey").put("data", new JSONObject()
                .put("content_id", "med-review").put("content_title", "Medication review")
                .put("content_summary", "Tell us how your medicines are working for you.")
                .put("account_message", "Sign in and verify your account to answer."));
        // Steps.host supplies an activity to navigate from; SurveyNavData starts the survey screen
        // from it.
        Activity host = Steps.host();
        new SurveyNavData(nav).navigate(host, null);
        SurveyActivity survey = next(SurveyActivity.class);
        assertEquals("Medication review", text(survey, R.id.header));
        View start = survey.findViewById(R.id.start_survey_button);
        // The start button is awaited until it becomes visible after sign-in.
        Ui.waitUntil("signed in", () -> start.getVisibility() == View.VISIBLE);
        start.performClick();
        android.webkit.WebView web = survey.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL carries the content id in its path and the patient profile as a query parameter.
        assertTrue(url, url.contains("/v1/content/med-review?patientProfileIdentifier="));
        // The page as the web view fetches it with the headers the screen gives it.
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        // Each additional header the screen handed to the web view is set on the plain
        // HttpURLConnection.
        shadowOf(web).getLastAdditionalHttpHeaders().forEach(page::setRequestProperty);
        // The whole page body is read as UTF-8 and must name the signed-in profile's patient.
        String html = new String(page.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(html, html.contains("For Pat Doe"));
    }

    @Test
    public void contactThePharmacyDialsTheProfilesLocation() throws Exception {
        Steps.choosePharmacy("1001");
        AnalyticsManager.getInstance().setConfig(false);
        // Signs in over HTTP to get a session token, then takes the first profile's id from the
        // account stored on the rule's server.
        String token = Steps.http("POST", "user/session", null,
                new JSONObject().put("emailAddress", "pat@example.com").put("password", "Refill#2024")).getString("UserToken");
        String profileId = service.server().account("pat@example.com").getJSONObject("accountDetails")
                .getJSONArray("profiles").getJSONObject(0).getString("patientProfileIdentifier");
        // The profile's default location becomes L101, so the contact screen should show that
        // location's phone number.
        Steps.http("PUT", "user/profile", token, new JSONObject()
                .put("patientProfileIdentifier", profileId).put("defaultLocationIdentifier", "L101"));
        Steps.signIn();
        // A dialer activity with an ACTION_DIAL filter for tel URIs is registered, so the package
        // manager can resolve the dial intent.
        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(dialer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(dialer, dial);

        SettingsActivity settings = Steps.open(SettingsActivity.class, null);
        // The sign-out row becomes visible once the screen sees the signed-in state, which is
        // awaited before opening contact.
        Ui.waitUntil("signed in", () -> settings.findViewById(R.id.sign_out_row).getVisibility() == View.VISIBLE);
        settings.findViewById(R.id.contact_pharmacy_row).performClick();
        ContactPharmacyActivity contact = next(ContactPharmacyActivity.class);
        Ui.waitUntil("location", () -> "(773) 555-0160".equals(text(contact, R.id.phone_number)));
        contact.findViewById(R.id.phone_number).performClick();
        // The tap must start ACTION_DIAL with the shown number as a tel URI, formatting kept.
        Intent call = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:(773) 555-0160", call.getDataString());
    }
}
