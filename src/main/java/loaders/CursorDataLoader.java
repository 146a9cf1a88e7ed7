package loaders;

import android.content.Context;
import android.database.Cursor;

/**
 * A DataLoader of a Cursor: fills the cursor in the background and closes each cursor once a newer
 * one has been delivered, or when the load is cancelled or the loader reset (as CursorLoader does).
 */
public abstract class CursorDataLoader extends DataLoader<Cursor> {

    private Cursor current;

    protected CursorDataLoader(Context context) {
        super(context);
    }

    protected abstract Cursor query();

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = query();
        if (cursor != null) {
            cursor.getCount();
        }
        return cursor;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        Cursor old = current;
        current = cursor;
        super.deliverResult(cursor);
        if (old != null && old != cursor) {
            old.close();
        }
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && cursor != current) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        if (current != null) {
            current.close();
            current = null;
        }
    }
}
