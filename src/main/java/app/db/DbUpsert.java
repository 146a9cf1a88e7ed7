/*
 * Writes a row by updating the rows that match the where clause and inserting only when none
 * matched, ignoring a conflicting insert. Returns true when the update matched or the insert gave
 * a positive row ID; calls are serialized on the class.
 */
package app.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class DbUpsert {
    /**
     * Performs update if the row exists, otherwise insert.
     */
    public static synchronized boolean upsert(
            SQLiteDatabase db,
            String tableName,
            ContentValues values,
            String whereClause,
            String[] whereArgs) {

        long result = 0;
        final int upc = db.update(tableName, values, whereClause, whereArgs);
        if (upc <= 0) {
            result = db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }

        return (upc > 0 || result > 0);
    }
}
