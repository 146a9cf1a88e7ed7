/*
 * Holds one order history row. The constructor looks up its text views and makes the whole row
 * open the order's details screen. bind stores the order for that click, clears the row, then
 * fills description, recipients, date and status through OrderHistoryUtils.
 */
package app.orders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.rxpharmacy.orderhistory.OrderHistoryDetailsActivity;
import com.pocketrx.family_drug20160922095111.R;

import app.model.Order;
import app.ui.AppUtils;

public class OrderHistoryViewHolder extends RecyclerView.ViewHolder {

    private Order order;

    private TextView recipientView;
    private TextView dateView;
    private TextView statusView;
    private TextView descriptionView;

    public OrderHistoryViewHolder(View itemView) {
        super(itemView);

        bindViews();
    }

    /**
     * Needed because rows are recycled and setDescription can return without writing, which would
     * otherwise leave a previous order's text in place.
     */
    private void clearViews() {
        descriptionView.setText("");
        recipientView.setText("");
        dateView.setText("");
        statusView.setText("");
    }

    private void bindViews() {
        descriptionView = (TextView) itemView.findViewById(R.id.orderDescription);
        recipientView = (TextView) itemView.findViewById(R.id.orderRecipient);
        dateView = (TextView) itemView.findViewById(R.id.orderDate);
        statusView = (TextView) itemView.findViewById(R.id.orderStatus);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openOrderDetails();
            }
        });
    }

    /**
     * The cast requires the row's context to be an Activity. The detail screen receives the order
     * id under the OrderHistoryIdIntent extra.
     */
    private void openOrderDetails() {
        Activity context = (Activity) itemView.getContext();
        if (context == null) return;

        Intent i = new Intent(context, OrderHistoryDetailsActivity.class);
        i.putExtra("OrderHistoryIdIntent", order.orderId);
        context.startActivity(i);
    }

    public void bind(Order order) {
        // Kept for the click listener, which reads it when the row is tapped.
        this.order = order;

        clearViews();

        Context context = itemView.getContext();
        Context applicationContext = context.getApplicationContext();

        OrderHistoryUtils.setDescription(order, descriptionView, context);
        OrderHistoryUtils.setRecipients(order, recipientView, context);

        // The date is written only when an application context is available, so the text cleared
        // above stays empty otherwise.
        if (applicationContext != null) {
            String dateString = AppUtils.formatOrderDate(applicationContext, order.createdDateMillis);
            dateView.setText(dateString);
        }

        OrderHistoryUtils.setStatus(order.orderStatusCode, statusView, applicationContext);
    }
}
