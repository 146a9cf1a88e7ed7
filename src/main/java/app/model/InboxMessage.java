package app.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import api.JsonUtils;
import app.db.CursorValues;
import app.ui.AppUtils;

/**
 * One inbox message, stored one column per field. contentType ("text", "attachment",
 * "call_to_action" or "unknown") decides how the message field is read.
 */
public class InboxMessage {

	private String accountId;
	private Action action;
	private String contentType;
	private String conversationId;
	/**
	 * Stays 0 when never set.
	 */
	private long createdDateMillis;
	private String inboxUserId;
	private String message;
	private String messageId;
	private String profileId;
	private String userType;
	private String backupText;
	private String backupUrl;
	private boolean viewed = false;

	public InboxMessage() {
	}

	public InboxMessage(Cursor p_cursor)
	{
		this.accountId = CursorValues.getString(p_cursor, "AccountId");
		this.conversationId = CursorValues.getString(p_cursor, "ConversationId");
		this.profileId = CursorValues.getString(p_cursor, "ProfileId");
		this.messageId = CursorValues.getString(p_cursor, "MessageId");
		this.inboxUserId = CursorValues.getString(p_cursor, "InboxUserId");
		this.userType = CursorValues.getString(p_cursor, "UserType");
		this.contentType = CursorValues.getString(p_cursor, "ContentType");
		this.message = CursorValues.getString(p_cursor, "Message");
		this.viewed = CursorValues.getBoolean(p_cursor, "Viewed");
		this.createdDateMillis = CursorValues.getLong(p_cursor, "CreatedDateMillis");
		this.backupText = CursorValues.getString(p_cursor, "BackupText");
		this.backupUrl = CursorValues.getString(p_cursor, "BackupUrl");
	}


	private Action parseAction(JSONObject p_actionObj) throws JSONException {
		if (p_actionObj == null)
			return null;

		// A missing or non-object nav_to throws JSONException, which getAction turns into null.
		JSONObject destObj = p_actionObj.getJSONObject("nav_to");
		String activity = JsonUtils.getRequiredString(destObj, "activity");

		if (TextUtils.isEmpty(activity))
			return null;

		Action action;
		switch (activity) {
			case "survey":
				// profileId is captured when the action is parsed, so it must be set before the
				// first getAction call.
				action = new ContentNavAction(p_actionObj, profileId);
				break;

			default:
				// Any activity other than "survey" gets SkipNavAction.
				action = new SkipNavAction();
				break;
		}

		return action;
	}

	public void setMessageId(String message) {
		messageId = message;
	}

	public void setProfileId(String message) {
		profileId = message;
	}

	public void setUserType(String type) {
		userType = type;
	}

	public void setViewed(boolean viewed) {
		this.viewed = viewed;
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();

		values.put("AccountId", accountId);
		values.put("ConversationId", conversationId);
		values.put("ProfileId", profileId);
		values.put("MessageId", messageId);
		values.put("InboxUserId", inboxUserId);
		values.put("UserType", userType);
		values.put("ContentType", contentType);
		values.put("Message", message);
		values.put("Viewed", viewed);
		values.put("CreatedDateMillis", createdDateMillis);
		values.put("BackupText", backupText);
		values.put("BackupUrl", backupUrl);

		return values;
	}

	public String getBackupText() {
		// Backup values are only exposed for "unknown" messages. Any other type gets "" even if
		// values are stored. The result is never null.
		if (!isUnknown()) return "";
		return TextUtils.isEmpty(backupText) ? "" : backupText;
	}

	public String getBackupUrl() {
		if (!isUnknown()) return "";
		return TextUtils.isEmpty(backupUrl) ? "" : backupUrl;
	}


