package com.teltarel.rxpharmacy.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.pocketrx.family_drug20160922095111.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.db.asynctask.GetConversationsIntentService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.imageio.ImageIO;

import api.CreateConversationRequest;
import api.ErrorListener;
import api.GetConversationsRequest;
import api.JsonRequest;
import api.PatientProfileRequest;
import api.PharmacyInfoRequest;
import api.RequestError;
import api.RequestQueueManager;
import api.ResponseListenerAdapter;
import api.SessionRequest;
import app.db.RxDatabaseHelper;
import app.db.RxDatabaseQueries;
import app.model.Account2;
import app.model.Profile;
import loaders.DataLoader;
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

    private static final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * The database helper, the request queue, the started loaders, Glide and JobIntentService's
     * enqueuers live in statics, which would carry one test's application and data into the next.
     */
    @Before
    public void freshApp() {
        ((Set<?>) ReflectionHelpers.getStaticField(DataLoader.class, "STARTED")).clear();
        SQLiteOpenHelper db = ReflectionHelpers.getStaticField(RxDatabaseHelper.class, "instance");
        if (db != null) {
            db.close();
        }
        ReflectionHelpers.setStaticField(RxDatabaseHelper.class, "instance", null);
        RequestQueueManager queues = ReflectionHelpers.getStaticField(RequestQueueManager.class, "instance");
        if (queues != null) {
            queues.getRequestQueue(app()).stop();
        }
        ReflectionHelpers.setStaticField(RequestQueueManager.class, "instance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
        Glide.tearDown();
    }

    /** Destroyed screens stop their polling. */
    @After
    public void closeScreens() {
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
        started.clear();
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Account2 account() {
        return RxDatabaseQueries.loadAccount(RxDatabaseHelper.getInstance(app()).getReadableDatabase());
    }

    /** Queues the request that build makes around a listener, and returns its result. */
    @SuppressWarnings("unchecked")
    static <T> T call(String what, Function<JsonRequest.ResponseListener<T>, Request<?>> build) {
        final Object[] result = new Object[1];
        final boolean[] done = new boolean[1];
        RequestQueueManager.getInstance().addRequest(app(), build.apply(new JsonRequest.ResponseListener<T>() {
            @Override
            public void onResponse(T response) {
                result[0] = response;
                done[0] = true;
            }

            @Override
            public void onError(VolleyError error) {
                fail(what + ": " + error);
            }
        }));
        Ui.waitUntil(what, () -> done[0]);
        return (T) result[0];
    }

    /** Picks pharmacy 1001 and signs the seeded account in, then syncs as sign-in does. */
    static void signIn() throws Exception {
        call("pharmacy config", (JsonRequest.ResponseListener<Boolean> listener) -> new PharmacyInfoRequest(app(), "1001", listener));
        final boolean[] signedIn = new boolean[1];
        RequestQueueManager.getInstance().addRequest(app(), new SessionRequest(Robolectric.setupActivity(Activity.class),
                "1001", "pat@example.com", "Refill#2024", new ResponseListenerAdapter<Void>("signIn", new ErrorListener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        signedIn[0] = true;
                    }

                    @Override
                    public void onError(RequestError e) {
                        fail("sign in: " + e.getMessage());
                    }
                })));
        Ui.waitUntil("sign in", () -> signedIn[0]);
        syncInBackground();
    }

    /** Enqueues the background sync and runs its work as the job scheduler would. */
    static void syncInBackground() throws Exception {
        GetConversationsIntentService.enqueueWork(app());
        assertNotNull(app().getSystemService(JobScheduler.class).getPendingJob(1843));
        GetConversationsIntentService sync = Robolectric.buildService(GetConversationsIntentService.class).create().get();
        final int[] synced = new int[1];
        RequestQueue queue = RequestQueueManager.getInstance().getRequestQueue(app());
        RequestQueue.RequestFinishedListener<Object> counter = request -> {
            if ((Object) request instanceof GetConversationsRequest) {
                synced[0]++;
            }
        };
        queue.addRequestFinishedListener(counter);
        ReflectionHelpers.callInstanceMethod(sync, "onHandleWork", ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()));
        Ui.waitUntil("sync", () -> synced[0] == 1);
        queue.removeRequestFinishedListener(counter);
    }

    static String startConversation(String subject, String text) {
        return call("conversation", (JsonRequest.ResponseListener<String> listener) -> new CreateConversationRequest(
                Robolectric.setupActivity(Activity.class), account(), "P3", "L100", subject, text, listener));
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return launch(type, intent);
    }

    static MessageListActivity openConversation(String conversationId) {
        Activity from = Robolectric.setupActivity(Activity.class);
        MessageListActivity.start(from, conversationId);
        return next(from, MessageListActivity.class);
    }

    private JSONObject patient(String profileId) throws Exception {
        JSONArray profiles = service.server().account("pat@example.com").getJSONObject("accountDetails").getJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            if (profiles.getJSONObject(i).getString("patientProfileIdentifier").equals(profileId)) {
                return profiles.getJSONObject(i).getJSONObject("patient");
            }
        }
        throw new AssertionError("no profile " + profileId);
    }

    static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    @Test
    public void startConversationAndSendMessage() throws Exception {
        signIn();
        InboxActivity inbox = launch(InboxActivity.class,
                InboxActivity.createIntent(Robolectric.setupActivity(Activity.class), "P3"));
        View create = inbox.findViewById(R.id.create_conversation_button);
        Ui.waitUntil("create button", create::isShown);
        create.performClick();

        CreateConversationActivity form = next(inbox, CreateConversationActivity.class);
        Ui.waitUntil("profiles loaded", () -> !form.getSupportLoaderManager().hasRunningLoaders());
        ((EditText) form.findViewById(R.id.subject_input)).setText("Refill question");
        ((EditText) form.findViewById(R.id.message_input)).setText("Is my refill ready?");
        form.findViewById(R.id.send_button).performClick();
        Ui.waitUntil("conversation opened", () -> shadowOf(form).peekNextStartedActivity() != null);
        List<String> ids = service.server().conversationIds("P3");
        assertEquals(1, ids.size());
        assertTrue(form.isFinishing());

        MessageListActivity thread = next(form, MessageListActivity.class);
        RecyclerView list = thread.findViewById(R.id.message_list);
        Ui.waitUntil("first message", () -> list.getChildCount() == 1);
        assertEquals("Refill question", thread.getSupportActionBar().getTitle().toString());
        ((EditText) thread.findViewById(R.id.message_input)).setText("Also, can I pick it up today?");
        thread.findViewById(R.id.send_button).performClick();
        Ui.waitUntil("message sent", () -> service.server().messages(ids.get(0)).size() == 2);
        assertEquals("Also, can I pick it up today?", service.server().messages(ids.get(0)).get(1).optString("content"));
        Ui.waitUntil("message shown", () -> list.getChildCount() == 2);
        assertEquals("", ((EditText) thread.findViewById(R.id.message_input)).getText().toString());
    }

    @Test
    public void pharmacyMessageIsPolledMarkedViewedAndClearsBadge() throws Exception {
        signIn();
        String conversationId = startConversation("Refill question", "Is my refill ready?");
        MainActivity main = launch(MainActivity.class, null);
        Ui.waitUntil("terms", () -> latestDialog() != null);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        main.findViewById(R.id.menuInbox).performClick();
        Ui.waitUntil("conversation row", () -> main.findViewById(R.id.conversation_list) != null
                && ((RecyclerView) main.findViewById(R.id.conversation_list)).getChildCount() == 1);
        RecyclerView conversations = main.findViewById(R.id.conversation_list);
        View badge = main.findViewById(R.id.inboxUnreadBadge);
        assertEquals(View.GONE, badge.getVisibility());

        // The inbox polls every ten seconds.
        service.server().addPharmacyMessage(conversationId, "Your refill is ready for pickup.");
        Ui.waitUntil("polled", () -> "Your refill is ready for pickup.".equals(
                ((TextView) conversations.getChildAt(0).findViewById(R.id.snippet)).getText().toString()));
        assertEquals(View.VISIBLE, conversations.getChildAt(0).findViewById(R.id.unreadBadge).getVisibility());
        Ui.waitUntil("unread badge", () -> badge.getVisibility() == View.VISIBLE);

        conversations.getChildAt(0).performClick();
        MessageListActivity thread = next(main, MessageListActivity.class);
        RecyclerView list = thread.findViewById(R.id.message_list);
        Ui.waitUntil("pharmacy message", () -> list.getChildCount() == 2);
        assertEquals("Your refill is ready for pickup.",
                ((TextView) list.getChildAt(1).findViewById(R.id.message)).getText().toString());
        Ui.waitUntil("viewed on the stand-in", () -> service.server().messages(conversationId).get(1).optInt("viewed") == 1);
        Ui.waitUntil("badge cleared", () -> badge.getVisibility() == View.GONE);
    }

    @Test
    public void backgroundSyncMarksTheProfileUnread() throws Exception {
        signIn();
        String conversationId = startConversation("Refill question", "Is my refill ready?");
        service.server().addPharmacyMessage(conversationId, "Your refill is ready for pickup.");
        syncInBackground();

        InboxProfileListActivity profiles = launch(InboxProfileListActivity.class, null);
        RecyclerView rows = profiles.findViewById(R.id.recycler_view);
        Ui.waitUntil("profile row", () -> rows.getChildCount() == 1);
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.unreadBadge).getVisibility());
        // With a single member the list opens that member's inbox at once.
        InboxActivity inbox = next(profiles, InboxActivity.class);
        RecyclerView conversations = inbox.findViewById(R.id.conversation_list);
        Ui.waitUntil("conversation row", () -> conversations.getChildCount() == 1);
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
        Intent picker = shadowOf(thread).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        File photo = new File(thread.getCacheDir(), "card.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(thread).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        View preview = thread.findViewById(R.id.image_preview_container);
        Ui.waitUntil("preview", () -> preview.getVisibility() == View.VISIBLE);

        thread.findViewById(R.id.send_button).performClick();
        Ui.waitUntil("uploaded", () -> service.server().messages(conversationId).size() == 2);
        assertEquals("attachment", service.server().messages(conversationId).get(1).optString("content_type"));
        // The stand-in serves the image only with the signed-in Authorization header.
        Ui.waitUntil("attachment shown", () -> list.getChildCount() == 2
                && list.getChildAt(1).findViewById(R.id.image).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, preview.getVisibility());
    }

    @Test
    public void addAndVerifyProfilePhoneThenAcceptMessaging() throws Exception {
        signIn();
        Profile child = new Profile(account().getAccountId());
        child.setFirstName("Sam");
        child.setLastName("Doe");
        child.setDateOfBirth("02/03/2012");
        child.setDefaultLocationId("L100");
        call("profile added", (JsonRequest.ResponseListener<String> listener) -> new PatientProfileRequest(
                Robolectric.setupActivity(Activity.class), account(), child, null, listener));

        // With two members the profile list stays open and each row opens that member's inbox.
        InboxProfileListActivity profiles = launch(InboxProfileListActivity.class, null);
        RecyclerView rows = profiles.findViewById(R.id.recycler_view);
        Ui.waitUntil("two profiles", () -> rows.getChildCount() == 2);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if ("Sam Doe".equals(((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                rows.getChildAt(i).performClick();
            }
        }
        assertEquals(child.getProfileId(), shadowOf(profiles).peekNextStartedActivity().getStringExtra("rxpharmacy.inbox.PROFILE_ID"));
        InboxActivity inbox = next(profiles, InboxActivity.class);
        View addPhone = inbox.findViewById(R.id.add_phone_button);
        Ui.waitUntil("add phone", addPhone::isShown);
        addPhone.performClick();

        ProfilePhoneActivity phone = next(inbox, ProfilePhoneActivity.class);
        EditText input = phone.findViewById(R.id.input);
        Ui.waitUntil("profile loaded", () -> !phone.getSupportLoaderManager().hasRunningLoaders());
        input.setText("3125550199");
        phone.findViewById(R.id.next_fab).performClick();
        Ui.waitUntil("code sent", () -> service.server().lastCodeSentTo("3125550199") != null
                && phone.findViewById(R.id.resend_verification_code_button).isShown());
        String code = service.server().lastCodeSentTo("3125550199");

        input.setText(code.equals("111111") ? "222222" : "111111");
        phone.findViewById(R.id.next_fab).performClick();
        Ui.waitUntil("refused", () -> latestDialog() != null);
        assertFalse(phone.isFinishing());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        input.setText(code);
        phone.findViewById(R.id.next_fab).performClick();
        Ui.waitUntil("verified", phone::isFinishing);
        assertTrue(patient(child.getProfileId()).getBoolean("phoneNumberVerified"));

        // Back in the inbox the messaging terms are asked for; accepting them opens messaging.
        Ui.waitUntil("consent dialog", () -> latestDialog() != null);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitUntil("messaging open", () -> inbox.findViewById(R.id.create_conversation_button).isShown());
    }

    @Test
    public void cameraPhotoComesBackThroughTheFileProvider() throws Exception {
        signIn();
        String conversationId = startConversation("Insurance card", "Here is my new card.");
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        MessageListActivity thread = openConversation(conversationId);

        thread.findViewById(R.id.add_image_button).performClick();
        Ui.waitUntil("choice", () -> latestDialog() != null);
        latestDialog().getListView().performItemClick(null, 0, 0);
        Intent capture = shadowOf(thread).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.pocketrx.family_drug20160922095111.fileprovider/pictures/attachment_file", output.toString());
        // The camera app writes the photo to the file behind that address.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(app().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "attachment_file"));
        shadowOf(thread).receiveResult(capture, Activity.RESULT_OK, null);
        View preview = thread.findViewById(R.id.image_preview_container);
        Ui.waitUntil("preview", () -> preview.getVisibility() == View.VISIBLE);
    }

    @Test
    public void messageWebPageOpensWithTheAccountHeaders() throws Exception {
        signIn();
        String url = app().getString(R.string.rx_webservice_url) + "/content/survey";
        Activity from = Robolectric.setupActivity(Activity.class);
        MessageWebActivity.start(from, url);
        MessageWebActivity web = next(from, MessageWebActivity.class);
        ShadowWebView page = shadowOf((WebView) web.findViewById(R.id.webview));
        Ui.waitUntil("page loaded", () -> url.equals(page.getLastLoadedUrl()));
        assertEquals("AppToken=" + app().getString(R.string.default_app_token) + ",PharmacyId=1001,UserToken="
                + account().getUserToken(), page.getLastAdditionalHttpHeaders().get("Authorization"));
    }
}
