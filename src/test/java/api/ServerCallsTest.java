/*
 * Checks that a pharmacy config download through PharmacyInfoRequest is written to the database
 * and that PharmacyDao reads it back: the pharmacy, its default location, location details and
 * hours, per-location and pharmacy properties, and promotions. The StubService rule answers the
 * request. Steps.call builds the request around a listener and yields its result, here the Boolean
 * forced-upgrade flag. A pharmacy saved before the download lets the test check that the download
 * keeps its chosen location.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

import app.db.PharmacyDao;
import app.model.Announcement;
import app.model.Pharmacy;
import app.model.PharmacyLocation;
import app.model.PharmacyLocation2;
import app.model.PharmacyRecord;
import testsupport.Steps;
import testsupport.StubService;

/** The pharmacy config download, through RequestQueueManager, against the web service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

    @Rule
    public StubService service = new StubService();

    private Activity activity;

    @Before
    public void setUp() {
        // With a null intent this starts a plain AppCompatActivity, used only as the Context that
        // the request and the DAO calls take.
        activity = Steps.open(AppCompatActivity.class, null);
    }

    @Test
    public void pharmacyConfigIsStoredAndReadBack() {
        // The location chosen in search is saved first, and a config download keeps it.
        SQLiteDatabase db = Steps.db();
        Pharmacy chosen = new Pharmacy("1001");
        // L101 is what getPrimaryLocation must still return after the download, rather than a
        // default the config itself would supply.
        chosen.setDefaultLocationId("L101");
        PharmacyDao.savePharmacy(activity, db, chosen);
        Boolean forcedUpgrade = Steps.call("pharmacy config", listener -> new PharmacyInfoRequest(activity, "1001", listener));
        // Comparing against Boolean.FALSE also fails on a null result, so the request must report
        // a definite answer.
        assertEquals(Boolean.FALSE, forcedUpgrade);

        Pharmacy pharmacy = PharmacyDao.getPharmacy(db);
        assertEquals("Maple Street Pharmacy", pharmacy.getPharmacyName());
        assertEquals(Integer.valueOf(0xff1565c0), pharmacy.getPrimaryColor());
        assertEquals("L101", PharmacyDao.getPrimaryLocation(db, pharmacy).getLocationId());
        PharmacyLocation downtown = PharmacyDao.getLocation(db, "L100", true);
        assertEquals("Chicago", downtown.getCity());
        assertEquals(6, downtown.getHours().size());
        HashMap<String, PharmacyLocation2> properties = PharmacyDao.getLocationProperties(db, pharmacy);
        // The map is keyed by location id, so a location missing from the stored properties makes
        // get return null and the test fail with a NullPointerException.
        assertTrue(properties.get("L100").isShowInbox());
        // L101 keeps its inbox closed while allowing patients to start conversations.
        assertFalse(properties.get("L101").isShowInbox());
        assertTrue(properties.get("L101").isInboxCreateConversationEnabled());
        PharmacyRecord record = PharmacyDao.getPharmacyProperties(db, pharmacy);
        // One assert covers three flags, so a failure here does not say which flag differed.
        assertTrue(record.isShowInbox() && record.isPhoneOnboarding() && !record.isPharmacyCancelled());
        // PR2 starts next week.
        ArrayList<Announcement> promotions = PharmacyDao.getPromotions(db, pharmacy);
        // Checking the size and then the id shows that the list holds exactly the one running
        // promotion and nothing else.
        assertEquals(1, promotions.size());
        assertEquals("PR1", promotions.get(0).getRecordId());
    }

}
