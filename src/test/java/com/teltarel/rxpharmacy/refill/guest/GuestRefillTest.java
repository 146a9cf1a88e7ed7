/*
 * Robolectric tests walk the guest refill wizard against a StubService backend. openGuestRefill
 * goes from MainActivity's Refills tab to GuestRefillActivity, whose ViewPager shows profile,
 * medication, delivery and review fragments that page() finds by tag. next() presses the shared
 * next button and idles. The pager stays on the current page when that page is incomplete, as the
 * birth-date test checks. Submitting from the review page starts GuestRefillConfirmationActivity,
 * and the tests check the posted order and the per-item results, including the sign-up and
 * resubmit paths. guest and pager are set in openGuestRefill, so it must run first.
 */
package com.teltarel.rxpharmacy.refill.guest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Steps.row;
import static testsupport.Steps.shows;
import static testsupport.Steps.started;
import static testsupport.Steps.text;
import static testsupport.Steps.type;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pocketrx.family_drug20160922095111.R;
import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.barcode.BarcodeCaptureActivity;
import com.teltarel.rxpharmacy.registration.PhoneRegistrationActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Steps;
import testsupport.StubService;
import testsupport.Ui;

@RunWith(RobolectricTestRunner.class)
public class GuestRefillTest {
    /**
     * Each test gets its own stub backend, and the orders the wizard posts are read from
     * service.server().orders().
     */
    @Rule
    public StubService service = new StubService();

    /**
     * The wizard activity, set in openGuestRefill and used by page() and next().
     */
    private GuestRefillActivity guest;
    /**
     * The wizard's pager. getCurrentItem shows which of the four pages is active.
     */
    private ViewPager pager;

    /** Opens the guest refill from the main screen's Refills tab, with no one signed in. */
    private void openGuestRefill() throws Exception {
        // The pharmacy is chosen and nobody signs in, so the Refills tab offers the guest button
        // this test waits for.
        Steps.choosePharmacy("1001");
        Activity main = Steps.open(MainActivity.class, null);
        BottomNavigationView tabs = main.findViewById(R.id.bottomNav);
        Ui.waitUntil("tabs", tabs::isShown);
        tabs.setSelectedItemId(R.id.menuRefills);
        Ui.waitUntil("guest button", () -> main.findViewById(R.id.guest_button) != null
                && main.findViewById(R.id.guest_button).isShown());
        main.findViewById(R.id.guest_button).performClick();
        // The guest button starts GuestRefillActivity and finishes MainActivity. The started
        // intent is reused to open the wizard.
        guest = Steps.open(GuestRefillActivity.class, started(GuestRefillActivity.class));
        assertTrue(main.isFinishing());
        pager = guest.findViewById(R.id.pager);
        Spinner locations = page(0).findViewById(R.id.location_spinner);
        // The profile page's location spinner must load both of its entries before the wizard is
        // used.
        Ui.waitUntil("locations", () -> locations.getCount() == 2);
    }

    /**
     * Maps position 0 to 3 to a tag of the form rxpharmacy.refill.guest.NAME_FRAG_TAG and returns
     * that fragment's view. A position outside 0 to 3 throws ArrayIndexOutOfBoundsException, and a
     * fragment not yet added makes getView fail with a NullPointerException.
     */
    private View page(int position) {
        String[] tags = {"PROFILE", "MEDICATION", "DELIVERY", "REVIEW"};
        return guest.getSupportFragmentManager()
                .findFragmentByTag("rxpharmacy.refill.guest." + tags[position] + "_FRAG_TAG").getView();
    }

    private void next() {
        guest.findViewById(R.id.next_button).performClick();
        // Idling after the click lets a page change or a validation message settle before callers
        // read getCurrentItem.
        Ui.idle();
    }

    private void fillProfile(String day) {
        View profile = page(0);
        type(profile, R.id.first_name, "Sam");
        type(profile, R.id.last_name, "Guest");
        ((Spinner) profile.findViewById(R.id.month_spinner)).setSelection(3);
        type(profile, R.id.day, day);
        type(profile, R.id.year, "1975");
    }

