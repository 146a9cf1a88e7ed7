package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.teltarel.rxpharmacy.registration.RegistrationActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;

import app.db.InboxDatabase;
import app.db.OrderHistoryDb;
import app.db.PharmacyDao;
import app.db.RxDatabaseQueries;
import app.inbox.ui.Counter;
import app.model.Account2;
import app.model.Announcement;
import app.model.ObjectItem;
import app.model.Order;
import app.model.Pharmacy;
import app.model.PharmacyData;
import app.model.PharmacyLocation;
import app.model.PharmacyLocation2;
import app.model.PharmacyRecord;
import app.model.Prescription;
import app.model.Profile;
import loaders.ProfileLoader;
import testsupport.StubService;
import testsupport.Ui;

/** The app's own requests, through RequestQueueManager, against the web service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

    @Rule
    public StubService service = new StubService();

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Calls.reset(activity);
    }

    private Calls.Outcome<Void> signIn(String email, String password) {
        Calls.Outcome<Void> outcome = new Calls.Outcome<>();
        return Calls.send(activity, new SessionRequest(activity, "1001", email, password,
                new ResponseListenerAdapter<>("signIn", outcome)), outcome);
    }

    /** Signs in the seeded account and returns its profile, P3. */
    private Profile signInPat() {
        signIn("pat@example.com", "Refill#2024");
        return RxDatabaseQueries.loadProfilesForAccount(Calls.db(activity), account()).get(0);
    }

    private Account2 account() {
        return RxDatabaseQueries.loadAccount(Calls.db(activity));
    }

    @Test
    public void signUpThenSignInByEmail() {
        Calls.Outcome<Void> signUp = new Calls.Outcome<>();
        Calls.send(activity, new ChildIdentifierRequest(activity, "1001", "lee@example.com", "Garden#77", null,
                new ResponseListenerAdapter<>("signUp", signUp)), signUp);
        assertNull(signUp.requestError);
        String signUpToken = account().getUserToken();
        assertNotNull(signUpToken);
        assertEquals("lee@example.com", account().getEmail());
        // PATCH, which HttpURLConnection cannot send.
        Calls.Outcome<Void> verify = new Calls.Outcome<>();
        Calls.send(activity, new VerifyEmailRequest(activity, account(),
                service.server().lastCodeSentTo("lee@example.com"), verify), verify);
        assertNull(verify.error);
        assertTrue(account().isEmailVerified());

        assertNull(signIn("lee@example.com", "Garden#77").requestError);
        assertNotEquals(signUpToken, account().getUserToken());

        Calls.Outcome<Void> refused = signIn("lee@example.com", "garden#77");
        assertEquals("The email or password is incorrect.", refused.requestError.getMessage());
        // A 401 without a user token is a refusal, not an expired session.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void registeredRefillBecomesOrderInHistory() {
        Profile pat = signInPat();
        SQLiteDatabase db = Calls.db(activity);
        Account2 account = account();
        ArrayList<Prescription> medications = RxDatabaseQueries.loadMedicationsByProfile(db, account).get(pat.getProfileId());

        ObjectItem order = new ObjectItem(account);
        order.setPayment(pat);
        order.setDestination(new PharmacyLocation("1001", "L100"));
        order.setDeliveryMethodId(0);
        order.setSelections(medications);
        Calls.Outcome<String> refill = new Calls.Outcome<>();
        Calls.send(activity, new RegisteredRefillRequest(activity, account, order, refill), refill);
        assertNull(refill.error);
        // Only the refill the pharmacy approved (M5; M6 has none left) gets a new refill time.
        for (Prescription m : RxDatabaseQueries.loadMedicationsByProfile(db, account).get("P3")) {
            Long refilled = m.getLastRefilledMillis();
            assertEquals(m.getMedicationId(), "M5".equals(m.getMedicationId()), refilled != null && refilled > 0);
        }

        Calls.Outcome<Void> history = new Calls.Outcome<>();
        Calls.send(activity, new OrderHistoryRequest2(activity, account, history), history);
        assertNull(history.error);
        String orderId = service.server().orders().get(0).optString("order_id");
        Order stored = OrderHistoryDb.getOrderById(db, orderId);
        assertEquals(account.getAccountId(), stored.accountId);
        assertEquals("Maple Street Pharmacy", stored.pharmacyName);
        assertEquals(2, stored.getItemCount());
    }

    @Test
    public void staleTokenEndsTheSession() {
        Account2 stale = new Account2("1001", "A1");
        stale.setUserToken("0123456789abcdef");
        RxDatabaseQueries.saveAccount(Calls.db(activity), stale);

        Calls.Outcome<Void> refresh = new Calls.Outcome<>();
        Calls.send(activity, new ProfilesRefreshRequest(activity, stale, refresh), refresh);
        assertEquals(401, refresh.error.networkResponse.statusCode);

        AlertDialog expired = (AlertDialog) ShadowDialog.getLatestDialog();
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitUntil("sign-out", () -> account() == null);
        Ui.waitUntil("registration", () -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && RegistrationActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }

    @Test
    public void deleteMedicationSendsItsBody() {
        signInPat();
        SQLiteDatabase db = Calls.db(activity);
        Prescription medication = RxDatabaseQueries.loadMedicationsByProfile(db, account()).get("P3").get(1);
        Calls.Outcome<Void> delete = new Calls.Outcome<>();
        Calls.send(activity, new DeleteMedicationRequest(activity, account(), medication, delete), delete);
        assertNull(delete.error);
        assertEquals(1, RxDatabaseQueries.loadMedicationsByProfile(db, account()).get("P3").size());
        String onServer = service.server().account("pat@example.com").toString();
        assertFalse(onServer.contains(medication.getMedicationId() + "\""));
    }

    @Test
    public void pharmacyConfigIsStoredAndReadBack() {
        // The location chosen in search is saved first, and a config download keeps it.
        SQLiteDatabase db = Calls.db(activity);
        Pharmacy chosen = new Pharmacy("1001");
        chosen.setDefaultLocationId("L101");
        PharmacyDao.savePharmacy(activity, db, chosen);
        Calls.Outcome<Boolean> config = new Calls.Outcome<>();
        Calls.send(activity, new PharmacyInfoRequest(activity, "1001", config), config);
        assertEquals(Boolean.FALSE, config.value);

        Pharmacy pharmacy = PharmacyDao.getPharmacy(db);
        assertEquals("Maple Street Pharmacy", pharmacy.getPharmacyName());
        assertEquals(Integer.valueOf(0xff1565c0), pharmacy.getPrimaryColor());
        assertEquals("L101", PharmacyDao.getPrimaryLocation(db, pharmacy).getLocationId());
        PharmacyLocation downtown = PharmacyDao.getLocation(db, "L100", true);
        assertEquals("Chicago", downtown.getCity());
        assertEquals(6, downtown.getHours().size());
        HashMap<String, PharmacyLocation2> properties = PharmacyDao.getLocationProperties(db, pharmacy);
        assertTrue(properties.get("L100").isShowInbox());
        assertFalse(properties.get("L101").isShowInbox());
        PharmacyRecord record = PharmacyDao.getPharmacyProperties(db, pharmacy);
        assertTrue(record.isShowInbox() && record.isPhoneOnboarding() && !record.isPharmacyCancelled());
        // PR2 starts next week.
        ArrayList<Announcement> promotions = PharmacyDao.getPromotions(db, pharmacy);
        assertEquals(1, promotions.size());
        assertEquals("PR1", promotions.get(0).getRecordId());
    }

    @Test
    public void unreadBadgeFollowsPharmacistMessages() {
        Profile pat = signInPat();
        SQLiteDatabase db = Calls.db(activity);
        Account2 account = account();
        PharmacyData[] shown = new PharmacyData[1];
        ProfileLoader loader = new ProfileLoader(activity);
        loader.registerListener(0, (l, data) -> shown[0] = data);
        loader.startLoading();

        Calls.Outcome<String> created = new Calls.Outcome<>();
        Calls.send(activity, new CreateConversationRequest(activity, account, "P3", "L100", "Refill", "Is it ready?", created), created);
        String reply = service.server().addPharmacyMessage(created.value, "Yes, it is ready.");
        Calls.Outcome<Void> inbox = new Calls.Outcome<>();
        Calls.send(activity, new GetConversationsRequest(activity, account, pat, new Counter(), inbox), inbox);
        Ui.waitUntil("unread badge", () -> shown[0] != null && shown[0].hasPendingCounts());

        Calls.Outcome<Void> viewed = new Calls.Outcome<>();
        Calls.send(activity, new MessageViewedRequest(activity, account,
                InboxDatabase.getConversation(db, created.value), reply, viewed), viewed);
        Ui.waitUntil("badge cleared", () -> !shown[0].hasPendingCounts());
        loader.reset();
    }
}
