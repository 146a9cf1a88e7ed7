/*
 * Lists the messages of one conversation from a cursor. Each row's MessageState is built in
 * loadItem, which also decides whether the row starts a new group, and it is drawn with the
 * adapter's current mailbox and user id; changing either of those redraws all rows.
 */
package app.inbox.ui;

import android.database.Cursor;
import android.view.View;

import com.pocketrx.family_drug20160922095111.R;

import app.db.CursorRecyclerAdapter;
import app.model.Account2;
import app.model.InboxMessage;
import app.model.MessageState;

public class MessageAdapter extends CursorRecyclerAdapter<MessageViewHolder, MessageState> {

    private Account2 mailbox;
    private String userId;

    @Override
    protected String getIdColumn() {
        return "MessageId";
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.message_item;
    }

    @Override
    protected boolean usesRowBackground() {
        return false;
    }

    @Override
    protected void bindItem(MessageState item, MessageViewHolder holder) {
        holder.bind(mailbox, item, userId);
    }

    @Override
    protected MessageState buildItem(Cursor cursor) {
        return null;
    }

    @Override
    protected MessageViewHolder createViewHolder(View view) {
        return new MessageViewHolder(view);
    }

    /**
     * Marks a message inactive when the row before it has the same user type and was created less
     * than 5 * 60 * 1000 = 300000 ms earlier; for example, same-type messages 180000 ms apart make
     * the second one inactive, while 360000 ms apart keeps it active.
     */
    @Override
    protected synchronized MessageState loadItem(int position, Cursor cursor) {
        MessageState state = new MessageState();

        boolean active = true;
        InboxMessage message = null;
        // With no cursor, or a position the cursor cannot reach, the state holds a null message
        // and stays active.
        if (cursor != null && cursor.moveToPosition(position)) {
            // Compare this message to previous message, looking for a series of consecutive
            // messages from the same user type within a small time
            // block. If that matches, messages after the first one are marked inactive.
            message = new InboxMessage(cursor);
            // Row 0 has no predecessor, so the first message is always active.
            if (position >= 1 && cursor.moveToPrevious()) {
                InboxMessage prev = new InboxMessage(cursor);
                if (message.getUserType().equals(prev.getUserType())
                        && (message.getCreatedDateMillis()
                        - prev.getCreatedDateMillis() < (5 * 60 * 1000))) {
                    active = false;
                }
            }
        }

        state.setActive(active);
        state.setMessage(message);

        return state;
    }

    public void setMailbox(Account2 mailbox) {
        this.mailbox = mailbox;
        notifyDataSetChanged();
    }

    public void setUserId(String userId) {
        this.userId = userId;
        notifyDataSetChanged();
    }
}