	public Action getAction()
	{
		if (!isCallToAction())
			return null;

		// Only nav_to results are cached. IgnoreNavAction and null results are not stored, so each
		// call parses the JSON again.
		if (action != null)
			return action; // previous result

		if (TextUtils.isEmpty(message))
			return null;

		try {
			// For call-to-action messages, message holds JSON such as
			// {"action_type":"nav_to","nav_to":{"activity":"survey"},...}.
			JSONObject dataObj = new JSONObject(message);
			String actionType = JsonUtils.getRequiredString(dataObj, "action_type");

			if (TextUtils.isEmpty(actionType))
				return null;

			switch (actionType) {
				case "nav_to":
					return action = parseAction(dataObj);

				default:
					return new IgnoreNavAction();
			}
		} catch (JSONException ex) {
			// Malformed JSON, or a missing required key in parseAction, yields null instead of an
			// exception.
			return null;
		}
	}

	/**
	 * Returns the conversation id - the conversation this message is part of
	 */
	public String getConversationId() {
		return conversationId;
	}

	/**
	 * Returns the date this message was created - in milliseconds
	 */
	public long getCreatedDateMillis() {
		return createdDateMillis;
	}

	public String getAttachmentContent() {
		return isAttachment() ? message : null;
	}

	/**
	 * Returns the unique id for this inbox message
	 */
	public String getMessageId() {
		return messageId;
	}

	/**
	 * Returns the text to display for this message, depending on its content type
	 */
	public String getDisplayText() {
		if (isText())
			return message;

		if (isAttachment())
			return ""; // text is never displayed for attachments

		if (isCallToAction()) {
			Action action = getAction();

			// Only survey call-to-actions have display text.
			if (action instanceof ContentNavAction)
				return ((ContentNavAction)action).getText();

			return "";
		}

		return ""; // default for any unhandled content types
	}

	/**
	 * Returns the profile id that this inbox message is related to
	 */
	public String getProfileId() {
		return profileId;
	}

	public String formatCreatedDate(Context p_context, boolean p_detailed) {
		String dateStr = AppUtils.formatRelativeTime(p_context, createdDateMillis, p_detailed);
		// Maps a null or empty formatted date to "".
		return TextUtils.isEmpty(dateStr) ? "" : dateStr;
	}

	/**
	 * If this message is for a specific user - returns the type of user (e.g. patient)
	 */
	public String getUserType() {
		return userType;
	}

	public boolean isCallToAction() {
		return "call_to_action".equals(contentType);
	}

	/**
	 * Returns a value indicating if this is an attachment type message
	 */
	public boolean isAttachment() {
		return "attachment".equals(contentType);
	}

	/**
	 * Returns a value indicating if this message was sent by a patient (vs the pharmacy)
	 */
	public boolean isPatient() {
		return "patient".equals(userType);
	}

	/**
	 * Returns a value indicating this message needs a survey response
	 */
	public boolean isSurvey() {
		// Parses the message through getAction. True only for call-to-action messages whose
		// activity is "survey".
		return getAction() instanceof ContentNavAction;
	}

	/**
	 * Returns a value indicating if this message is a 'standard' text message
	 */
	public boolean isText() {
		return "text".equals(contentType);
	}

	/**
	 * Returns a value indicating if this message is of an unknown type
	 */
	public boolean isUnknown() {
		return "unknown".equals(contentType);
	}

	/**
	 * Sets account id for this message
	 */
	public void setAccountId(String p_id) {
		this.accountId = p_id;
	}

	/**
	 * Sets the backup text value for this message
	 */
	public void setBackupText(String text) {
		backupText = text;
	}

	/**
	 * Sets the backup URL value for this message
	 */
	public void setBackupUrl(String text) {
		backupUrl = text;
	}

	/**
	 * Sets the type of content in this message
	 */
	public void setContentType(String content) {
		this.contentType = content;
	}

	/**
	 * Sets the conversation id for this message
	 */
	public void setConversationId(String p_id) {
		this.conversationId = p_id;
	}

	/**
	 * Sets the date this message was created - in milliseconds
	 */
	public void setCreatedDateMillis(long p_millis) {
		this.createdDateMillis = p_millis;
	}

	/**
	 * Sets the inbox user id for this message
	 */
	public void setInboxUserId(String id) {
		inboxUserId = id;
	}

	/**
	 * Sets the content for this message - may be plain text or JSON
	 */
	public void setMessage(String msg) {
		message = msg;
	}
}
