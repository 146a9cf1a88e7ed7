/*
 * Robolectric tests for the profile list, the add form and the update form against the fake
 * server. The @Before step opens the list, then chooses pharmacy 1001 and signs in, so the list
 * must refresh itself to the account holder's single row. The tests add, edit, deactivate and
 * validate a profile. Each checks the server's stored patient data and the list's refreshed rows,
 * and the last check is that the first-name rule depends on the chosen location.
 */
package com.teltarel.rxpharmacy.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.Steps.next;
import static testsupport.Steps.row;
import static testsupport.Steps.shows;
import static testsupport.Steps.tapRow;
import static testsupport.Steps.text;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;

import app.model.PharmacyLocation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Steps;
import testsupport.StubService;
import testsupport.Ui;

@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {
    /**
     * JUnit requires the rule field to be public.
     */
    @Rule
    public StubService service = new StubService();

    private ProfileActivity list;
    private RecyclerView rows;

    @Before
    public void openProfiles() {
        // Opening the list before signing in means the wait below proves it refreshes once the
        // account arrives.
        list = Steps.open(ProfileActivity.class, null);
        Steps.choosePharmacy("1001");
        Steps.signIn();
        rows = list.findViewById(R.id.recycler_view);
        Ui.waitUntil("Pat listed", () -> rows.getAdapter().getItemCount() == 1);
    }

    /**
     * The account's profiles as stored on the server: the holder at index 0, a newly added profile
     * after it.
     */
    private JSONArray serverProfiles() throws Exception {
        return service.server().account("pat@example.com").getJSONObject("accountDetails").getJSONArray("profiles");
    }

    /**
     * Appends rather than replacing, so the form's text watchers see input as if typed piece by
     * piece; that is how the birthday and phone formatting are exercised.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).append(text);
    }

    @Test
    public void addProfile() throws Exception {
        list.findViewById(R.id.add_button).performClick();
        AddProfileActivity add = next(AddProfileActivity.class);
        Spinner locations = add.findViewById(R.id.location_spinner);
        Ui.waitUntil("locations", () -> locations.getCount() == 2);
        type(add, R.id.first_name, "Sam");
        type(add, R.id.last_name, "Doe");
        // The form puts in the slashes and formats the phone number as they are typed.
        for (String part : new String[] {"07", "21", "2012"}) {
            type(add, R.id.birthday, part);
        }
        // Typing 07, 21 and 2012 separately yields 07/21/2012 with the slashes added by the form.
        assertEquals("07/21/2012", text(add, R.id.birthday));
        type(add, R.id.phone_number, "3125550188");
        // Ten digits 3125550188 are shown as (312) 555-0188.
        assertEquals("(312) 555-0188", text(add, R.id.phone_number));

        add.findViewById(R.id.edit_button).performClick();
        Ui.waitUntil("saved", add::isFinishing);
        JSONObject sam = serverProfiles().getJSONObject(1).getJSONObject("patient");
        assertEquals("Sam", sam.getString("firstName"));
        assertEquals("07/21/2012", sam.getString("dateOfBirth"));
        // The server stores the phone as digits only, without the display formatting.
        assertEquals("3125550188", sam.getString("phoneNumber"));
        // With no location chosen, the form saves L100.
        assertEquals("L100", sam.getString("defaultLocationIdentifier"));
        Ui.waitUntil("Sam listed", () -> rows.getAdapter().getItemCount() == 2);
    }

    @Test
    public void editProfile() throws Exception {
        // Position 0 is the account holder's row.
        tapRow(rows, 1, 0);
        UpdateProfileActivity edit = next(UpdateProfileActivity.class);
        Ui.waitUntil("Pat shown", () -> text(edit, R.id.last_name).equals("Doe"));
        assertEquals("04/12/1980", text(edit, R.id.birthday));
        // The stored phone is shown formatted.
        assertEquals("(312) 555-0100", text(edit, R.id.phone_number));
        ((EditText) edit.findViewById(R.id.last_name)).setText("Doe-Rivera");

        edit.findViewById(R.id.edit_button).performClick();
        Ui.waitUntil("saved", edit::isFinishing);
        JSONObject pat = serverProfiles().getJSONObject(0).getJSONObject("patient");
        assertEquals("Doe-Rivera", pat.getString("lastName"));
        // Saving a new last name keeps the stored birth date.
        assertEquals("04/12/1980", pat.getString("dateOfBirth"));
        // Still one row, now showing the new full name.
        Ui.waitUntil("renamed row", () -> rows.getAdapter().getItemCount() == 1
                && "Pat Doe-Rivera".equals(text(row(rows, 0), R.id.title)));
    }

    @Test
    public void deactivateProfile() throws Exception {
        tapRow(rows, 1, 0);
        UpdateProfileActivity edit = next(UpdateProfileActivity.class);
        Ui.waitUntil("Pat shown", () -> text(edit, R.id.last_name).equals("Doe"));
        // Delete asks for confirmation; accepting it deactivates the profile on the server.
        edit.findViewById(R.id.delete_button).performClick();
        Steps.dialog("confirmation").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitUntil("deactivated", edit::isFinishing);
        // No profiles remain on the server, and the list then shows its empty state.
        assertEquals(0, serverProfiles().length());
        Ui.waitUntil("empty list", () -> rows.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_state).getVisibility());
    }

    @Test
    public void firstNameIsRequiredWhereTheLocationAsksForIt() throws Exception {
        tapRow(rows, 1, 0);
        UpdateProfileActivity edit = next(UpdateProfileActivity.class);
        Ui.waitUntil("Pat shown", () -> text(edit, R.id.last_name).equals("Doe"));
        Spinner locations = edit.findViewById(R.id.location_spinner);
        // The account holder's saved location L100 is preselected.
        assertEquals("L100", ((PharmacyLocation) locations.getSelectedItem()).getLocationId());
        ((EditText) edit.findViewById(R.id.first_name)).setText("");
        edit.findViewById(R.id.edit_button).performClick();
        Ui.idle();
        // The missing-first-name message appears and the form stays open.
        assertTrue(shows(edit, R.string.first_name_missing));
        assertFalse(edit.isFinishing());

        // Lincoln Park does not ask for a first name.
        locations.setSelection(1);
        // Settles the selection change before saving again.
        Ui.idle();
        edit.findViewById(R.id.edit_button).performClick();
        Ui.waitUntil("saved", edit::isFinishing);
        // The blank first name is accepted at L101, and that location is saved for the profile.
        assertEquals("L101", serverProfiles().getJSONObject(0).getJSONObject("patient").getString("defaultLocationIdentifier"));
    }
}
