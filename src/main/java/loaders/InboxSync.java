/*
 * A cursor loader for one profile's conversations. Each query reads the stored account again and
 * passes it, with the profile id, to InboxDatabase, so the next reload picks up an account change.
 * refresh reloads every started InboxSync.
 */
package loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.InboxDatabase;
import app.db.RxDatabaseHelper;
import app.db.RxDatabaseQueries;

/**
 * Loads the stored conversations of one profile (newest activity first), again on refresh.
 */
public class InboxSync extends CursorDataLoader {

    private final String profileId;

    public InboxSync(Context context, String profileId) {
        super(context);
        this.profileId = profileId;
    }

    public static void refresh(Context context) {
        DataLoader.notifyChanged(context, InboxSync.class);
    }

    @Override
    protected Cursor query() {
        SQLiteDatabase db = RxDatabaseHelper.getInstance(getContext()).getReadableDatabase();
        return InboxDatabase.queryConversationsByProfile(db, RxDatabaseQueries.loadAccount(db), profileId);
    }
}
