/*
 * Stores an account's order history in one SQLite table, keyed by a UNIQUE OrderId and filtered by
 * AccountId. Each method catches SQL exceptions, logs a fixed message under one tag and returns
 * false or null, so callers see failure only through the return value. Reads come back as an Order
 * built from the row, or as an open cursor of an account's orders that the caller must close;
 * saveOrder writes through DbUpsert.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import app.model.Account2;
import app.model.Order;
import app.telemetry.AppLogger;

public class OrderHistoryDb {
    /**
     * Tag passed with every error this class logs.
     */
    private static String logTag = "OrderHistoryDbOperations";

    public static boolean createTable(SQLiteDatabase db) {
        try {
            // Without IF NOT EXISTS this fails when the table exists, which is caught and reported
            // as false.
            db.execSQL("CREATE TABLE OrderHistory ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "OrderId TEXT UNIQUE,"
                    + "AccountId TEXT,"
                    + "OrderStatusCode INTEGER,"
                    + "OrderTotal DOUBLE,"
                    + "CreatedDateMillis INTEGER DEFAULT 0,"
                    + "UpdatedDateMillis INTEGER DEFAULT 0,"
                    + "DeliveryMethodId INTEGER DEFAULT NULL,"
                    + "PharmacyId TEXT,"
                    + "PharmacyName TEXT,"
                    + "PharmacyAddressJSON TEXT,"
                    + "DeliveryAddressJSON TEXT,"
                    + "ProfilesJSON TEXT)");
        }
        catch (SQLiteException e) {
            AppLogger.getInstance().error(logTag, "Cannot create order history table");
            return false;
        }
        return true;
    }
    public static boolean deleteAllForAccount(SQLiteDatabase db, Account2 account) {
        if (account == null)
            return false;

        try {
            if (TextUtils.isEmpty(account.getAccountId()))
                return false;

            // True only when at least one row was deleted, so an account with no orders also gets
            // false, the same as a blank ID or an error.
            return db.delete("OrderHistory",
                    "AccountId = ?",
                    new String[] { account.getAccountId() }) > 0;
        }
        catch (SQLException e) {
            AppLogger.getInstance().error(logTag, "Cannot delete all order history objects");
            return false;
        }
    }

    public static boolean dropTable(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS OrderHistory");
        }
        catch (SQLiteException e) {
            AppLogger.getInstance().error(logTag, "Cannot drop order history tables");
            return false;
        }
        return true;
    }

    public static Cursor queryOrdersForAccount(SQLiteDatabase db, Account2 account) {
        if (account == null)
            return null;

        try {
            String accountId = account.getAccountId();
            if (TextUtils.isEmpty(accountId))
                return null;

            // Open cursor, newest order first; the caller must close it.
            return db.query("OrderHistory",
                    null,
                    "AccountId = ?",
                    new String[] { accountId },
                    null,
                    null,
                    "CreatedDateMillis DESC");
        }
        catch (SQLException e) {
            AppLogger.getInstance().error(logTag, "Cannot read list of order history objects");
            return null;
        }
    }

    public static Order getOrderById(SQLiteDatabase db, String orderId) {
        Order order = null;
        Cursor cursor = null;
        try {
            if (!TextUtils.isEmpty(orderId)) {
                cursor = db.query("OrderHistory",
                        null,
                        "OrderId = ?",
                        new String[] { orderId },
                        null,
                        null,
                        null);
                // A count above 0 means moveToFirst lands on a row; OrderId is UNIQUE, so there is
                // at most one.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    order = new Order(cursor);
                }
            }
        }
        catch (SQLException e) {
            // On error the order stays null, and the finally block still closes a cursor that was
            // opened.
            AppLogger.getInstance().error(logTag, "Cannot read order history object by orderId");
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return order;
    }

    public static boolean saveOrder(SQLiteDatabase db, Order order) {
        // toContentValues is called only for a non-null order; a null from it also ends in false
        // without touching the database.
        ContentValues OrderContentValues = (order != null) ? order.toContentValues() : null;
        if (order != null && OrderContentValues != null) {
            try {
                // Keyed on order.orderId; the upsert's result is returned, so false also covers an
                // insert ignored by a conflict.
                return DbUpsert.upsert(db,
                        "OrderHistory",
                        OrderContentValues,
                        "OrderId = ?",
                        new String[] { order.orderId });
            }
            catch (SQLException e) {
                AppLogger.getInstance().error(logTag, "Cannot create or update order history object");
                return false;
            }
        }

        return false;
    }
}
