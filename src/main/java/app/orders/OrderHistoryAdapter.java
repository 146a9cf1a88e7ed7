/*
 * Fills in the hooks of the cursor-backed base adapter for order history rows. Each cursor row
 * becomes an Order through its cursor constructor and is bound by an OrderHistoryViewHolder.
 */
package app.orders;

import android.database.Cursor;
import android.view.View;

import com.pocketrx.family_drug20160922095111.R;

import app.db.CursorRecyclerAdapter;
import app.model.Order;

public class OrderHistoryAdapter extends CursorRecyclerAdapter<OrderHistoryViewHolder, Order> {

    @Override
    protected String getIdColumn() {
        return "OrderId";
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.order_history_item;
    }

    @Override
    protected void bindItem(Order item, OrderHistoryViewHolder viewHolder) {
        viewHolder.bind(item);
    }

    @Override
    protected OrderHistoryViewHolder createViewHolder(View view) {
        return new OrderHistoryViewHolder(view);
    }

    @Override
    protected Order buildItem(Cursor data) {
        return new Order(data);
    }

    @Override
    protected boolean usesRowBackground() {
        return true;
    }
}
