/*
 * Fetches one page of messages for a conversation, stores each one in the local inbox database and
 * returns the id of the last pharmacist message on that page. The constructor puts the
 * conversation id and the shared Counter's current page into the URL, and parseResponse advances
 * that Counter after a full page. Attachment content is replaced with a service URL, and
 * call-to-action and unrecognised types are marked unknown. Entries that throw JSONException are
 * logged and skipped without stopping the rest.
 */
package api;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.pocketrx.family_drug20160922095111.R;

import loader.AppStateHolder;
import app.db.InboxDatabase;
import app.db.RxDatabaseHelper;
import app.inbox.ui.Counter;
import app.model.Account2;
import app.model.Action;
import app.model.IgnoreNavAction;
import app.model.InboxMessage;
import app.model.SkipNavAction;
import app.telemetry.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMessagesRequest extends AuthenticatedRequest<String> {

    private Account2 account;
    /**
     * Shared with the caller: its count sets the page in the URL and is incremented after a full
     * page.
     */
    private Counter counter;

    public GetMessagesRequest(Activity activity, Account2 account, String conversationId, Counter pageNum, JsonRequest.ResponseListener<String> listener) {

        super(
                activity,
                0,
                Uri.parse(activity.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(activity.getString(R.string.rx_api_version))
                        .appendPath("inbox")
                        .appendPath("conversation")
                        .appendPath(conversationId)
                        .appendPath("messages")
                        .appendQueryParameter("page", pageNum.getCount() + "")
                        .appendQueryParameter("pageItems", "10")
                        .build().toString(),
                account,
                listener
        );

        this.account = account;
        counter = pageNum;

    }

    private void markUnknownType(InboxMessage message) {
        message.setContentType("unknown");
    }

    @Override
    protected String parseResponse(String rawResponse) throws ResponseParseException, JSONException {

        JSONObject response = new JSONObject(rawResponse);

        boolean success = JsonUtils.getRequiredBoolean(response, "success");
        if (!success) {
            throw new ResponseParseException("Get messages unsuccessful");
        }

        JSONArray jsonMessages = response.getJSONArray("messages");
        // The conversation id comes from the response rather than the constructor argument and is
        // set on every message of the page.
        String conversationId = JsonUtils.getRequiredString(response, "conversation_id");
        // Stays null when no pharmacist message on this page gets stored.
        String lastPharmacistMessageId = null;

        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        // Advanced past a full page only, before the entries are parsed. A shorter page is the
        // last one, so the next fetch reads it again and gets the messages added since.
        if (jsonMessages.length() >= 10) {
            // Example: 10 messages move page 0 to 1; 4 messages leave it at 0 for the next fetch.
            counter.increment();
        }

        String messageId = null;
        for (int i = 0; i < jsonMessages.length(); i++) {
            // Cleared for each entry so that an entry failing before its id is read does not log
            // the previous id.
            messageId = null;

            try {

                JSONObject jsonMessage = jsonMessages.getJSONObject(i);
                messageId = jsonMessage.getString("inbox_message_id");

                // A created date that cannot be parsed gives null, and the message is skipped
                // before anything is written.
                Long createdDateMillis = RequestUtils.parseDefaultDate(JsonUtils.getRequiredString(jsonMessage, "created_date"));
                if (createdDateMillis == null) {
                    AppLogger.getInstance().verbose("GetMessagesRequest", "Skipped message: " + messageId + " msg: Time cannot be null");
                    continue;
                }

                InboxMessage message = new InboxMessage();
                String messageContentType = JsonUtils.getRequiredString(jsonMessage, "content_type");

                message.setAccountId(account.getAccountId());

                message.setMessageId(messageId);
                message.setConversationId(conversationId);

                message.setProfileId(JsonUtils.getStringOrDefault(jsonMessage, "patient_profile_id", null));
                message.setInboxUserId(JsonUtils.getStringOrDefault(jsonMessage, "inbox_user_id", null));
                message.setUserType(JsonUtils.getRequiredString(jsonMessage, "user_type"));

                message.setContentType(messageContentType);
                message.setMessage(JsonUtils.getRequiredString(jsonMessage, "content"));
                // A missing viewed flag is stored as not viewed.
                message.setViewed((JsonUtils.getBooleanOrNull(jsonMessage, "viewed", false)));

                message.setCreatedDateMillis(createdDateMillis);

                message.setBackupUrl(JsonUtils.getStringOrDefault(jsonMessage, "content_backup_url", null));
                message.setBackupText(JsonUtils.getStringOrDefault(jsonMessage, "content_backup_text", null));

                // The fields are already set, but an empty type still drops the message before it
                // is written.
                if (TextUtils.isEmpty(messageContentType)) {
                    AppLogger.getInstance().verbose("GetMessagesRequest", "Message type empty: " + messageId + " msg: Content type cannot be null");
                    continue;
                }

                switch (messageContentType) {

                    case "text":
                        // no op
                        break;

                    case "attachment": {
                        // The server content is overwritten with the attachment's own endpoint,
                        // e.g. .../inbox/conversation/c1/message/m7/attachment for conversation c1
                        // and message m7.
                        Uri messageUri = Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                                .appendPath(context.getString(R.string.rx_api_version))
                                .appendPath("inbox")
                                .appendPath("conversation")
                                .appendPath(conversationId)
                                .appendPath("message")
                                .appendPath(messageId)
                                .appendPath("attachment")
                                .build();
                        message.setMessage(messageUri.toString());
                    }
                    break;

                    case "call_to_action": {
                        // A message with no Action is not stored; this continue skips to the next
                        // loop iteration, not just out of the switch.
                        Action action = message.getAction();
                        if (action == null) {
                            AppLogger.getInstance().verbose("GetMessagesRequest", "Skipped CTA message: " + messageId);
                            continue;
                        }

                        // Ignore and skip navigation actions are still stored, but with the
                        // unknown content type.
                        if (action instanceof IgnoreNavAction || action instanceof SkipNavAction) {
                            markUnknownType(message);
                        }

                    }
                    break;

                    default:
                        // Every other content type is stored marked unknown.
                        markUnknownType(message);
                        break;
                }

                InboxDatabase.updateMessage(db, message);


                // Set after each stored pharmacist message, so the value returned is the last one
                // in array order; skipped messages never set it.
                if ("pharmacist".equals(message.getUserType())) {
                    lastPharmacistMessageId = messageId;
                }

            } catch (JSONException e) {
                AppLogger.getInstance().verbose("GetMessagesRequest", "Skipped message: " + messageId + " msg: " + e.getMessage());
            }

        }

        // Runs after the loop even when every message was skipped.
        AppStateHolder.refresh(context);
        return lastPharmacistMessageId;
    }
}
