/*
 * Robolectric tests drive the signed-in refill flow against a StubService backend. Each test calls
 * openRefills to sign in at pharmacy 1001, selects medications by tapping list rows, and submits
 * through submit(). It then checks the RefillConfirmationActivity rows and summary, and the order
 * JSON the stub server holds. The activity and medications fields carry the opened screen into tap
 * and submit, so openRefills must run first in every test. Two tests go on to press resubmit or
 * Done and check what follows.
 */
package com.teltarel.rxpharmacy.refill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.Steps.row;
import static testsupport.Steps.shows;
import static testsupport.Steps.started;
import static testsupport.Steps.text;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pocketrx.family_drug20160922095111.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.medication.UpdateMedicationActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.AddMedicationRequest;
import app.model.Account2;
import app.model.Prescription;
import app.ui.AppSettingsPrefs;
import testsupport.Steps;
import testsupport.StubService;
import testsupport.Ui;

@RunWith(RobolectricTestRunner.class)
public class RegisteredRefillTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own stub backend.
     * Submitted orders are read back from service.server().orders().
     */
    @Rule
    public StubService service = new StubService();

    /**
     * The screen under test: RefillActivity, or MainActivity when the Refills tab is used.
     * submit() clicks its refill button and expects it to finish.
     */
    private Activity activity;
    /**
     * The medication picker list in activity. tap() searches its rows, and the wait in openRefills
     * reads its count.
     */
    private RecyclerView medications;

    /** Signs the seeded account in and opens the refill form in RefillActivity or the Refills tab. */
    private void openRefills(int expectedMedications, boolean mainTab) throws Exception {
        // RefillActivity is opened even in the tab case, and the field is then overwritten with
        // MainActivity. Later view lookups therefore use the last opened screen.
        activity = Steps.open(RefillActivity.class, null);
        Steps.choosePharmacy("1001");
        Steps.signIn();
        if (mainTab) {
            activity = Steps.open(MainActivity.class, null);
            BottomNavigationView tabs = activity.findViewById(R.id.bottomNav);
            // The tab is selected only once the navigation bar is shown. The wait after it makes
            // sure the refill list exists before it is looked up below.
            Ui.waitUntil("tabs", tabs::isShown);
            tabs.setSelectedItemId(R.id.menuRefills);
            Ui.waitUntil("refill form", () -> activity.findViewById(R.id.medicationListRecyclerView) != null);
        }
        medications = activity.findViewById(R.id.medicationListRecyclerView);
        // Blocks until the adapter holds exactly expectedMedications rows, so the taps that follow
        // see the loaded list. Every caller here passes 2.
        Ui.waitUntil("medications", () -> medications.getAdapter().getItemCount() == expectedMedications);
    }

    /** Taps the row whose view of this id shows text starting so. */
    private static void tap(RecyclerView list, int id, String start) {
        // Scans adapter positions in order and clicks the first row whose text begins with start.
        // A bare name such as Lisinopril therefore matches a longer label, and a second tap on a
        // selected row deselects it.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (text(row(list, i), id).startsWith(start)) {
                row(list, i).performClick();
                return;
            }
        }
        // If no row matches, the test fails at once instead of going on without the selection.
        throw new AssertionError("No row shows " + start);
    }

    /**
     * Clicks refill and takes the intent started for the confirmation screen. It requires the
     * source activity to be finishing, then opens the confirmation with that same intent.
     */
    private RefillConfirmationActivity submit() {
        activity.findViewById(R.id.refill_button).performClick();
        Intent next = started(RefillConfirmationActivity.class);
        assertTrue(activity.isFinishing());
        return Steps.open(RefillConfirmationActivity.class, next);
    }

    @Test
    public void signedInUserRefillsTwoMedicationsForDelivery() throws Exception {
        openRefills(2, false);
        tap(medications, R.id.medication_name, "Lisinopril");
        tap(medications, R.id.medication_name, "Atorvastatin");
        RecyclerView selected = activity.findViewById(R.id.selected_medication_list);
        assertEquals(2, selected.getAdapter().getItemCount());
        Spinner delivery = activity.findViewById(R.id.delivery_spinner);
        // Position 1 is the delivery choice here: it makes the address container visible, and the
        // order's delivery_method reads Delivery.
        delivery.setSelection(1);
        Ui.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.address_container).getVisibility());
        Spinner address = activity.findViewById(R.id.address_spinner);
        // Address position 0 becomes location_id D2 in the captured order.
        address.setSelection(0);

        RefillConfirmationActivity confirmation = submit();
        RecyclerView results = confirmation.findViewById(R.id.medication_list);
        Ui.waitUntil("results", () -> results.getAdapter().getItemCount() == 2);
        // Row 0 is Atorvastatin although it was tapped second. It failed and Lisinopril succeeded,
        // which gives the partial summary.
        assertEquals("Atorvastatin 20 mg tablet - 1000002", text(row(results, 0), R.id.medication_label));
        assertEquals(confirmation.getString(R.string.refill_item_failed), text(row(results, 0), R.id.refill_message));
        assertEquals("Lisinopril 10 mg tablet - 1000001", text(row(results, 1), R.id.medication_label));
        assertEquals(confirmation.getString(R.string.refill_item_requested), text(row(results, 1), R.id.refill_message));
        // The summary is formatted with 1 successful item out of 2, matching the one requested row
        // and the two rows listed.
        assertEquals(confirmation.getString(R.string.refill_partially_complete, 1, 2), text(confirmation.getWindow().getDecorView(), R.id.message));

        // Index 0 is the only order this test submits.
        JSONObject order = service.server().orders().get(0);
        assertEquals("Delivery", order.getString("delivery_method"));
        assertEquals("D2", order.getJSONObject("delivery_address").getString("location_id"));
        // Both selected items go under the first profile, including the one that later shows as
        // failed.
        JSONArray meds = order.getJSONArray("profiles").getJSONObject(0).getJSONArray("medication_list");
        assertEquals(2, meds.length());

        // After a partial refill, Done closes without asking for a review.
        confirmation.findViewById(R.id.done_button).performClick();
        assertTrue(confirmation.isFinishing());
        // The stored review time reads -1 after Done.
        assertEquals(-1, AppSettingsPrefs.getLastAppReviewTimestamp(confirmation));
    }

    @Test
    public void submittingWithoutMedicationIsRefused() throws Exception {
        // This test opens the form through MainActivity's Refills tab instead of RefillActivity.
        openRefills(2, true);
        RecyclerView selected = activity.findViewById(R.id.selected_medication_list);
        // Two taps on the same row toggle it in and then out of the selected list, so the count
        // goes 0, 1, 0.
        tap(medications, R.id.medication_name, "Lisinopril");
        assertEquals(1, selected.getAdapter().getItemCount());
        tap(medications, R.id.medication_name, "Lisinopril");
        assertEquals(0, selected.getAdapter().getItemCount());
        activity.findViewById(R.id.refill_button).performClick();
        // With nothing selected, the click shows medications_missing, keeps the screen open and
        // posts no order.
        Ui.waitUntil("message", () -> shows(activity, R.string.medications_missing));
        assertFalse(activity.isFinishing());
        assertTrue(service.server().orders().isEmpty());
    }

    @Test
    public void failedMedicationIsCorrectableAndSentAgain() throws Exception {
        openRefills(2, false);
        Account2 account = Steps.account();
        // Builds a prescription for profile P3 under the signed-in account and adds it through
        // AddMedicationRequest. The picker then has to grow from 2 rows to 3 before it can be
        // tapped.
        Prescription unknown = new Prescription(account.getAccountId());
        unknown.setProfileId("P3");
        unknown.setRxNumber("1000009");
        unknown.setRxName("Metoprolol 25 mg tablet");
        Steps.<Void>call("medication added", listener -> new AddMedicationRequest(activity, account, unknown, listener));
        Ui.waitUntil("medication listed", () -> medications.getAdapter().getItemCount() == 3);
        // Only this medication is submitted, and its result row gets a visible resubmit button.
        tap(medications, R.id.medication_name, "Metoprolol");

        RefillConfirmationActivity confirmation = submit();
        RecyclerView results = confirmation.findViewById(R.id.medication_list);
        Ui.waitUntil("results", () -> results.getAdapter().getItemCount() == 1);
        View resubmit = confirmation.findViewById(R.id.resubmit_button);
        assertEquals(View.VISIBLE, resubmit.getVisibility());
        // Clicking the result row's container starts UpdateMedicationActivity with that
        // medication's id as an extra.
        row(results, 0).findViewById(R.id.medication_container).performClick();
        assertEquals(unknown.getMedicationId(), started(UpdateMedicationActivity.class).getStringExtra("rxpharmacy.medication.EXTRA_MEDICATION_ID"));

        // Resubmit posts a second order holding only that medication, and the button is then
        // hidden.
        resubmit.performClick();
        Ui.waitUntil("second order", () -> service.server().orders().size() == 2);
        Ui.waitUntil("resubmitted", () -> resubmit.getVisibility() == View.GONE);
        JSONArray meds = service.server().orders().get(1).getJSONArray("profiles").getJSONObject(0).getJSONArray("medication_list");
        assertEquals(1, meds.length());
        assertEquals(unknown.getMedicationId(), meds.getJSONObject(0).getString("medication_id"));
        // The summary is formatted as 0 of 1, so the retried item still did not succeed.
        assertEquals(confirmation.getString(R.string.resubmitted_refill_partially_complete, 0, 1),
                text(confirmation.getWindow().getDecorView(), R.id.message));
    }

    @Test
    public void fullRefillAsksForReviewAtMostEveryNinetyDays() throws Exception {
        openRefills(2, false);
        tap(medications, R.id.medication_name, "Lisinopril");
        // Resets the stored review time and keeps the reset value in before, so the first Done can
        // be shown to record a newer time.
        AppSettingsPrefs.resetAppReviewTimestamp(activity);
        long before = AppSettingsPrefs.getLastAppReviewTimestamp(activity);
        RefillConfirmationActivity first = submit();
        long asked = 0;
        // Visits the same confirmation twice. The first visit is the instance returned by submit,
        // and the second is a fresh activity opened with the first one's intent. Both must show
        // congratulations for a full refill.
        for (int visit = 0; visit < 2; visit++) {
            RefillConfirmationActivity confirmation = visit == 0 ? first
                    : Steps.open(RefillConfirmationActivity.class, first.getIntent());
            Ui.waitUntil("result", () -> shows(confirmation, R.string.congratulations));
            confirmation.findViewById(R.id.done_button).performClick();
            Ui.waitUntil("closed", confirmation::isFinishing);
            if (visit == 0) {
                // Only after the first Done must the review time exceed before. asked keeps that
                // value for the final check.
                asked = AppSettingsPrefs.getLastAppReviewTimestamp(activity);
                assertTrue(asked > before);
            }
        }
        // Asked again within 90 days, the review is not offered and its time stays.
        assertEquals(asked, AppSettingsPrefs.getLastAppReviewTimestamp(activity));
    }
}
