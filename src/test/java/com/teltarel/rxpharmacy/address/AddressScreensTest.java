package com.teltarel.rxpharmacy.address;

import static org.junit.Assert.assertEquals;
import static testsupport.Steps.next;
import static testsupport.Steps.row;
import static testsupport.Steps.tapRow;
import static testsupport.Steps.text;
import static testsupport.Steps.type;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;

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
public class AddressScreensTest {
    @Rule
    public StubService service = new StubService();

    private AddressActivity list;
    private RecyclerView rows;

    @Before
    public void openAddresses() {
        // The pharmacy and sign-in are set after the activity opens, so the list is polled until
        // the address loads.
        list = Steps.open(AddressActivity.class, null);
        Steps.choosePharmacy("1001");
        Steps.signIn();
        rows = list.findViewById(R.id.recycler_view);
        Ui.waitUntil("home listed", () -> rows.getAdapter().getItemCount() == 1);
    }

    private JSONArray serverAddresses() throws Exception {
        // The server's addresses for the account are in save order, so index 0 is the home address
        // and new ones follow.
        return service.server().account("pat@example.com").getJSONObject("accountDetails").getJSONArray("addresses");
    }

    private String firstRow() {
        return text(row(rows, 0), R.id.title);
    }

    @Test
    public void addAddress() throws Exception {
        list.findViewById(R.id.add_button).performClick();
        AddAddressActivity add = next(AddAddressActivity.class);
        // One idle pass lets the add screen finish setting up before fields are typed into.
        Ui.idle();
        type(add, R.id.name, "Work");
        type(add, R.id.address_line_one, "233 S Wacker Dr");
        type(add, R.id.city, "Chicago");
        type(add, R.id.state, "IL");
        type(add, R.id.zip_code, "60606");
        add.findViewById(R.id.edit_button).performClick();
        Ui.waitUntil("saved", add::isFinishing);

        // The new address is appended after home, at index 1.
        JSONObject work = serverAddresses().getJSONObject(1);
        assertEquals("Work", work.getString("addressName"));
        assertEquals("60606", work.getString("postalCode"));
        Ui.waitUntil("work listed", () -> rows.getAdapter().getItemCount() == 2);
    }

    @Test
    public void editAddress() throws Exception {
        // The row title puts the second address line on its own tab-indented line.
        assertEquals(true, firstRow().contains("742 W Fullerton Ave\n\tApt 3"));
        tapRow(rows, 1, 0);
        UpdateAddressActivity edit = next(UpdateAddressActivity.class);
        EditText line2 = edit.findViewById(R.id.address_line_two);
        Ui.waitUntil("home shown", () -> line2.getText().toString().equals("Apt 3"));
        line2.setText("Apt 4B");
        edit.findViewById(R.id.edit_button).performClick();
        Ui.waitUntil("saved", edit::isFinishing);

        assertEquals("Apt 4B", serverAddresses().getJSONObject(0).getString("address2"));
        Ui.waitUntil("row updated", () -> firstRow().contains("Apt 4B"));
    }
}
