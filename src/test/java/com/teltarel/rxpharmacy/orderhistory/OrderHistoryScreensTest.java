package com.teltarel.rxpharmacy.orderhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.model.Account2;
import testsupport.StubService;
import testsupport.Ui;

@RunWith(RobolectricTestRunner.class)
public class OrderHistoryScreensTest {

    @Rule
    public StubService service = new StubService();

    private Activity host;

    @Before
    public void loadPharmacy() {
        Pharmacy.freshStorage();
        host = Pharmacy.host();
        Pharmacy.load(host);
    }

    @Test
    public void listsRefillsNewestFirstAndRowShowsOrder() throws Exception {
        Account2 account = Pharmacy.signIn(host, "pat@example.com", "Refill#2024");
        Pharmacy.refill(host, account, "1000001");
        Thread.sleep(1100); // the service dates orders to the second
        Pharmacy.refill(host, account, "1000002");

        OrderHistoryActivity history = Robolectric.buildActivity(OrderHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.recycler_view);
        Ui.waitUntil("both orders", () -> list.isShown() && list.getChildCount() == 2);
        assertEquals("Atorvastatin 20 mg tablet", text(list.getChildAt(0), R.id.orderDescription));
        assertEquals("Contact pharmacy", text(list.getChildAt(0), R.id.orderStatus));
        assertEquals("Lisinopril 10 mg tablet", text(list.getChildAt(1), R.id.orderDescription));
        assertEquals("Processing", text(list.getChildAt(1), R.id.orderStatus));
        assertEquals("For Pat Doe", text(list.getChildAt(1), R.id.orderRecipient));

        list.getChildAt(0).performClick();
        Intent next = shadowOf(history).getNextStartedActivity();
        OrderHistoryDetailsActivity details = Robolectric.buildActivity(OrderHistoryDetailsActivity.class, next).setup().get();
        View screen = details.findViewById(android.R.id.content);
        Ui.waitUntil("order shown", () -> "Contact pharmacy".equals(text(screen, R.id.orderStatus)));
        LinearLayout items = screen.findViewById(R.id.orderItemsLinearLayout);
        assertEquals(1, items.getChildCount());
        assertEquals("Atorvastatin 20 mg tablet", text(items.getChildAt(0), R.id.medicationName));
        assertEquals("For Pat Doe", text(items.getChildAt(0), R.id.orderRecipient));
        assertEquals("Pick up at Maple Street Pharmacy", text(screen, R.id.orderDeliveryLocation));
        assertTrue(text(screen, R.id.orderDeliveryLocationCityStateZip).startsWith("Chicago"));

        TextView contact = screen.findViewById(R.id.orderStatusDetails);
        Spanned link = (Spanned) contact.getText();
        ClickableSpan[] spans = link.getSpans(0, link.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(contact);
        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(link.subSequence(link.getSpanStart(spans[0]), link.getSpanEnd(spans[0])).toString(),
                dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void accountWithoutOrdersShowsEmptyState() {
        Pharmacy.signIn(host, "pat@example.com", "Refill#2024");
        OrderHistoryActivity history = Robolectric.buildActivity(OrderHistoryActivity.class).setup().get();
        Ui.waitUntil("empty state", () -> history.findViewById(R.id.empty_state).isShown());
        assertEquals(history.getString(R.string.order_status_empty_message), text(history.findViewById(android.R.id.content), R.id.message));
        assertEquals(history.getString(R.string.order_status_empty_button_message),
                ((TextView) history.findViewById(R.id.emptyStateButton)).getText().toString());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
