/*
 * Builds a Selection for one conversation id. It reads the conversation and stores it as the
 * selection's account. Only when a conversation was found does it look up that conversation's
 * profile and store it as the pharmacy. notifyChanged reloads every started instance, whatever its
 * id.
 */
package loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.InboxDatabase;
import app.db.RxDatabaseHelper;
import app.db.RxDatabaseQueries;
import app.model.Conversation;
import app.model.Selection;
import loaders.DataLoader;

/**
 * Loads one conversation with the profile it belongs to (either may be null), again whenever the
 * data layer reports changed conversations.
 */
public class ConversationNotifier extends DataLoader<Selection> {

    private final String conversationId;

    public ConversationNotifier(Context context, String conversationId) {
        super(context);
        this.conversationId = conversationId;
    }

    public static void notifyChanged(Context context) {
        DataLoader.notifyChanged(context, ConversationNotifier.class);
    }

    @Override
    public Selection loadInBackground() {
        SQLiteDatabase db = RxDatabaseHelper.getInstance(getContext()).getReadableDatabase();
        Selection selection = new Selection();
        Conversation conversation = InboxDatabase.getConversation(db, conversationId);
        selection.setAccount(conversation);
        // Without this check a missing conversation would throw on getProfileId. In that case the
        // selection is returned with both values null.
        if (conversation != null) {
            selection.setPharmacy(RxDatabaseQueries.loadProfileById(db, conversation.getProfileId(), false));
        }
        return selection;
    }
}
