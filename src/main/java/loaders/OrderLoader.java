package loaders;

import android.content.Context;

import app.db.OrderHistoryDb;
import app.db.RxDatabaseHelper;
import app.model.Order;

/**
 * Loads one stored order by its id, and loads it again when the order history changes.
 */
public class OrderLoader extends DataLoader<Order> {

    private final String orderId;

    public OrderLoader(Context context, String orderId) {
        super(context);
        this.orderId = orderId;
    }

    public static void notifyChanged(Context context) {
        DataLoader.notifyChanged(context, OrderLoader.class);
    }

    public static void reload(Context context) {
        notifyChanged(context);
    }

    @Override
    public Order loadInBackground() {
        return OrderHistoryDb.getOrderById(RxDatabaseHelper.getInstance(getContext()).getReadableDatabase(), orderId);
    }
}
