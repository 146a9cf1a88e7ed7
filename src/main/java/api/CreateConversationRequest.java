/*
 * Starts a new inbox conversation for a patient profile at a pharmacy location and, once the
 * server confirms, stores it locally and returns its id. The constructor fixes the endpoint
 * <service url>/<api version>/inbox/conversation and keeps the subject and message. getJsonBody
 * sends them, and parseResponse reuses them for the local copy. After saving, ConversationNotifier
 * and InboxSync are triggered.
 */
package api;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import app.db.InboxDatabase;
import app.db.RxDatabaseHelper;
import app.model.Account2;
import app.model.Conversation;

import com.pocketrx.family_drug20160922095111.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateConversationRequest extends AuthenticatedRequest<String> {
    /**
     * Same account as the inherited session, kept in its own field for building the body and the
     * saved conversation.
     */
    private Account2 session2;
    private String patientProfileId;
    private String locationId;
    private String subject;
    private String message;

    public CreateConversationRequest(Activity context, Account2 session, String patientProfileId, String locationId, String subject, String message, JsonRequest.ResponseListener<String> listener) {
        super(context, 1, Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
              .appendPath(context.getString(R.string.rx_api_version))
              .appendPath("inbox")
              .appendPath("conversation")
              .build()
              .toString(),
              session,
              listener);
        this.session2 = session;
        this.patientProfileId = patientProfileId;
        this.locationId = locationId;
        this.subject = subject;
        this.message = message;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // A missing account, profile, location, subject or message yields null instead of a
        // partial body; the account's pharmacy id is checked the same way.
        if (session2 == null || TextUtils.isEmpty(patientProfileId) || TextUtils.isEmpty(locationId) || TextUtils.isEmpty(subject) || TextUtils.isEmpty(message)) return null;
        String pharmacyId = session2.getPharmacyId();
        if (TextUtils.isEmpty(pharmacyId)) return null;
        JSONObject json = new JSONObject();
        json.put("patient_profile_id", patientProfileId);
        json.put("pharmacy_id", pharmacyId);
        json.put("location_id", locationId);
        json.put("subject", subject);
        json.put("message", message);
        return json;
    }

    @Override
    protected String parseResponse(String response) throws ResponseParseException, JSONException {
        JSONObject jsonNode = new JSONObject(response);
        boolean success = JsonUtils.getRequiredBoolean(jsonNode, "success");
        // A false flag stops here, so nothing is written to the database.
        if (!success) throw new ResponseParseException("Create conversation unsuccessful");

        // Save new conversation to database
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        // getString throws JSONException when conversation_id or patient_profile_id is absent,
        // before any row is saved.
        String conversationId = jsonNode.getString("conversation_id");
        Conversation conversation = new Conversation();
        conversation.setAccountId(session2.getAccountId());
        conversation.setConversationId(conversationId);
        conversation.setProfileId(jsonNode.getString("patient_profile_id"));
        // Subject and snippet come from what was sent rather than from the reply; the conversation
        // starts with no unread messages and is dated by the local clock.
        conversation.setSubject(subject);
        conversation.setSnippet(message);
        conversation.setHasUnreadMessages(false);
        conversation.setActivityDateMillis(System.currentTimeMillis());
        // Writes the row before the notifier and sync run, so both see the new conversation.
        InboxDatabase.updateConversation(db, conversation);
        loader.ConversationNotifier.notifyChanged(context);
        loaders.InboxSync.refresh(context);
        return conversationId;
    }

}
