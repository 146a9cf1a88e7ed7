/*
 * Base for a server-described action with a title, text, optional body text and optional image
 * URL; subclasses supply execute, which runs the action against an Activity.
 */
package app.model;

import android.app.Activity;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import api.JsonUtils;

public abstract class Action {

	private String actionText;
	private String actionTitle;
	private String actionPublicImageUrl;
	private String text;

	/**
	 * The no-argument constructor skips all validation and leaves every field null for subclasses
	 * to fill.
	 */
	protected Action() {
	}

	public Action(JSONObject json) throws JSONException {
		text                  = JsonUtils.getStringOrDefault(json, "text", null);
		actionTitle           = JsonUtils.getRequiredString(json, "action_title");
		actionText            = JsonUtils.getRequiredString(json, "action_text");
		actionPublicImageUrl  = JsonUtils.getStringOrDefault(json, "action_public_image_url", null);

		// An empty title or text is rejected the same way as a malformed object, by throwing
		// JSONException, so callers handle both cases in one catch.
		if (TextUtils.isEmpty(actionTitle) || TextUtils.isEmpty(actionText)) {
			throw new JSONException("Title and subtitle cannot be empty");
		}
	}

	public String getActionPublicImageUrl() {
		return actionPublicImageUrl;
	}

	public String getActionText() {
		return actionText;
	}

	public String getActionTitle() {
		return actionTitle;
	}

	public String getText() {
		return text;
	}

	public abstract void execute(Activity activity);
}
