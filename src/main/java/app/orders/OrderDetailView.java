/*
 * Shows one recipient's part of an order. The layout is inflated once in the constructor, and
 * showOrder then rebuilds the medication rows and the recipient line for a given item group. Each
 * call replaces the rows left by an earlier call, so the same view can be reused for another
 * group.
 */
package app.orders;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pocketrx.family_drug20160922095111.R;

import app.model.CartItem;
import androidx.core.content.ContextCompat;

public class OrderDetailView extends RelativeLayout {

    private LinearLayout medicationList;
    private TextView recipientView;


    public OrderDetailView(Context context) {
        super(context);

        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.order_detail_item, this);

        medicationList = (LinearLayout) findViewById(R.id.medicationListLinearLayout);
        recipientView = (TextView) findViewById(R.id.orderRecipient);
    }

    public void showOrder(CartItem.CartItemGroup order) {

        // Clears rows left by an earlier call so a reused view does not stack two medication
        // lists.
        if (medicationList.getChildCount() > 0) {
            medicationList.removeAllViews();
        }

        for (CartItem.CartItemOption cartItemOption : order.getOptions()) {
            // Inflated with no parent, so the row is attached explicitly by addView below.
            View medicationItem = inflate(getContext(), R.layout.order_detail_med_list_item, null);
            TextView medicationName = (TextView) medicationItem.findViewById(R.id.medicationName);
            // An empty medication name, or the literal text null, falls back to the rx name.
            boolean hasMedicationName = TextUtils.isEmpty(cartItemOption.getMedicationName()) || cartItemOption.getMedicationName().equals("null");
            medicationName.setText(hasMedicationName ? cartItemOption.getRxName() : cartItemOption.getMedicationName());

            // Options whose selected flag is false are drawn in the error color.
            int colorRes = cartItemOption.isSelected() ?
                    R.color.form_text : R.color.form_error;

            int color = ContextCompat.getColor(getContext().getApplicationContext(), colorRes);

            medicationName.setTextColor(color);

            medicationList.addView(medicationItem);
        }

        Context applicationContext = getContext().getApplicationContext();
        recipientView.setText(applicationContext.getString(R.string.number_of_order_recipients_single_profile, order.getName()));
    }
}
