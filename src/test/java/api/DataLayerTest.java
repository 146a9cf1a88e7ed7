/*
 * Robolectric tests for the local SQLite store. They open RxDatabaseHelper, the DAOs and the
 * parsers against the application context and check data by reading it back the way the screens
 * do, through ProfileLoader, PharmacyDao, NewsReminderDao and RxDatabaseQueries. The tests cover
 * upgrading an old schema, parsing and storing the user payload, skipping storage on a forced
 * upgrade, a reminder's fields, promotion date windows, and keeping a single pharmacy and account.
 * Each test starts after StubService.resetAppState and gets its database from Steps.db() or the
 * helper.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.db.NewsReminderDao;
import app.db.PharmacyDao;
import app.db.RxDatabaseHelper;
import app.db.RxDatabaseQueries;
import app.model.Account2;
import app.model.Announcement;
import app.model.Pharmacy;
import app.model.PharmacyData;
import app.model.Prescription;
import app.model.Profile;
import app.model.Reminder2;
import loaders.ProfileLoader;
import testsupport.Steps;
import testsupport.StubService;

/** The SQLite store: schema, and what the parsers store read back as the screens read it. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Called before each test, so all of them start from the state this call leaves.
        StubService.resetAppState(context);
    }

    private static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> names = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) names.add(c.getString(1));
        }
        return names;
    }

    @Test
    public void upgradeKeepsTheAccountAndBuildsTheCurrentSchema() {
        // The helper is fetched before the old file is written, and getWritableDatabase later
        // opens that file and upgrades it.
        RxDatabaseHelper helper = RxDatabaseHelper.getInstance(context);
        File file = context.getDatabasePath("RxDatabase.db");
        // The databases folder may not exist yet under Robolectric; openOrCreateDatabase needs it
        // there.
        file.getParentFile().mkdirs();
        // A version 2 install: Account has no phone columns yet.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // onCreate writes the current schema, and the Account table is then rebuilt in its older
        // form so the upgrade has real work to do.
        helper.onCreate(old);
        old.execSQL("DROP TABLE Account");
        old.execSQL("CREATE TABLE Account (_id INTEGER PRIMARY KEY, PharmacyId TEXT, AccountId TEXT UNIQUE,"
                + " UserToken TEXT, Email TEXT, EmailVerified INTEGER DEFAULT 0, PromptHipaaConsent INTEGER DEFAULT 1)");
        old.execSQL("INSERT INTO Account (PharmacyId, AccountId, UserToken, Email) VALUES ('1001', 'A1', 't1', 'pat@example.com')");
        old.execSQL("INSERT INTO Profile (AccountId, ProfileId) VALUES ('A1', 'P3')");
        // Setting version 2 makes the next getWritableDatabase run onUpgrade from 2 up to the
        // helper's current version.
        old.setVersion(2);
        old.close();

        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(14, db.getVersion());
        Account2 account = RxDatabaseQueries.loadAccount(db);
        assertEquals("t1", account.getUserToken());
        assertEquals("pat@example.com", account.getEmail());
        // The account row survives the upgrade, but the Profile row inserted before it is not
        // returned for that account afterwards.
        assertTrue(RxDatabaseQueries.loadProfilesForAccount(db, account).isEmpty());

        // An in-memory database given the current schema serves as the reference for the upgraded
        // file.
        SQLiteDatabase fresh = SQLiteDatabase.create(null);
        helper.onCreate(fresh);
        try (Cursor tables = fresh.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (tables.moveToNext()) {
                String table = tables.getString(0);
                // Each table of the fresh schema must have exactly the same column names after the
                // upgrade; the table name is the failure message.
                assertEquals(table, columns(fresh, table), columns(db, table));
            }
        }
    }

    @Test
    public void userPayloadIsStoredAndReadBackForTheScreens() throws Exception {
        // The payload uses unquoted keys and single quotes, so the parser is expected to read
        // lenient JSON.
        String payload = "{success: true, UserToken: 'tok', promptHipaaConsent: false, userEmailAddress: 'pat@example.com',"
                + " userEmailAddressVerified: true, userPhone: '3125550100', userPhoneVerified: false,"
                + " accountDetails: {accountIdentifier: 'A1',"
                + "  profiles: [{patientProfileIdentifier: 'P3', patient: {firstName: 'Pat', lastName: 'Doe',"
                + "     phoneNumber: '3125550100', phoneNumberVerified: true, defaultLocationIdentifier: 'L100'},"
                + "   medicationList: [{medicationListMedicationIdentifier: 'M5', rxNumber: '1000001', rxName: 'Lisinopril',"
                + "     lastRefilledDate: '2024-03-01T12:00:00', remainingRefills: '3'}]},"
                + "   {patientProfileIdentifier: 'P4', patient: {firstName: 'Sam', lastName: 'Doe', phoneNumberVerified: true}}],"
                + "  addresses: [{addressIdentifier: 'D2', addressName: 'Home', address1: '742 W Fullerton Ave',"
                + "   city: 'Chicago', state: 'IL', postalCode: '60614'}]}}";
        // The parser stores the parsed user, and the assertions below read it back through
        // ProfileLoader instead of from the parser's return value.
        UserDataParser.parseUser(context, payload, null, "1001", null, null, false);

        PharmacyData data = new ProfileLoader(context).loadInBackground();
        Account2 account = data.getConfig();
        assertEquals("tok", account.getUserToken());
        assertEquals("1001", account.getPharmacyId());
        assertTrue(account.isEmailVerified());
        assertFalse(account.isPhoneVerified());
        assertFalse(account.isPromptHipaaConsent());

        ArrayList<Profile> profiles = data.getRefills();
        // Both profiles are stored, including the second one that has no medication list.
        assertEquals(2, profiles.size());
        for (Profile profile : profiles) {
            // A profile without a phone number is never stored as phone-verified.
            assertEquals(profile.getProfileId(), "P3".equals(profile.getProfileId()), profile.isPhoneVerified());
        }
        Prescription medication = data.getDosesByKey("P3").get(0);
        assertEquals("1000001", medication.getRxNumber());
        // The refill date string must come back as exactly this millisecond value, so the parser's
        // time zone handling is part of what is tested.
        assertEquals(Long.valueOf(1709294400000L), medication.getLastRefilledMillis());
        assertEquals(Integer.valueOf(3), medication.getNumberOfRefillsLeft());
        // The stored address is read back through getAppointments.
        assertEquals("Chicago", data.getAppointments().get(0).getCity());
        // The payload has no pending entries, so this list must be empty rather than null.
        assertTrue(data.getPendingCounts().isEmpty());
    }

    @Test
    public void forcedUpgradeStoresNothing() throws Exception {
        PharmacyInfoRequest request = new PharmacyInfoRequest(context, "1001", new JsonRequest.ResponseListener<Boolean>() { });
        // parseResponse returns true, yet a release block with a forced version code must leave no
        // pharmacy in the database.
        assertTrue(request.parseResponse("{id: '1001', name: 'Maple Street Pharmacy', release: {forcedAndroidVersionCode: 20250213}}"));
        assertNull(PharmacyDao.getPharmacy(Steps.db()));
    }

    @Test
    public void reminderIsSavedAndReadBackWithItsFields() {
        SQLiteDatabase db = Steps.db();
        Pharmacy pharmacy = new Pharmacy("1001");
        pharmacy.setPrimaryColor(0xff1565c0);
        PharmacyDao.savePharmacy(context, db, pharmacy);

        Reminder2 reminder = new Reminder2();
        reminder.setDoseMessage("Take Lisinopril");
        reminder.setSunday(false);
        // Slots are added late first; the asserts below expect them read back in order of time of
        // day.
        reminder.addDoseSlot(20, 30);
        reminder.addDoseSlot(8, 0);
        reminder.setRefillMessage("Refill Lisinopril");
        reminder.setDosePerRefill(30);
        reminder.setRefillStartTimeMillis(1709294400000L);
        reminder.setRemindDaysBeforeRefill(3);
        reminder.setRefillTriggerTime(9, 15);
        reminder.setRefillActive(true);
        NewsReminderDao.saveReminder(context, db, reminder);

        Reminder2 stored = NewsReminderDao.getReminders(db).get(0);
        assertEquals(reminder.getReminderId(), stored.getReminderId());
        assertEquals("Take Lisinopril", stored.getDoseMessage());
        assertFalse(stored.isSunday());
        assertTrue(stored.isMonday() && stored.isSaturday());
        // 8:00 is stored as 8 * 3600 = 28800 seconds and comes back as the first slot.
        assertEquals(Integer.valueOf(8 * 3600), stored.getDoseSlots().get(0).getTriggerSeconds());
        // 20:30 becomes 20 * 3600 + 30 * 60 = 73800 seconds, the second slot.
        assertEquals(Integer.valueOf(20 * 3600 + 30 * 60), stored.getDoseSlots().get(1).getTriggerSeconds());
        assertEquals("Refill Lisinopril", stored.getRefillMessage());
        assertEquals(Integer.valueOf(30), stored.getDosePerRefill());
        assertEquals(1709294400000L, stored.getRefillStartTimeMillis());
        assertEquals(Integer.valueOf(3), stored.getRemindDaysBeforeRefill());
        // The 9:15 refill time is kept as 33300 seconds since midnight.
        assertEquals(Integer.valueOf(9 * 3600 + 15 * 60), stored.getRefillTriggerSeconds());
        assertTrue(stored.isRefillActive());
        // A reminder takes its color from the stored pharmacy's primary color, which is why the
        // pharmacy is saved first.
        assertEquals(pharmacy.getPrimaryColor(), stored.getColor());
    }

    @Test
    public void promotionsShowOnlyBetweenStartAndExpiry() {
        SQLiteDatabase db = Steps.db();
        Pharmacy pharmacy = new Pharmacy("1001");
        long now = System.currentTimeMillis();
        // Three windows relative to now: one running now, one that starts later and one that has
        // already expired.
        long[][] spans = {{now - 60000, now + 60000}, {now + 60000, now + 120000}, {now - 120000, now - 60000}};
        for (int i = 0; i < spans.length; i++) {
            Announcement promotion = new Announcement("PR" + i, "1001");
            promotion.setDisplayHtml("Promotion " + i);
            promotion.setStartMillis(spans[i][0]);
            promotion.setExpirationMillis(spans[i][1]);
            promotion.setActive(true);
            PharmacyDao.updatePromotion(db, promotion);
        }
        ArrayList<Announcement> shown = PharmacyDao.getPromotions(db, pharmacy);
        // Only the promotion whose window contains now is returned.
        assertEquals(1, shown.size());
        assertEquals("PR0", shown.get(0).getRecordId());
        try (Cursor left = db.rawQuery("SELECT RecordId FROM Promotion ORDER BY RecordId", null)) {
            // The read leaves two of the three rows in the Promotion table.
            assertEquals(2, left.getCount());
        }
    }

    @Test
    public void onlyOnePharmacyAndOneAccountAreKept() {
        SQLiteDatabase db = Steps.db();
        PharmacyDao.savePharmacy(context, db, new Pharmacy("1001"));
        PharmacyDao.savePharmacy(context, db, new Pharmacy("1002"));
        RxDatabaseQueries.saveAccount(db, new Account2("1001", "A1"));
        RxDatabaseQueries.saveAccount(db, new Account2("1002", "A2"));
        // Saving a second pharmacy or account replaces the first, and the later one is what loads.
        assertEquals("1002", PharmacyDao.getPharmacy(db).getPharmacyId());
        assertEquals("A2", RxDatabaseQueries.loadAccount(db).getAccountId());
        // Row counts confirm the first pharmacy and account were removed rather than just hidden.
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(db, "Pharmacy"));
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(db, "Account"));
    }
}
