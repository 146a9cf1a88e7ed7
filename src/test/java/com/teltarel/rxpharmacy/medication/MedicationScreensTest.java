/*
 * Robolectric tests for the medication list, the add form and the edit form against the fake
 * server. The @Before step opens the list first, then chooses pharmacy 1001 and signs in, so the
 * open list must refresh itself to three adapter items: a profile header followed by two
 * medications. Each test drives one form and then checks both the server's medicationList for the
 * first profile and the list's refreshed rows.
 */
package com.teltarel.rxpharmacy.medication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Steps.next;
import static testsupport.Steps.row;
import static testsupport.Steps.shows;
import static testsupport.Steps.tapRow;
import static testsupport.Steps.text;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;
import com.teltarel.rxpharmacy.barcode.BarcodeCaptureActivity;
import com.teltarel.rxpharmacy.profile.AddProfileActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import testsupport.Steps;
import testsupport.StubService;
import testsupport.Ui;

@RunWith(RobolectricTestRunner.class)
public class MedicationScreensTest {
    /**
     * JUnit requires the rule field to be public; service.server() exposes the fake server's
     * account data.
     */
    @Rule
    public StubService service = new StubService();

    private MedicationActivity list;
    private RecyclerView rows;

    @Before
    public void openMedications() {
        // Opening the list before choosing the pharmacy and signing in means the wait below proves
        // the list picks up the account once it arrives.
        list = Steps.open(MedicationActivity.class, null);
        Steps.choosePharmacy("1001");
        Steps.signIn();
        rows = list.findViewById(R.id.recycler_view);
        // Pat's header, then Lisinopril (M5) and Atorvastatin (M6).
        Ui.waitUntil("medications listed", () -> rows.getAdapter().getItemCount() == 3);
    }

    /**
     * The server keeps the medications in insertion order: the two seeded entries are at indexes 0
     * and 1, and a newly added one lands at index 2.
     */
    private JSONArray serverMedications() throws Exception {
        return service.server().account("pat@example.com").getJSONObject("accountDetails")
                .getJSONArray("profiles").getJSONObject(0).getJSONArray("medicationList");
    }

    /** Opens the add form from the list's add button, once it lists Pat and the add-a-person row. */
    private AddMedicationActivity openAddMedication() {
        list.findViewById(R.id.add_button).performClick();
        AddMedicationActivity add = next(AddMedicationActivity.class);
        Spinner profiles = add.findViewById(R.id.profileSpinner);
        Ui.waitUntil("people", () -> profiles.getCount() == 2);
        // Lets pending UI work settle after the spinner fills, so the caller starts from a quiet
        // form.
        Ui.idle();
        return add;
    }

    @Test
    public void addMedicationWithScannedNumberAndSuggestedName() throws Exception {
        // Declared before the form opens so its options menu is built with a camera present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        AddMedicationActivity add = openAddMedication();

        // The downtown location scans labels: the scan screen's number fills the Rx field.
        assertTrue(shadowOf(add).getOptionsMenu().findItem(R.id.action_scan).isVisible());
        shadowOf(add).clickMenuItem(R.id.action_scan);
        // Robolectric records the scan intent but does not launch it, so the test starts the
        // scanner itself with that intent.
        ShadowActivity.IntentForResult scan = shadowOf(add).getNextStartedActivityForResult();
        BarcodeCaptureActivity scanner = Steps.open(BarcodeCaptureActivity.class, scan.intent);
        ((EditText) scanner.findViewById(R.id.barcode_input)).setText("1000003");
        scanner.findViewById(R.id.done_button).performClick();
        // Forwards the scanner's result code and data back to the form, as the system would on
        // return.
        shadowOf(add).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("1000003", text(add, R.id.rxNumberTextInput));

        // Names already on the account are suggested as the name is typed.
        AutoCompleteTextView name = add.findViewById(R.id.medicationNameSearchInput);
        name.requestFocus();
        name.setText("ator");
        // Only one name on the account contains "ator".
        Ui.waitUntil("a suggestion", () -> name.getAdapter().getCount() == 1);
        assertEquals("Atorvastatin 20 mg tablet", name.getAdapter().getItem(0));
        // A name not on the account is still accepted after the suggestion check.
        name.setText("Metformin 500 mg tablet");

        add.findViewById(R.id.addMedicationButton).performClick();
        Ui.waitUntil("saved", add::isFinishing);
        // Two seeded medications plus the new one.
        assertEquals(3, serverMedications().length());
        assertEquals("1000003", serverMedications().getJSONObject(2).getString("rxNumber"));
        assertEquals("Metformin 500 mg tablet", serverMedications().getJSONObject(2).getString("rxName"));
        // Header plus three medications.
        Ui.waitUntil("new row", () -> rows.getAdapter().getItemCount() == 4);
    }

