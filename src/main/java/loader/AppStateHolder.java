/*
 * A cursor loader for one conversation id. CursorDataLoader runs query on the background thread
 * and manages the cursors it returns.
 */
package loader;

import android.content.Context;
import android.database.Cursor;

import app.db.InboxDatabase;
import app.db.RxDatabaseHelper;
import loaders.CursorDataLoader;
import loaders.DataLoader;

/**
 * Loads the stored messages of one conversation (oldest first), again on refresh.
 */
public class AppStateHolder extends CursorDataLoader {

    private final String conversationId;

    public AppStateHolder(Context context, String conversationId) {
        super(context);
        this.conversationId = conversationId;
    }

    /**
     * Reloads every started AppStateHolder, whatever its conversation, because notifyChanged
     * matches loaders only by class.
     */
    public static void refresh(Context context) {
        DataLoader.notifyChanged(context, AppStateHolder.class);
    }

    @Override
    protected Cursor query() {
        return InboxDatabase.queryMessagesByConversation(
                RxDatabaseHelper.getInstance(getContext()).getReadableDatabase(), conversationId);
    }
}
