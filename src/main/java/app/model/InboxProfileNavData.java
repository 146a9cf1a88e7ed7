/*
 * Parses the "data" object of a JSON action into five strings, carries them between activities as
 * a Parcelable, and chooses where an inbox deep link goes. The NavigationData constructor calls
 * parseData, and startWithBundle puts this object into intent extras that fromIntent reads back on
 * the receiving side. navigate picks one of three targets: the web URL, the inbox for a profile,
 * or the base navigation to the inbox profile list. The Parcel constructor and writeToParcel must
 * keep the same field order.
 */
package app.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.analytics.events.AppEvent;
import app.telemetry.AnalyticsTracker;
import api.JsonUtils;
import app.ui.AppUtils;

import com.teltarel.rxpharmacy.inbox.InboxActivity;
import com.teltarel.rxpharmacy.inbox.InboxProfileListActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom object to navigate directly to a pharmacy's inbox profile view
 */
public class InboxProfileNavData extends NavigationData {

	/**
	 * None of these fields has an initializer, so values assigned by parseData during super() are
	 * kept; adding an initializer would overwrite them after parsing.
	 */
	private String locationId;
	private String patientProfileId;
	private String conversationId;
	private String subject;
	private String webUrl;

	////////////
	private PayloadRecord conversation;

	public InboxProfileNavData() {
	}

	public InboxProfileNavData(JSONObject p_actionObj) throws JSONException {
		super(p_actionObj);
	}

	/**
	 * Reads the strings in exactly the order writeToParcel writes them; reordering either side
	 * swaps values between fields.
	 */
	private InboxProfileNavData(Parcel in) {
		patientProfileId = in.readString();
		locationId = in.readString();
		conversationId = in.readString();
		subject = in.readString();
		webUrl = in.readString();
	}

	/**
	 * Returns null when the intent has no bundle or when the bundle holds a different
	 * NavigationData subclass.
	 */
	public static InboxProfileNavData fromIntent(Intent intent) {
		Bundle bundle = intent.getBundleExtra("rxpharmacy.model.EXTRA_NAVTO_BUNDLE");
		if (bundle == null) return null;

		Parcelable data = bundle.getParcelable("rxpharmacy.model.EXTRA_NAVTO_DATA");

		return (data instanceof InboxProfileNavData) ? (InboxProfileNavData)data : null;
	}

	////////////

	/**
	 * Navigates to the targeted destination
	 */
	@Override
	public void navigate(Activity p_fromActivity, PharmacyData p_pharmacyData) {
		// Without pharmacy data or its drug summary there is nothing to decide on, so nothing
		// starts.
		if (p_pharmacyData == null)
			return;

		PharmacyRecord drugSummary = p_pharmacyData.getDrugSummary();

		if (drugSummary == null)
			return;

		// A hidden inbox takes precedence and always routes to the browser; openWebUrl quietly
		// does nothing when webUrl is empty.
		if (!drugSummary.isShowInbox()) {
			openWebUrl(p_fromActivity);
		}
		else if (!TextUtils.isEmpty(AppUtils.getOnlyMemberId(p_pharmacyData)))
			openInbox(p_fromActivity);
		else
			super.navigate(p_fromActivity, p_pharmacyData);
	}

	protected void parseData(JSONObject p_dataObj) throws JSONException {
		patientProfileId = JsonUtils.getRequiredString(p_dataObj, "patient_profile_id");
		locationId = JsonUtils.getRequiredString(p_dataObj, "location_id");
		conversationId = JsonUtils.getRequiredString(p_dataObj, "inbox_conversation_id");
		subject = JsonUtils.getRequiredString(p_dataObj, "subject");
		webUrl = JsonUtils.getRequiredString(p_dataObj, "web_url");
	}

	@Override
	protected Class<?> getTargetClass() {
		return InboxProfileListActivity.class;
	}
	////////////

	public PayloadRecord getConversation() {
		// Built on the first call and then cached, so the updated time is the time of that first
		// call; the record is not parcelled and is rebuilt after unparcelling.
		if (conversation == null) {
			conversation = new PayloadRecord();
			conversation.setPayloadProfileId(patientProfileId);
			conversation.setLocationId(locationId);
			conversation.setWebUrl(webUrl);
			conversation.setUpdatedDateMillis(System.currentTimeMillis());
		}

		return conversation;
	}

	public String getConversationId() {
		return conversationId;
	}

	public String getSubject() {
		return subject;
	}

	public void openWebUrl(Activity p_fromActivity) {
		if (p_fromActivity == null || TextUtils.isEmpty(webUrl))
			return;

		// track
		AnalyticsTracker.getInstance().trackStructuredEvent(AppEvent.inboxWebReroute);

		Uri browserLink = Uri.parse(webUrl);

		Intent intent = new Intent(Intent.ACTION_VIEW, browserLink);
		p_fromActivity.startActivity(intent);
	}

	public void openInbox(Activity p_fromActivity) {
		// startWithBundle also attaches this object, so the inbox screen can read it back with
		// fromIntent.
		Intent inboxIntent = InboxActivity.createIntent(p_fromActivity, patientProfileId);
		startWithBundle(p_fromActivity, inboxIntent);
	}


	// Implement the Parcelable interface
	public static final Parcelable.Creator<InboxProfileNavData> CREATOR = new Parcelable.Creator<InboxProfileNavData>() {
		public InboxProfileNavData createFromParcel(Parcel in) {
			InboxProfileNavData data = new InboxProfileNavData(in);

			return data;
		}

		/**
		 * Returns a new array of InboxProfileNavData objects
		 */
		public InboxProfileNavData[] newArray(int size) {
			return new InboxProfileNavData[size];
		}

	};


	////////////


	/**
	 * Writes this instance as a Parcelable
	 */
	@Override
	public void writeToParcel(Parcel p_dest, int p_flags) {
		// Same order as the Parcel constructor reads.
		p_dest.writeString(patientProfileId);
		p_dest.writeString(locationId);
		p_dest.writeString(conversationId);
		p_dest.writeString(subject);
		p_dest.writeString(webUrl);
	}

}