    /**
     * Types a number and name on the medication page and presses add. It then waits until the
     * selected list holds listed entries, the total expected after this add.
     */
    private void addMedication(String rxNumber, String name, int listed) {
        type(page(1), R.id.rx_number, rxNumber);
        type(page(1), R.id.rx_name, name);
        page(1).findViewById(R.id.add_button).performClick();
        RecyclerView selected = page(1).findViewById(R.id.selected_medication_list);
        Ui.waitUntil("medications listed", () -> selected.getAdapter().getItemCount() == listed);
    }

    /** From the delivery page on: the given delivery type, then the review page and Submit. */
    private GuestRefillConfirmationActivity deliverAndSubmit(int deliveryPosition) {
        // Waits for the delivery options to load, then selects the caller's position.
        Spinner delivery = page(2).findViewById(R.id.delivery_spinner);
        Ui.waitUntil("delivery options", () -> delivery.getCount() > 0);
        delivery.setSelection(deliveryPosition);
        Ui.idle();
        // The first next goes from delivery to review at position 3. The second submits, and the
        // started confirmation intent is then opened.
        next();
        assertEquals(3, pager.getCurrentItem());
        next();
        return Steps.open(GuestRefillConfirmationActivity.class, started(GuestRefillConfirmationActivity.class));
    }

    @Test
    public void guestRefillsTwoMedicationsAndMaySignUpWithTheRefillId() throws Exception {
        // Makes the package manager report a camera, and the test then expects the barcode button
        // on the medication page to become visible.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        openGuestRefill();
        fillProfile("9");
        next();
        assertEquals(1, pager.getCurrentItem());

        addMedication("1000001", "Lisinopril", 1);
        View barcode = page(1).findViewById(R.id.barcode);
        Ui.waitUntil("barcode button", () -> barcode.getVisibility() == View.VISIBLE);
        barcode.performClick();
        Intent scan = started(BarcodeCaptureActivity.class);
        // The scan intent carries location id L100 as an extra.
        assertEquals("L100", scan.getStringExtra("rxpharmacy.barcode.extra.EXTRA_LOCATION_ID"));
        BarcodeCaptureActivity scanner = Steps.open(BarcodeCaptureActivity.class, scan);
        type(scanner, R.id.barcode_input, "1000003");
        scanner.findViewById(R.id.done_button).performClick();
        // receiveResult hands the scanner's result code and data to guest as the answer to the
        // scan intent. The medication page then shows the scanned number in rx_number.
        shadowOf(guest).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("1000003", text(page(1), R.id.rx_number));
        // The scanned number is added without a name, which is why its result row shows only the
        // number.
        page(1).findViewById(R.id.add_button).performClick();
        RecyclerView selected = page(1).findViewById(R.id.selected_medication_list);
        Ui.waitUntil("two medications", () -> selected.getAdapter().getItemCount() == 2);
        next();
        assertEquals(2, pager.getCurrentItem());

        View delivery = page(2);
        Spinner deliveryType = delivery.findViewById(R.id.delivery_spinner);
        Ui.waitUntil("delivery options", () -> deliveryType.getCount() > 0);
        // Position 1 is Delivery, as the review page later shows, so the address fields and e-mail
        // are filled in.
        deliveryType.setSelection(1);
        Ui.idle();
        type(delivery, R.id.address_line_one, "1 Elm St");
        type(delivery, R.id.city, "Chicago");
        type(delivery, R.id.state, "IL");
        type(delivery, R.id.zip_code, "60601");
        type(delivery, R.id.email, "sam@example.com");
        next();
        View review = page(3);
        // The delivery method on the review page is awaited before its other fields are read.
        Ui.waitUntil("review", () -> "Delivery".equals(text(review, R.id.delivery_method)));
        assertEquals("Sam Guest", text(review, R.id.name));
        assertEquals("03/09/1975", text(review, R.id.date_of_birth));
        assertTrue(text(review, R.id.address).startsWith("1 Elm St"));
        // Next on the review page submits the order.
        next();

        Intent done = started(GuestRefillConfirmationActivity.class);
        JSONObject order = service.server().orders().get(0);
        assertEquals("Sam Guest", order.getJSONArray("profiles").getJSONObject(0).getString("profile_name"));
        assertEquals("1 Elm St", order.getJSONObject("delivery_address").getString("street_one"));
        JSONArray meds = order.getJSONArray("profiles").getJSONObject(0).getJSONArray("medication_list");
        assertEquals(2, meds.length());
        // Items keep the order they were added in, so index 1 is the scanned number.
        assertEquals("1000003", meds.getJSONObject(1).getString("prescription_number"));

        GuestRefillConfirmationActivity confirmation = Steps.open(GuestRefillConfirmationActivity.class, done);
        RecyclerView results = confirmation.findViewById(R.id.medication_list);
        Ui.waitUntil("results", () -> results.getAdapter().getItemCount() == 2);
        assertEquals("Lisinopril - 1000001", text(row(results, 0), R.id.medication_label));
        assertEquals("1000003", text(row(results, 1), R.id.medication_label));
        assertTrue(shows(confirmation, R.string.congratulations));
        View signUp = confirmation.findViewById(R.id.sign_up_button);
        assertTrue(signUp.isShown());
        signUp.performClick();
        // Pharmacy 1001 signs up by phone, so registration opens its phone screen.
        Intent register = started(PhoneRegistrationActivity.class);
        // The sign-up intent carries the order_id returned by the server under the guest refill
        // extra key.
        assertEquals(order.getString("order_id"), register.getStringExtra("rxpharmacy.refill.guest.EXTRA_SUBMITTED_REFILL_ID"));
        assertTrue(confirmation.isFinishing());
    }