    @Test
    public void editMedication() throws Exception {
        // Adapter position 1 is the first medication after the header; the wait below confirms it
        // is rx 1000001.
        tapRow(rows, 3, 1);
        UpdateMedicationActivity edit = next(UpdateMedicationActivity.class);
        Ui.waitUntil("medication shown", () -> text(edit, R.id.rxNumberTextInput).equals("1000001"));
        assertEquals("Lisinopril 10 mg tablet", text(edit, R.id.medicationNameSearchInput));
        ((EditText) edit.findViewById(R.id.medicationNameSearchInput)).setText("Lisinopril 20 mg tablet");

        edit.findViewById(R.id.saveChangesMedicationButton).performClick();
        Ui.waitUntil("saved", edit::isFinishing);
        // The rename is saved on the first stored medication.
        assertEquals("Lisinopril 20 mg tablet", serverMedications().getJSONObject(0).getString("rxName"));
        // The list refreshes in place: still three items, with the row at position 1 renamed.
        Ui.waitUntil("renamed row", () -> rows.getAdapter().getItemCount() == 3
                && "Lisinopril 20 mg tablet".equals(text(row(rows, 1), R.id.medication_name)));
    }

    @Test
    public void deleteMedication() throws Exception {
        // Position 2 is the second medication, rx 1000002.
        tapRow(rows, 3, 2);
        UpdateMedicationActivity edit = next(UpdateMedicationActivity.class);
        Ui.waitUntil("medication shown", () -> text(edit, R.id.rxNumberTextInput).equals("1000002"));
        edit.findViewById(R.id.deleteMedicationButton).performClick();
        Steps.dialog("confirmation").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitUntil("deleted", edit::isFinishing);
        // Only one medication remains on the server.
        assertEquals(1, serverMedications().length());
        // Header plus the one remaining medication.
        Ui.waitUntil("row gone", () -> rows.getAdapter().getItemCount() == 2);
    }

    @Test
    public void rxNumberIsRequired() throws Exception {
        AddMedicationActivity add = openAddMedication();
        ((EditText) add.findViewById(R.id.medicationNameSearchInput)).setText("Metformin");
        add.findViewById(R.id.addMedicationButton).performClick();
        // Settles the click's UI work before checking for the missing-rx message.
        Ui.idle();
        assertTrue(shows(add, R.string.rx_number_missing));
        // The form stays open and the server still holds only the two seeded medications.
        assertFalse(add.isFinishing());
        assertEquals(2, serverMedications().length());
    }

    @Test
    public void personAddedOnTheWayIsChosenWithItsRxNumber() throws Exception {
        AddMedicationActivity add = openAddMedication();
        Spinner profiles = add.findViewById(R.id.profileSpinner);
        // Position 1 is the add-a-person entry; choosing it starts the person form for result and
        // the spinner snaps back to position 0.
        profiles.setSelection(1);
        Ui.idle();
        assertEquals(0, profiles.getSelectedItemPosition());
        ShadowActivity.IntentForResult form = shadowOf(add).getNextStartedActivityForResult();
        AddProfileActivity person = Steps.open(AddProfileActivity.class, form.intent);
        Spinner locations = person.findViewById(R.id.location_spinner);
        // The person form waits for both locations before being filled.
        Ui.waitUntil("locations", () -> locations.getCount() == 2);
        ((EditText) person.findViewById(R.id.first_name)).setText("Sam");
        ((EditText) person.findViewById(R.id.last_name)).setText("Doe");
        ((EditText) person.findViewById(R.id.birthday)).setText("07/21/2012");
        ((EditText) person.findViewById(R.id.rx_number)).setText("1000004");
        person.findViewById(R.id.edit_button).performClick();
        Ui.waitUntil("person saved", person::isFinishing);

        // Hands the person form's result back to the add form, which fills the Rx field from it.
        shadowOf(add).receiveResult(form.intent, shadowOf(person).getResultCode(), shadowOf(person).getResultIntent());
        assertEquals("1000004", text(add, R.id.rxNumberTextInput));
        // The spinner gains a third entry and the new person becomes the selection.
        Ui.waitUntil("Sam chosen", () -> profiles.getCount() == 3 && "Sam Doe".equals(
                ((TextView) profiles.getSelectedView().findViewById(R.id.spinner_text)).getText().toString()));
        JSONArray people = service.server().account("pat@example.com").getJSONObject("accountDetails").getJSONArray("profiles");
        // The new person is the second stored profile, and the server gave it a medication with
        // the rx number typed on the person form.
        assertEquals("1000004", people.getJSONObject(1).getJSONArray("medicationList").getJSONObject(0).getString("rxNumber"));
    }
}
