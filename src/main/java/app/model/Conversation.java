/*
 * Summarises one message thread for an account and profile: its ids, both inbox user ids, subject,
 * latest snippet and content type, an unread flag and the last activity time. It is loaded from a
 * cursor or filled through setters, and toContentValues writes every field back. The display
 * getters replace null or empty text with "", so callers never receive null from them.
 */
package app.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import app.db.CursorValues;
import app.ui.AppUtils;

public class Conversation {
	private String accountId;
	private String conversationId;
	private String profileId;
	private String patientInboxUserId;
	private String pharmacistInboxUserId;
	private String subject;
	private String snippet;
	private String latestMessageContentType;
	private boolean hasUnreadMessages;
	private long activityDateMillis;

	/**
	 * A conversation built without a cursor starts as unread; the cursor constructor instead takes
	 * the flag from the HasUnreadMessages column.
	 */
	public Conversation() {
		hasUnreadMessages = true;
	}

	public Conversation(Cursor c) {
		accountId                   = CursorValues.getString(c, "AccountId");
		conversationId              = CursorValues.getString(c, "ConversationId");
		profileId                   = CursorValues.getString(c, "ProfileId");
		patientInboxUserId          = CursorValues.getString(c, "PatientInboxUserId");
		pharmacistInboxUserId       = CursorValues.getString(c, "PharmacistInboxUserId");
		subject                     = CursorValues.getString(c, "Subject");
		snippet                     = CursorValues.getString(c, "Snippet");
		latestMessageContentType    = CursorValues.getString(c, "LatestMessageContentType");
		hasUnreadMessages           = CursorValues.getBoolean(c, "HasUnreadMessages");
		activityDateMillis          = CursorValues.getLong(c, "ActivityDateMillis");
	}

	public String getConversationId() {
		return conversationId;
	}

	public String getLatestMessageContentType() {
		return latestMessageContentType;
	}

	public String getProfileId() {
		return profileId;
	}

	/**
	 * Relative-time formatting is left to AppUtils.formatRelativeTime with its last argument
	 * false; a null or empty result becomes "".
	 */
	public String getFormattedActivityDate(Context context) {
		String relativeTime = AppUtils.formatRelativeTime(context, activityDateMillis, false);
		return TextUtils.isEmpty(relativeTime) ? "" : relativeTime;
	}

	public String getSnippet() {
		return TextUtils.isEmpty(snippet) ? "" : snippet;
	}

	public String getSubject() {
		return TextUtils.isEmpty(subject) ? "" : subject;
	}

	public boolean hasUnreadMessages() {
		return hasUnreadMessages;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public void setActivityDateMillis(long activityDateMillis) {
		this.activityDateMillis = activityDateMillis;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public void setHasUnreadMessages(boolean hasUnreadMessages) {
		this.hasUnreadMessages = hasUnreadMessages;
	}

	public void setLatestMessageContentType(String latestMessageContentType) {
		this.latestMessageContentType = latestMessageContentType;
	}

	public void setPatientInboxUserId(String patientInboxUserId) {
		this.patientInboxUserId = patientInboxUserId;
	}

	public void setPharmacistInboxUserId(String pharmacistInboxUserId) {
		this.pharmacistInboxUserId = pharmacistInboxUserId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * Every field is put directly, without CursorValues helpers, so null strings become null
	 * column values and the unread flag and activity time are always written.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("AccountId", accountId);
		values.put("ConversationId", conversationId);
		values.put("ProfileId", profileId);
		values.put("PatientInboxUserId", patientInboxUserId);
		values.put("PharmacistInboxUserId", pharmacistInboxUserId);
		values.put("Subject", subject);
		values.put("Snippet", snippet);
		values.put("LatestMessageContentType", latestMessageContentType);
		values.put("HasUnreadMessages", hasUnreadMessages);
		values.put("ActivityDateMillis", activityDateMillis);
		return values;
	}
}
