/*
 * Marks one message in an inbox conversation as viewed, using an HTTP PUT to
 * "inbox/conversation/<conversation id>/message/<message id>". When the server's "success" flag is
 * true, the conversation is flagged as having no unread messages and updated in the inbox table.
 * The conversation, inbox and profile loaders are then told to reload.
 */
package api;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.android.volley.Request;
import com.pocketrx.family_drug20160922095111.R;

import loader.ConversationNotifier;
import loaders.InboxSync;
import loaders.ProfileLoader;
import app.db.InboxDatabase;
import app.db.RxDatabaseHelper;
import app.model.Account2;
import app.model.Conversation;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageViewedRequest extends AuthenticatedRequest<Void> {

	private Conversation message;

	public MessageViewedRequest(Activity ctx, Account2 user,
			Conversation message, String messageId,
			JsonRequest.ResponseListener<Void> listener) {
		// The conversation id is read while the URL is built, so the message must be non-null when
		// the request is created.
		super(ctx, Request.Method.PUT, Uri
				.parse(ctx.getString(R.string.rx_webservice_url)).buildUpon()
				.appendPath(ctx.getString(R.string.rx_api_version))
				.appendPath("inbox")
				.appendPath("conversation")
				.appendPath(message.getConversationId())
				.appendPath("message").appendPath(messageId)
				.build().toString(), user, listener);

		this.message = message;
	}

	@Override
	protected Void parseResponse(String response)
			throws ResponseParseException, JSONException {
		// Check status
		JSONObject jsonObj = new JSONObject(response);

		boolean result = JsonUtils.getRequiredBoolean(jsonObj,
				"success");
		// A false flag throws before the local database is touched.
		if (!result)
			throw new ResponseParseException("Update message viewed unsuccessful");

		// Update local Db for conversation
		if (null != message) {
			SQLiteDatabase db = RxDatabaseHelper.getInstance(context)
					.getWritableDatabase();

			// The flag is cleared for the whole conversation, not just the one message named in
			// the URL.
			message.setHasUnreadMessages(false);
			InboxDatabase.updateConversation(db, message);

			ConversationNotifier.notifyChanged(context);
			InboxSync.refresh(context);
			// The unread badges come from the profile data.
			ProfileLoader.refresh(context);
		}

		return null;
	}

}
