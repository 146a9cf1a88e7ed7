/*
 * Fetches one page of inbox conversation activity for a profile, writes each conversation into the
 * local inbox database and then notifies inbox listeners and loaders. The constructor puts the
 * profile id and the shared Counter's current page into the URL; parseResponse advances that
 * Counter after a full page, so the caller passes the same Counter to the next request. Each entry
 * becomes a Conversation whose snippet depends on its latest message's content type, with
 * resolveActionText producing the text for call-to-action content. Entries that throw
 * JSONException are logged and skipped while the rest continue.
 */
package api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.pocketrx.family_drug20160922095111.R;

import loader.ConversationNotifier;
import loaders.InboxSync;
import loaders.ProfileLoader;
import app.db.InboxDatabase;
import app.db.RxDatabaseHelper;
import app.inbox.ui.Counter;
import app.model.Account2;
import app.model.Conversation;
import app.model.Profile;
import app.telemetry.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetConversationsRequest extends AuthenticatedRequest<Void> {

    private Account2 account;
    private Profile profile;
    /**
     * Shared with the caller: read once in the constructor to build the page parameter and
     * incremented in parseResponse.
     */
    private Counter counter;

    public GetConversationsRequest(Context context, Account2 account, Profile profile, Counter pageNum,
                                   JsonRequest.ResponseListener<Void> listener) {
        // The page number is read when the request is constructed, so a second request built
        // before this one is parsed asks for the same page.
        super(
                context,
                0,
                Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
                        .appendPath(context.getString(R.string.rx_api_version))
                        .appendPath("inbox")
                        .appendPath("conversations")
                        .appendPath(profile.getProfileId())
                        .appendPath("activity")
                        .appendQueryParameter("page", pageNum.getCount() + "")
                        .appendQueryParameter("pageItems", "10")
                        .build().toString(),
                account,
                listener
        );

        this.account = account;
        this.profile = profile;
        counter = pageNum;

    }

    /**
     * Parses the message content as its own JSON object and returns a title only for a nav_to
     * action whose activity is survey; every other action becomes the generic action-required text
     * with the conversation marked unknown. An empty action type or activity throws, and that
     * JSONException reaches parseResponse's catch, so the whole conversation is skipped.
     */
    private String resolveActionText(Conversation conversation, String content) throws JSONException {

        JSONObject jsonAction = new JSONObject(content);

        String actionType = JsonUtils.getRequiredString(jsonAction, "action_type");
        if (TextUtils.isEmpty(actionType)) {
            throw new JSONException("Action type cannot be empty");
        }

        switch (actionType) {
            case "nav_to": {
                // getJSONObject throws JSONException when nav_to is absent or not an object, which
                // also skips the conversation.
                JSONObject navTo = jsonAction.getJSONObject("nav_to");

                String navToActivity = JsonUtils.getRequiredString(navTo, "activity");
                if (TextUtils.isEmpty(navToActivity)) {
                    throw new JSONException("Navto action cannot be empty");
                }

                switch (navToActivity) {

                    // Example:
                    // {"action_type":"nav_to","nav_to":{"activity":"survey"},"action_title":"Tell
                    // us"} returns "Tell us"; the activity "home" leaves both switches and ends at
                    // markUnknownType.
                    case "survey":
                        return JsonUtils.getRequiredString(jsonAction, "action_title");

                }

                // fall through
            }

        }
        // Reached for any action type other than nav_to, and for nav_to with any activity other
        // than survey.
        markUnknownType(conversation);
        return context.getString(R.string.action_required);
    }

    private void markUnknownType(Conversation conversation) {
            conversation.setLatestMessageContentType("unknown");
    }

    @Override
    protected Void parseResponse(String rawResponse) throws ResponseParseException, JSONException {

        // Errors at this level (bad JSON, a missing success flag or a missing conversations array)
        // leave parseResponse, unlike the per-entry errors caught below.
        JSONObject response = new JSONObject(rawResponse);

        boolean success = JsonUtils.getRequiredBoolean(response, "success");
        if (!success) {
            throw new ResponseParseException("Get conversations unsuccessful");
        }

        JSONArray jsonConversations = response.getJSONArray("conversations_activity");

        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        // Advanced past a full page only, before the entries are parsed, so a full page whose
        // entries are all skipped still moves paging forward. A shorter page is the last one, so
        // the next fetch reads it again and gets the activity added since.
        if (jsonConversations.length() >= 10) {
            // Example with pageItems 10: a reply of 10 entries moves the counter from 2 to 3; a
            // reply of 7 leaves it at 2.
            counter.increment();
        }

        String conversationId = null;
        for (int i = 0; i < jsonConversations.length(); i++) {
            // Cleared for each entry so that the log line of an entry failing before its id is
            // read does not show the previous entry's id.
            conversationId = null;

            try {
                JSONObject jsonConversation = jsonConversations.getJSONObject(i);
                conversationId = jsonConversation.getString("inbox_conversation_id");

                // A date that does not parse as yyyy-MM-dd HH:mm:ss gives null, and the entry is
                // skipped before anything is written.
                Long activityDateMillis = RequestUtils.parseDate(JsonUtils.getRequiredString(jsonConversation, "activity_date"), "yyyy-MM-dd HH:mm:ss");
                if (activityDateMillis == null) {
                    AppLogger.getInstance().verbose("GetConversationsRequest", "Skipped conversation: " + conversationId + " msg: Time cannot be null");
                    continue;
                }

                String latestMessageSnippet = null;
                boolean latestMessageRead = false;
                Conversation conversation = new Conversation();

                // With no latest_message object the snippet stays null and latestMessageRead stays
                // false, so the conversation is stored as unread with no snippet.
                JSONObject latestMessage = jsonConversation.optJSONObject("latest_message");
                if (latestMessage != null) {

                    latestMessageSnippet = JsonUtils.getStringOrDefault(latestMessage, "content", null);
                    String latestMessageContentType = JsonUtils.getRequiredString(latestMessage, "content_type");
                    String latestMessageUserType = JsonUtils.getRequiredString(latestMessage, "user_type");
                    // A missing viewed flag counts as unread.
                    latestMessageRead = JsonUtils.getBooleanOrNull(latestMessage, "viewed", false);
                    conversation.setLatestMessageContentType(latestMessageContentType);

                    // If the patient was the last one to send a message, don't display an unread badge
                    if ("patient".equals(latestMessageUserType)) {
                        latestMessageRead = true;
                    }

                    // An empty content type clears the snippet even when content was present, and
                    // that empty type has already been stored on the conversation.
                    if (!TextUtils.isEmpty(latestMessageContentType)) {
                        switch (latestMessageContentType) {

                            case "text":
                                // no op
                                break;

                            case "attachment":
                                latestMessageSnippet = context.getString(R.string.conversation_list_attachment_snippet);
                                break;

                            case "call_to_action":
                                // For call-to-action content the raw content is replaced by the
                                // resolved title or the generic text; a failure there throws and
                                // skips the entry.
                                latestMessageSnippet = resolveActionText(conversation, latestMessageSnippet);
                                break;

                            default:
                                // Any other content type gets the generic action-required text and
                                // the unknown marker, matching the fallback in resolveActionText.
                                markUnknownType(conversation);
                                latestMessageSnippet = context.getString(R.string.action_required);
                                break;

                        }

                    } else {
                        latestMessageSnippet = null;
                    }

                }


                conversation.setAccountId(account.getAccountId());

                conversation.setConversationId(conversationId);
                // Nothing is written until updateConversation, so an entry that throws at any
                // earlier step leaves its stored row as it was.
                conversation.setProfileId(JsonUtils.getRequiredString(jsonConversation, "patient_profile_id"));
                conversation.setPatientInboxUserId(JsonUtils.getRequiredString(jsonConversation, "patient_inbox_user_id"));
                conversation.setPharmacistInboxUserId(JsonUtils.getStringOrDefault(jsonConversation, "pharmacist_inbox_user_id", null));

                conversation.setSubject(JsonUtils.getRequiredString(jsonConversation, "subject"));
                conversation.setSnippet(latestMessageSnippet);
                conversation.setHasUnreadMessages(!latestMessageRead);
                conversation.setActivityDateMillis(activityDateMillis);

                // Each entry is written on its own as soon as it is built, so rows written before
                // a later entry fails are kept.
                InboxDatabase.updateConversation(db, conversation);

            } catch (JSONException e) {
                AppLogger.getInstance().verbose("GetConversationsRequest", "Skipped conversation: " + conversationId + " msg: " + e.getMessage());
            }
        }

        // These run after the loop even when every entry was skipped, so consent is saved from the
        // whole response and listeners reload from the tables.
        ConsentHelper.saveMessageConsent(context, response, profile);
        ConversationNotifier.notifyChanged(context);
        InboxSync.refresh(context);
        ProfileLoader.refresh(context);
        return null;
    }
}
