package app.model;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import api.JsonUtils;

import com.teltarel.rxpharmacy.survey.SurveyActivity;
import com.pocketrx.family_drug20160922095111.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom object to navigate directly to a survey form
 */
public class SurveyNavData extends NavigationData {

	// data fields
	private String contentId;
	private String contentSummary;
	private String contentTitle;
	private String accountMessage;
	private String extra;

	////////////

	public SurveyNavData() {
	}

	public SurveyNavData(JSONObject p_actionObj) throws JSONException {
		super(p_actionObj);
	}

	/**
	 * Read order must match writeToParcel: contentId, contentSummary, contentTitle,
	 * accountMessage, extra.
	 */
	private SurveyNavData(Parcel in) {
		contentId = in.readString();
		contentSummary = in.readString();
		contentTitle = in.readString();
		accountMessage = in.readString();
		extra = in.readString();
	}

	public static SurveyNavData fromIntent(Intent intent) {
		Bundle bundle = intent.getBundleExtra("rxpharmacy.model.EXTRA_NAVTO_BUNDLE");
		if (bundle == null) return null;

		Parcelable data = bundle.getParcelable("rxpharmacy.model.EXTRA_NAVTO_DATA");

		// Returns null when the bundle holds a different NavigationData subclass.
		return (data instanceof SurveyNavData) ? (SurveyNavData)data : null;
	}

	////////////

	@Override
	protected void parseData(JSONObject p_dataObj) throws JSONException {
		// Parsed via getRequiredString.
		contentId = JsonUtils.getRequiredString(p_dataObj, "content_id");
		contentSummary = JsonUtils.getRequiredString(p_dataObj, "content_summary");
		contentTitle = JsonUtils.getRequiredString(p_dataObj, "content_title");
		accountMessage = JsonUtils.getRequiredString(p_dataObj, "account_message");

		// extra never comes from JSON. Parsing and loadDefaults reset it to null, and only
		// setExtra sets it. Whatever value it holds survives parceling.
		extra = null;
	}

	@Override
	protected Class<?> getTargetClass() {
		return SurveyActivity.class;
	}

	////////////

	/**
	 * Returns a long message displayed to contextualize why the survey needs to be completed
	 */
	public String getAccountMessage() {
		return accountMessage;
	}

	/**
	 * Returns the content id used by the survey
	 */
	public String getContentId() {
		return contentId;
	}

	public String getExtra() { return extra; }

	/**
	 * Returns a short summary of the survey to describe
	 */
	public String getContentSummary() {
		return contentSummary;
	}

	/**
	 * Returns the title of the survey
	 */
	public String getContentTitle() {
		return contentTitle;
	}

	/**
	 * Sets account message for this survey nav data
	 */
	public void setAccountMessage(String p_message) {
		accountMessage = p_message;
	}

	/**
	 * Sets the content id for this object
	 */
	public void setContentId(String p_id) {
		contentId = p_id;
	}

	public void setExtra(String p_text) {
		extra = p_text;
	}

	/**
	 * Sets the content summary for this object
	 */
	public void setContentSummary(String p_text) {
		contentSummary = p_text;
	}

	/**
	 * Sets the content title for this object
	 */
	public void setContentTitle(String p_text) {
		contentTitle = p_text;
	}


	// Fills the survey texts from string resources for the given content id
	public void loadDefaults(Context p_context, String p_contentId) {
		// Overwrites every field. The texts come from fixed resources whatever content id is
		// passed.
		contentId = p_contentId;

		Resources res = p_context.getResources();
		contentSummary = res.getString(R.string.ahf_urac_summary);
		contentTitle = res.getString(R.string.ahf_urac_title);
		accountMessage = res.getString(R.string.ahf_urac_account_message);
		extra = null;
	}

	/**
	 * Writes this instance as a Parcelable
	 */
	@Override
	public void writeToParcel(Parcel p_dest, int p_flags) {
		// The order here defines the parcel layout read by the private Parcel constructor.
		p_dest.writeString(contentId);
		p_dest.writeString(contentSummary);
		p_dest.writeString(contentTitle);
		p_dest.writeString(accountMessage);
		p_dest.writeString(extra);
	}


	// Implement the Parcelable interface
	public static final Parcelable.Creator<SurveyNavData> CREATOR = new Parcelable.Creator<SurveyNavData>() {
		public SurveyNavData createFromParcel(Parcel in) {
			SurveyNavData data = new SurveyNavData(in);

			return data;
		}

		/**
		 * Returns a new array of SurveyNavData objects
		 */
		public SurveyNavData[] newArray(int size) {
			return new SurveyNavData[size];
		}

	};

}