    @Test
    public void pageWithoutBirthDateKeepsTheNextStepClosed() throws Exception {
        openGuestRefill();
        // An empty day leaves the profile without a birth date.
        fillProfile("");
        next();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(shows(guest, R.string.date_of_birth_missing));
        // Moving the pager straight to the review page is undone, and it stays on page 0 while the
        // profile is incomplete.
        pager.setCurrentItem(3);
        Ui.idle();
        assertEquals(0, pager.getCurrentItem());

        type(page(0), R.id.day, "9");
        next();
        assertEquals(1, pager.getCurrentItem());
        // The snackbar library holds a message queued behind a shown one only weakly, so a garbage
        // collection can drop it: the next message is raised once the earlier ones are gone.
        Ui.waitUntil("earlier messages gone", () -> guest.findViewById(com.google.android.material.R.id.snackbar_text) == null);
        // With no medication added, next stays on page 1 and shows medications_not_found_message.
        next();
        assertEquals(1, pager.getCurrentItem());
        Ui.waitUntil("no medication message", () -> shows(guest, R.string.medications_not_found_message));
    }

    @Test
    public void mistypedNumberIsCorrectedOnTheResultAndSentAgain() throws Exception {
        openGuestRefill();
        fillProfile("9");
        next();
        addMedication("1000009", "Amoxicillin", 1);
        next();
        assertEquals(2, pager.getCurrentItem());
        // Position 0 is chosen here, so no address is filled in.
        GuestRefillConfirmationActivity confirmation = deliverAndSubmit(0);
        RecyclerView results = confirmation.findViewById(R.id.medication_list);
        Ui.waitUntil("results", () -> results.getAdapter().getItemCount() == 1);
        View resubmit = confirmation.findViewById(R.id.resubmit_button);
        // This medication comes back failed, so resubmit is shown and sign-up is hidden.
        assertTrue(resubmit.isShown());
        assertFalse(confirmation.findViewById(R.id.sign_up_button).isShown());

        // Corrects the number directly in the result row's edit field.
        type(row(results, 0), R.id.edit_rx_number, "1000004");
        // Repeated idle passes before the click let work queued by the edit run first.
        for (int i = 0; i < 6; i++) {
            Ui.idle();
        }
        resubmit.performClick();
        Ui.waitUntil("second order", () -> service.server().orders().size() == 2);
        JSONObject retried = service.server().orders().get(1).getJSONArray("profiles").getJSONObject(0)
                .getJSONArray("medication_list").getJSONObject(0);
        // The retried order carries the corrected number and is marked successful. The screen then
        // shows congratulations and hides resubmit.
        assertEquals("1000004", retried.getString("prescription_number"));
        assertTrue(retried.getBoolean("refill_successful"));
        Ui.waitUntil("result", () -> shows(confirmation, R.string.congratulations));
        assertFalse(resubmit.isShown());
    }
}
