/*
 * Robolectric tests that drive the inbox screens end to end against the fake server held by the
 * StubService rule. They sign in through the shared Steps helpers and create conversations by
 * direct API request. Then they open activities and tap views, polling with Ui.waitUntil until
 * both the screen and the server's recorded messages, profiles and headers reach the expected
 * state. The static helpers signIn, syncInBackground, startConversation and openConversation are
 * package-visible. startConversation and the inbox screens depend on the account that signIn
 * leaves in place, so every test calls signIn first.
 */
package com.teltarel.rxpharmacy.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Steps.account;
import static testsupport.Steps.dialog;
import static testsupport.Steps.next;
import static testsupport.Steps.text;
import static testsupport.Steps.type;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.pocketrx.family_drug20160922095111.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.db.asynctask.GetConversationsIntentService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import api.CreateConversationRequest;
import api.GetConversationsRequest;
import api.PatientProfileRequest;
import api.RequestQueueManager;
import app.model.Profile;
import testsupport.Steps;
import testsupport.StubService;
import testsupport.Ui;

/**
 * The inbox against the stand-in: conversations, messages, attachments, the profile phone and
 * messaging consent, the background sync and the unread badge.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    @Rule
    public StubService service = new StubService();

    /**
     * The Robolectric application is the Context for enqueuing work, system services, the package
     * manager and string resources.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Picks pharmacy 1001 and signs the seeded account in, then syncs as sign-in does. */
    static void signIn() throws Exception {
        // Pharmacy 1001 is chosen before sign-in; the web page test later expects PharmacyId=1001
        // in the Authorization header built from this choice.
        Steps.choosePharmacy("1001");
        Steps.signIn();
        // Ends with exactly one GetConversationsRequest finished, so each test starts from an
        // account whose conversations were fetched once.
        syncInBackground();
    }

    /** Enqueues the background sync and runs its work as the job scheduler would. */
    static void syncInBackground() throws Exception {
        // enqueueWork only schedules a JobScheduler job; the next assertion proves the expected
        // job id is pending, and the work itself is then run by hand below.
        GetConversationsIntentService.enqueueWork(app());
        assertNotNull(app().getSystemService(JobScheduler.class).getPendingJob(1843));
        // Building through Robolectric runs the service's onCreate before onHandleWork is invoked
        // on it.
        GetConversationsIntentService sync = Robolectric.buildService(GetConversationsIntentService.class).create().get();
        // A one-element array gives the listener lambda a mutable counter, since captured locals
        // must be effectively final.
        final int[] synced = new int[1];
        RequestQueue queue = RequestQueueManager.getInstance().getRequestQueue(app());
        // Only finished GetConversationsRequest instances are counted, so other traffic on the
        // shared queue does not satisfy the wait; casting to Object lets the instanceof check
        // compile whatever the request's type parameter.
        RequestQueue.RequestFinishedListener<Object> counter = request -> {
            if ((Object) request instanceof GetConversationsRequest) {
                synced[0]++;
            }
        };
        // Registered before the work runs, so a request that finishes quickly is still counted.
        queue.addRequestFinishedListener(counter);
        // onHandleWork is not public, so it is called reflectively with an empty Intent; it runs
        // on the test thread as the scheduled job would.
        ReflectionHelpers.callInstanceMethod(sync, "onHandleWork", ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()));
        // The request completes asynchronously on the queue, so the test polls until the counter
        // reaches one.
        Ui.waitUntil("sync", () -> synced[0] == 1);
        // Removing the listener keeps repeated calls (signIn, then again inside a test) from
        // leaving stale counters on the shared queue.
        queue.removeRequestFinishedListener(counter);
    }

    /**
     * Creates a conversation for profile P3 at location L100 through the API rather than the form,
     * using account() for credentials; returns the id that Steps.call hands back from the
     * request's listener.
     */
    static String startConversation(String subject, String text) {
        return Steps.<String>call("conversation", listener -> new CreateConversationRequest(
                Steps.host(), account(), "P3", "L100", subject, text, listener));
    }

    /**
     * Starts the thread from the host activity and returns the activity Robolectric recorded as
     * started next.
     */
    static MessageListActivity openConversation(String conversationId) {
        MessageListActivity.start(Steps.host(), conversationId);
        return next(MessageListActivity.class);
    }

    /**
     * Reads the server's stored patient object for a profile id in the seeded account, so
     * assertions check what the server saved rather than what the screen shows; an unknown id
     * fails the test.
     */
    private JSONObject patient(String profileId) throws Exception {
        JSONArray profiles = service.server().account("pat@example.com").getJSONObject("accountDetails").getJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            if (profiles.getJSONObject(i).getString("patientProfileIdentifier").equals(profileId)) {
                return profiles.getJSONObject(i).getJSONObject("patient");
            }
        }
        throw new AssertionError("no profile " + profileId);
    }

    @Test
    public void startConversationAndSendMessage() throws Exception {
        signIn();
        InboxActivity inbox = Steps.open(InboxActivity.class, InboxActivity.createIntent(Steps.host(), "P3"));
        View create = inbox.findViewById(R.id.create_conversation_button);
        // The inbox shows the create button asynchronously, so visibility is polled before
        // clicking.
        Ui.waitUntil("create button", create::isShown);
        create.performClick();

        CreateConversationActivity form = next(CreateConversationActivity.class);
        // Typing and sending wait until the form's loaders have finished loading the profiles.
        Ui.waitUntil("profiles loaded", () -> !form.getSupportLoaderManager().hasRunningLoaders());
        type(form, R.id.subject_input, "Refill question");
        type(form, R.id.message_input, "Is my refill ready?");
        form.findViewById(R.id.send_button).performClick();
        // The form starts the thread activity only after the send completes, which is the signal
        // that the server now holds the conversation.
        Ui.waitUntil("conversation opened", () -> shadowOf(form).peekNextStartedActivity() != null);
        List<String> ids = service.server().conversationIds("P3");
        // Exactly one conversation for P3 shows the send created it once.
        assertEquals(1, ids.size());
        assertTrue(form.isFinishing());

        MessageListActivity thread = next(MessageListActivity.class);
        RecyclerView list = thread.findViewById(R.id.message_list);
        // The thread first shows only the opening message typed in the form.
        Ui.waitUntil("first message", () -> list.getChildCount() == 1);
        assertEquals("Refill question", thread.getSupportActionBar().getTitle().toString());
        type(thread, R.id.message_input, "Also, can I pick it up today?");
        thread.findViewById(R.id.send_button).performClick();
        // Two stored messages means the follow-up reached the server after the opening one.
        Ui.waitUntil("message sent", () -> service.server().messages(ids.get(0)).size() == 2);
        assertEquals("Also, can I pick it up today?", service.server().messages(ids.get(0)).get(1).optString("content"));
        Ui.waitUntil("message shown", () -> list.getChildCount() == 2);
        // The new row must come from the send itself, since the inbox polls only every ten
        // seconds.
        assertEquals("shown before the next poll", "Also, can I pick it up today?", text(list.getChildAt(1), R.id.message));
        // A successful send clears the input.
        assertEquals("", text(thread, R.id.message_input));
    }

    @Test
    public void pharmacyMessageIsPolledMarkedViewedAndClearsBadge() throws Exception {
        signIn();
        String conversationId = startConversation("Refill question", "Is my refill ready?");
        MainActivity main = Steps.open(MainActivity.class, null);
        // MainActivity shows a terms dialog that is accepted first; the inbox menu item then shows
        // the conversation list inside MainActivity.
        dialog("terms").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        main.findViewById(R.id.menuInbox).performClick();
        // The list view may not exist yet when the inbox opens, so null is checked before its rows
        // are counted.
        Ui.waitUntil("conversation row", () -> main.findViewById(R.id.conversation_list) != null
                && ((RecyclerView) main.findViewById(R.id.conversation_list)).getChildCount() == 1);
        RecyclerView conversations = main.findViewById(R.id.conversation_list);
        View badge = main.findViewById(R.id.inboxUnreadBadge);
        // With only the patient's own message there is nothing unread, so the main badge starts
        // hidden.
        assertEquals(View.GONE, badge.getVisibility());

        // The inbox polls every ten seconds.
        service.server().addPharmacyMessage(conversationId, "Your refill is ready for pickup.");
        // The row snippet switching to the pharmacy text proves a poll fetched the new message.
        Ui.waitUntil("polled", () -> "Your refill is ready for pickup.".equals(
                text(conversations.getChildAt(0), R.id.snippet)));
        // Both the row's badge and the main menu badge turn on for the unread reply.
        assertEquals(View.VISIBLE, conversations.getChildAt(0).findViewById(R.id.unreadBadge).getVisibility());
        Ui.waitUntil("unread badge", () -> badge.getVisibility() == View.VISIBLE);

        conversations.getChildAt(0).performClick();
        MessageListActivity thread = next(MessageListActivity.class);
        RecyclerView list = thread.findViewById(R.id.message_list);
        // Two rows: the patient's opening message and the pharmacy reply.
        Ui.waitUntil("pharmacy message", () -> list.getChildCount() == 2);
        assertEquals("Your refill is ready for pickup.",
                text(list.getChildAt(1), R.id.message));
        // Opening the thread reports the reply as read; the server stores viewed as 1 on that
        // message.
        Ui.waitUntil("viewed on the stand-in", () -> service.server().messages(conversationId).get(1).optInt("viewed") == 1);
        // With nothing left unread the main badge hides again.
        Ui.waitUntil("badge cleared", () -> badge.getVisibility() == View.GONE);
    }

    @Test
    public void backgroundSyncMarksTheProfileUnread() throws Exception {
        signIn();
        String conversationId = startConversation("Refill question", "Is my refill ready?");
        // The reply is added before the manual sync, so any unread state shown below comes from
        // the background work, not from an inbox poll.
        service.server().addPharmacyMessage(conversationId, "Your refill is ready for pickup.");
        syncInBackground();

        InboxProfileListActivity profiles = Steps.open(InboxProfileListActivity.class, null);
        RecyclerView rows = profiles.findViewById(R.id.recycler_view);
        Ui.waitUntil("profile row", () -> rows.getChildCount() == 1);
        // The profile row carries the unread badge set by the sync before any inbox was opened.
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.unreadBadge).getVisibility());
        // With a single member the list opens that member's inbox at once.
        InboxActivity inbox = next(InboxActivity.class);
        RecyclerView conversations = inbox.findViewById(R.id.conversation_list);
        Ui.waitUntil("conversation row", () -> conversations.getChildCount() == 1);
        // The conversation row inside the opened inbox is also marked unread.
        assertEquals(View.VISIBLE, conversations.getChildAt(0).findViewById(R.id.unreadBadge).getVisibility());
    }

    @Test
    public void galleryImageIsUploadedAndShownWithTheAuthHeader() throws Exception {
        signIn();
        String conversationId = startConversation("Insurance card", "Here is my new card.");
        MessageListActivity thread = openConversation(conversationId);
        RecyclerView list = thread.findViewById(R.id.message_list);
        Ui.waitUntil("messages", () -> list.getChildCount() == 1);

        thread.findViewById(R.id.add_image_button).performClick();
        // Tapping add image starts a chooser for result; the test takes that intent so it can
        // answer it.
        Intent picker = shadowOf(thread).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        File photo = new File(thread.getCacheDir(), "card.png");
        // Writes a real 40×30 PNG into the cache directory so the app has a decodable image to
        // preview and upload.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
        // Returns the file's Uri as the chosen item, as a gallery app would.
        shadowOf(thread).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        View preview = thread.findViewById(R.id.image_preview_container);
        Ui.waitUntil("preview", () -> preview.getVisibility() == View.VISIBLE);

        thread.findViewById(R.id.send_button).performClick();
        Ui.waitUntil("uploaded", () -> service.server().messages(conversationId).size() == 2);
        // The second stored message is an attachment rather than text.
        assertEquals("attachment", service.server().messages(conversationId).get(1).optString("content_type"));
        // The stand-in serves the image only with the signed-in Authorization header.
        Ui.waitUntil("attachment shown", () -> list.getChildCount() == 2
                && list.getChildAt(1).findViewById(R.id.image).getVisibility() == View.VISIBLE);
        // After sending, the preview is hidden again.
        assertEquals(View.GONE, preview.getVisibility());
    }

    @Test
    public void addAndVerifyProfilePhoneThenAcceptMessaging() throws Exception {
        signIn();
        // A second profile, tied to the signed-in account and location L100, is added through the
        // API so the profile list has two members.
        Profile child = new Profile(account().getAccountId());
        child.setFirstName("Sam");
        child.setLastName("Doe");
        child.setDateOfBirth("02/03/2012");
        child.setDefaultLocationId("L100");
        Steps.<String>call("profile added", listener -> new PatientProfileRequest(Steps.host(), account(), child, null, listener));

        // With two members the profile list stays open and each row opens that member's inbox.
        InboxProfileListActivity profiles = Steps.open(InboxProfileListActivity.class, null);
        RecyclerView rows = profiles.findViewById(R.id.recycler_view);
        Ui.waitUntil("two profiles", () -> rows.getChildCount() == 2);
        // Rows are matched by their name text, so the test does not rely on their order.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if ("Sam Doe".equals(text(rows.getChildAt(i), R.id.name))) {
                rows.getChildAt(i).performClick();
            }
        }
        // The intent started by the row carries the added profile's id under the inbox's
        // profile-id extra.
        assertEquals(child.getProfileId(), shadowOf(profiles).peekNextStartedActivity().getStringExtra("rxpharmacy.inbox.PROFILE_ID"));
        InboxActivity inbox = next(InboxActivity.class);
        View addPhone = inbox.findViewById(R.id.add_phone_button);
        // The inbox shows an add-phone button for this profile; it appears asynchronously.
        Ui.waitUntil("add phone", addPhone::isShown);
        addPhone.performClick();

        ProfilePhoneActivity phone = next(ProfilePhoneActivity.class);
        EditText input = phone.findViewById(R.id.input);
        // The phone is typed only after the screen's loaders have finished.
        Ui.waitUntil("profile loaded", () -> !phone.getSupportLoaderManager().hasRunningLoaders());
        input.setText("3125550199");
        phone.findViewById(R.id.next_fab).performClick();
        // The fake server records each code sent per number; the resend button being shown means
        // the screen now waits for the code.
        Ui.waitUntil("code sent", () -> service.server().lastCodeSentTo("3125550199") != null
                && phone.findViewById(R.id.resend_verification_code_button).isShown());
        String code = service.server().lastCodeSentTo("3125550199");

        // Picks a code that surely differs from the one sent: if the server sent 111111 the test
        // types 222222, otherwise 111111.
        input.setText(code.equals("111111") ? "222222" : "111111");
        phone.findViewById(R.id.next_fab).performClick();
        // A wrong code raises a refusal dialog and the phone screen stays open.
        AlertDialog refused = dialog("refused");
        assertFalse(phone.isFinishing());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        input.setText(code);
        phone.findViewById(R.id.next_fab).performClick();
        // The correct code finishes the screen once the server accepts it.
        Ui.waitUntil("verified", phone::isFinishing);
        // The server's patient record for the added profile is now marked phone-verified.
        assertTrue(patient(child.getProfileId()).getBoolean("phoneNumberVerified"));

        // Back in the inbox the messaging terms are asked for; accepting them opens messaging.
        dialog("consent dialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The create button being shown proves messaging opened after consent.
        Ui.waitUntil("messaging open", () -> inbox.findViewById(R.id.create_conversation_button).isShown());
    }

    @Test
    public void cameraPhotoComesBackThroughTheFileProvider() throws Exception {
        signIn();
        String conversationId = startConversation("Insurance card", "Here is my new card.");
        // Declares a camera and grants CAMERA so the add-image flow can offer taking a photo.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // A ResolveInfo registered for ACTION_IMAGE_CAPTURE makes the capture intent resolvable on
        // the shadow package manager.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        MessageListActivity thread = openConversation(conversationId);

        thread.findViewById(R.id.add_image_button).performClick();
        // The first entry of the choice dialog is the camera path.
        dialog("choice").getListView().performItemClick(null, 0, 0);
        Intent capture = shadowOf(thread).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri is served by the app's FileProvider under the pictures path; the file
        // written next sits in the external Pictures directory with the same name.
        assertEquals("content://com.pocketrx.family_drug20160922095111.fileprovider/pictures/attachment_file", output.toString());
        // The camera app writes the photo to the file behind that address.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(app().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "attachment_file"));
        // Camera apps return no data when EXTRA_OUTPUT is given, so the result carries null and
        // the app must read the file itself.
        shadowOf(thread).receiveResult(capture, Activity.RESULT_OK, null);
        View preview = thread.findViewById(R.id.image_preview_container);
        Ui.waitUntil("preview", () -> preview.getVisibility() == View.VISIBLE);
    }

    @Test
    public void messageWebPageOpensWithTheAccountHeaders() throws Exception {
        signIn();
        // The page lives under the configured web service base URL.
        String url = app().getString(R.string.rx_webservice_url) + "/content/survey";
        MessageWebActivity.start(Steps.host(), url);
        MessageWebActivity web = next(MessageWebActivity.class);
        ShadowWebView page = shadowOf((WebView) web.findViewById(R.id.webview));
        Ui.waitUntil("page loaded", () -> url.equals(page.getLastLoadedUrl()));
        // The header joins the app token, the pharmacy chosen at sign-in and the account's user
        // token with commas.
        assertEquals("AppToken=" + app().getString(R.string.default_app_token) + ",PharmacyId=1001,UserToken="
                + account().getUserToken(), page.getLastAdditionalHttpHeaders().get("Authorization"));
    }
}
