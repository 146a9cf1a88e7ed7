/*
 * Posts a text message into an existing conversation and mirrors it into the local inbox database
 * under the id the server returns. The conversation id goes into the URL path (<service url>/<api
 * version>/inbox/conversation/<id>/message), while the body carries only the profile id and
 * content. parseResponse saves only after the success flag is true, then refreshes AppStateHolder.
 */
package api;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import loader.AppStateHolder;

import app.db.InboxDatabase;
import app.db.RxDatabaseHelper;
import app.model.Account2;
import app.model.InboxMessage;

import com.pocketrx.family_drug20160922095111.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateMessageRequest extends AuthenticatedRequest<String> {
    private Account2 session4;
    private String conversationId;
    private String patientProfileId;
    private String content;

    public CreateMessageRequest(Activity context, Account2 session, String conversationId, String patientProfileId, String content, JsonRequest.ResponseListener<String> listener) {
        super(context, 1, Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
              .appendPath(context.getString(R.string.rx_api_version))
              .appendPath("inbox")
              .appendPath("conversation")
              .appendPath(conversationId)
              .appendPath("message")
              .build()
              .toString(),
              session,
              listener);
        this.session4 = session;
        this.conversationId = conversationId;
        this.patientProfileId = patientProfileId;
        this.content = content;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // Empty content or profile id yields null instead of a body; the conversation id is not
        // checked here because it is already in the URL.
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(patientProfileId)) return null;
        JSONObject json = new JSONObject();
        json.put("patient_profile_id", patientProfileId);
        json.put("content", content);
        return json;
    }

    @Override
    protected String parseResponse(String response) throws ResponseParseException, JSONException {
        JSONObject jsonNode = new JSONObject(response);
        boolean success = JsonUtils.getRequiredBoolean(jsonNode, "success");
        if (!success) throw new ResponseParseException("Create message unsuccessful");

        // Save new message to the database
        String messageId = jsonNode.getString("message_id");
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        InboxMessage message = new InboxMessage();
        message.setAccountId(session4.getAccountId());
        message.setMessageId(messageId);
        message.setConversationId(conversationId);
        message.setProfileId(patientProfileId);
        // Stored as a patient-sent text message already marked viewed, timed by the local clock
        // rather than by the server.
        message.setUserType("patient");
        message.setContentType("text");
        message.setMessage(content);
        message.setViewed(true);
        message.setCreatedDateMillis(System.currentTimeMillis());
        InboxDatabase.updateMessage(db, message);
        AppStateHolder.refresh(context);
        return messageId;
    }
}
