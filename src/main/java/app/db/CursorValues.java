/*
 * Moves values between model objects and SQLite rows: the put helpers fill a ContentValues for an
 * insert or update, and the get helpers read the current row of a Cursor by column name. The put
 * helpers leave a key out instead of storing null, so an update built from them keeps the column's
 * existing value and an insert falls back to the column default.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

public class CursorValues {
    // Cursor Helpers
    public static void putBoolean(ContentValues values, String key, Boolean value) {
        if (value != null)
            values.put(key, value);
    }

    public static void putDouble(ContentValues values, String key, Double value) {
        if (value != null)
            values.put(key, value);
    }

    public static void putInteger(ContentValues values, String key, Integer value) {
        if (value != null)
            values.put(key, value);
    }

    public static void putLong(ContentValues values, String key, Long value) {
        if (value != null)
            values.put(key, value);
    }

    /**
     * Both null and the empty string are skipped, so a blank value never overwrites a stored one.
     */
    public static void putStringIfNotEmpty(ContentValues values, String key, String value) {
        if (!TextUtils.isEmpty(value))
            values.put(key, value);
    }

    public static boolean getBoolean(Cursor src, String columnName) {
        // Only a stored 1 reads as true, so a stored 2 or -1 reads as false.
        return src.getInt(src.getColumnIndex(columnName)) == 1;
    }

    public static double getDouble(Cursor src, String columnName) {
        return src.getDouble(src.getColumnIndex(columnName));
    }

    public static int getInt(Cursor src, String columnName) {
        return src.getInt(src.getColumnIndex(columnName));
    }

    public static Integer getIntOrNull(Cursor src, String columnName) {
        int index = src.getColumnIndex(columnName);
        // Checks isNull first because an int result cannot carry a NULL column apart from a stored
        // 0.
        return src.isNull(index) ? null : src.getInt(index);
    }

    public static long getLong(Cursor src, String columnName) {
        return src.getLong(src.getColumnIndex(columnName));
    }

    public static String getString(Cursor src, String columnName) {
        return src.getString(src.getColumnIndex(columnName));
    }
}
