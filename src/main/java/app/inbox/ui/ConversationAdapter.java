/*
 * Feeds conversation rows from a database cursor into a recycler list: each row is turned into a
 * Conversation read from the cursor and shown by a ConversationViewHolder in the conversation item
 * layout, with ConversationId named as the id column.
 */
package app.inbox.ui;

import android.database.Cursor;
import android.view.View;

import com.pocketrx.family_drug20160922095111.R;

import app.db.CursorRecyclerAdapter;
import app.model.Conversation;

public class ConversationAdapter extends CursorRecyclerAdapter<ConversationViewHolder, Conversation> {

    @Override
    protected String getIdColumn() {
        return "ConversationId";
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.conversation_item;
    }

    /**
     * Turns off the base adapter's row background for these items.
     */
    @Override
    protected boolean usesRowBackground() {
        return false;
    }

    @Override
    protected void bindItem(Conversation item, ConversationViewHolder holder) {
        holder.bind(item);
    }

    @Override
    protected Conversation buildItem(Cursor cursor) {
        return new Conversation(cursor);
    }

    @Override
    protected ConversationViewHolder createViewHolder(View view) {
        return new ConversationViewHolder(view);
    }
}
