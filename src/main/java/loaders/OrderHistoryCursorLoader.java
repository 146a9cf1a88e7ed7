/*
 * A cursor loader whose query, on the background thread, looks up the stored account and asks
 * OrderHistoryDb for that account's orders. notifyChanged and reload do the same thing: each posts
 * a content change to every started instance. CursorDataLoader closes the cursor that gets
 * replaced.
 */
package loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.OrderHistoryDb;
import app.db.RxDatabaseHelper;
import app.db.RxDatabaseQueries;

/**
 * Loads the signed-in account's stored orders, newest first, and loads them again when the order
 * history changes.
 */
public class OrderHistoryCursorLoader extends CursorDataLoader {

    public OrderHistoryCursorLoader(Context context) {
        super(context);
    }

    public static void notifyChanged(Context context) {
        DataLoader.notifyChanged(context, OrderHistoryCursorLoader.class);
    }

    public static void reload(Context context) {
        notifyChanged(context);
    }

    @Override
    protected Cursor query() {
        SQLiteDatabase db = RxDatabaseHelper.getInstance(getContext()).getReadableDatabase();
        return OrderHistoryDb.queryOrdersForAccount(db, RxDatabaseQueries.loadAccount(db));
    }
}
