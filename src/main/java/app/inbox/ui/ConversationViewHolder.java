/*
 * Shows one conversation in the inbox list and opens its message thread when tapped. bind stores
 * the Conversation and fills the subject, snippet, activity time, unread badge and sender icon,
 * and unread conversations get a medium-weight face and darker colours. The click listener reads
 * the last bound conversation, so the row does nothing until bind has been called with a non-null
 * value.
 */
package app.inbox.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.rxpharmacy.inbox.MessageListActivity;
import com.pocketrx.family_drug20160922095111.R;

import app.model.Conversation;

public class ConversationViewHolder extends RecyclerView.ViewHolder {

    private Context context;
    private Conversation conversation;

    private TextView senderOrbView;
    private ImageView senderIconView;
    private TextView subjectView;
    private TextView snippetView;
    private TextView timeView;
    private View unreadBadge;

    public ConversationViewHolder(View itemView) {
        super(itemView);

        // Application context, kept for resources and date formatting; it is not an Activity, so
        // the click handler takes the Activity from the clicked view instead.
        this.context = itemView.getContext().getApplicationContext();
        this.senderOrbView = itemView.findViewById(R.id.senderOrb);
        this.senderIconView = itemView.findViewById(R.id.senderIcon);
        this.subjectView = itemView.findViewById(R.id.subject);
        this.snippetView = itemView.findViewById(R.id.snippet);
        this.timeView = itemView.findViewById(R.id.receivedTime);
        this.unreadBadge = itemView.findViewById(R.id.unreadBadge);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context c = v.getContext();
                // Navigation needs a live Activity, so taps from a non-Activity context or a
                // finishing Activity are dropped.
                if (!(c instanceof Activity)) {
                    return;
                }

                Activity activity = (Activity) c;
                if (activity.isFinishing()) {
                    return;
                }

                if (conversation == null) {
                    return;
                }

                MessageListActivity.start(activity, conversation.getConversationId());
            }
        });
    }

    public void bind(Conversation conversation) {
        this.conversation = conversation;

        String subject;
        String snippet;
        String time;
        String contentType;
        boolean unread;
        // A null conversation blanks every text, hides the badge and falls back to the pharmacy
        // icon, so a recycled row shows no stale data.
        if (conversation != null) {
            subject = conversation.getSubject();
            snippet = conversation.getSnippet();
            unread = conversation.hasUnreadMessages();
            time = conversation.getFormattedActivityDate(context);
            contentType = conversation.getLatestMessageContentType();
        } else {
            subject = "";
            snippet = "";
            time = "";
            contentType = null;
            unread = false;
        }

        // The subject uses the primary colour and the snippet the secondary one; both become
        // form_text when unread, so only read rows show two grey shades.
        int primaryColor = unread ? R.color.form_text : R.color.text_gray;
        int secondaryColor = unread ? R.color.form_text : R.color.text_gray_secondary;
        int textColor = context.getResources().getColor(primaryColor);
        int snippetTextColor = context.getResources().getColor(secondaryColor);
        String face = unread ? "sans-serif-medium" : "sans-serif";
        Typeface typeface = Typeface.create(face, Typeface.NORMAL);

        // Only a latest-message content type of "unknown" shows the error icon; any other value,
        // null included, shows the pharmacy icon.
        int iconResId = "unknown".equals(contentType)
                ? R.drawable.vector_icon_error_outline_black
                : R.drawable.vector_icon_local_pharmacy_black;

        subjectView.setText(subject);
        subjectView.setTypeface(typeface);
        subjectView.setTextColor(textColor);
        snippetView.setText(snippet);
        snippetView.setTextColor(snippetTextColor);
        timeView.setText(time);
        unreadBadge.setVisibility(unread ? View.VISIBLE : View.GONE);
        senderIconView.setImageResource(iconResId);
    }
}
