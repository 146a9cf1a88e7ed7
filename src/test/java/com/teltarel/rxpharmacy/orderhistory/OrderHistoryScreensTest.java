/*
 * Robolectric tests for the order history list, its detail screen and the empty state, against the
 * fake server. Every test starts by choosing pharmacy 1001; the tests that need orders sign in and
 * place refills directly through RegisteredRefillRequest, using the profile, medications and
 * locations the app stored locally. The list is then checked for newest-first order, statuses and
 * recipients, and a row opens a detail screen whose contact link dials the pharmacy.
 */
package com.teltarel.rxpharmacy.orderhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Steps.text;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import api.RegisteredRefillRequest;
import app.db.PharmacyDao;
import app.db.RxDatabaseQueries;
import app.model.Account2;
import app.model.ObjectItem;
import app.model.Prescription;
import app.model.Profile;
import testsupport.Steps;
import testsupport.StubService;
import testsupport.Ui;

@RunWith(RobolectricTestRunner.class)
public class OrderHistoryScreensTest {

    @Rule
    public StubService service = new StubService();

    @Before
    public void loadPharmacy() {
        // Sign-in is left to each test, so the empty-state test can check the screen before and
        // after the account loads.
        Steps.choosePharmacy("1001");
    }

    /** Requests a pick-up refill of the account holder's prescription with this number. */
    private static void refill(Account2 account, String rxNumber) {
        SQLiteDatabase db = Steps.db();
        // The first locally stored profile of the account is treated as the account holder.
        Profile profile = RxDatabaseQueries.loadProfilesForAccount(db, account).get(0);
        ArrayList<Prescription> chosen = new ArrayList<>();
        // Keeps only the medications with this rx number; an unknown number yields an order with
        // no selections.
        for (Prescription medication : RxDatabaseQueries.loadMedicationsByProfile(db, account).get(profile.getProfileId())) {
            if (rxNumber.equals(medication.getRxNumber())) {
                chosen.add(medication);
            }
        }
        ObjectItem order = new ObjectItem(account);
        order.setPayment(profile);
        // The order is sent to the first stored location of the current pharmacy.
        order.setDestination(PharmacyDao.getLocations(db, PharmacyDao.getPharmacy(db)).get(0));
        order.setSelections(chosen);
        order.setDeliveryMethodId(0);
        // Blocks until the request's listener reports back, so the order exists on the server
        // before the caller continues.
        Steps.<String>call("refill", listener -> new RegisteredRefillRequest(Steps.host(), account, order, listener));
    }

    @Test
    public void listsRefillsNewestFirstAndRowShowsOrder() throws Exception {
        Account2 account = Steps.signIn();
        refill(account, "1000001");
        Thread.sleep(1100); // the service dates orders to the second
        refill(account, "1000002");

        OrderHistoryActivity history = Steps.open(OrderHistoryActivity.class, null);
        RecyclerView list = history.findViewById(R.id.recycler_view);
        Ui.waitUntil("both orders", () -> list.isShown() && list.getChildCount() == 2);
        // Row 0 is the later refill (rx 1000002), which shows the newest-first order.
        assertEquals("Atorvastatin 20 mg tablet", text(list.getChildAt(0), R.id.orderDescription));
        // The two orders carry different statuses.
        assertEquals("Contact pharmacy", text(list.getChildAt(0), R.id.orderStatus));
        assertEquals("Lisinopril 10 mg tablet", text(list.getChildAt(1), R.id.orderDescription));
        assertEquals("Processing", text(list.getChildAt(1), R.id.orderStatus));
        assertEquals("For Pat Doe", text(list.getChildAt(1), R.id.orderRecipient));

        // Opens the newest order's details.
        list.getChildAt(0).performClick();
        OrderHistoryDetailsActivity details = Steps.next(OrderHistoryDetailsActivity.class);
        View screen = details.findViewById(android.R.id.content);
        Ui.waitUntil("order shown", () -> "Contact pharmacy".equals(text(screen, R.id.orderStatus)));
        LinearLayout items = screen.findViewById(R.id.orderItemsLinearLayout);
        // The order holds exactly the one medication chosen for it.
        assertEquals(1, items.getChildCount());
        assertEquals("Atorvastatin 20 mg tablet", text(items.getChildAt(0), R.id.medicationName));
        assertEquals("For Pat Doe", text(items.getChildAt(0), R.id.orderRecipient));
        assertEquals("Pick up at Maple Street Pharmacy", text(screen, R.id.orderDeliveryLocation));
        assertTrue(text(screen, R.id.orderDeliveryLocationCityStateZip).startsWith("Chicago"));

        TextView contact = screen.findViewById(R.id.orderStatusDetails);
        Spanned link = (Spanned) contact.getText();
        // The status details hold exactly one clickable span, the pharmacy phone number.
        ClickableSpan[] spans = link.getSpans(0, link.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        // Clicking the span starts an ACTION_DIAL intent.
        spans[0].onClick(contact);
        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dialed number is exactly the span's text.
        assertEquals(link.subSequence(link.getSpanStart(spans[0]), link.getSpanEnd(spans[0])).toString(),
                dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void accountWithoutOrdersShowsEmptyState() {
        Steps.signIn();
        OrderHistoryActivity history = Steps.open(OrderHistoryActivity.class, null);
        View screen = history.findViewById(android.R.id.content);
        String empty = history.getString(R.string.order_status_empty_message);
        // Until the signed-in account has loaded, the empty state speaks to a guest.
        Ui.waitUntil("empty state", () -> history.findViewById(R.id.empty_state).isShown() && empty.equals(text(screen, R.id.message)));
        // Once the account has loaded, the message is still the account empty-state text.
        assertEquals(empty, text(screen, R.id.message));
        // The button label comes from the matching empty-state string.
        assertEquals(history.getString(R.string.order_status_empty_button_message), text(history, R.id.emptyStateButton));
    }
}
