package app.model;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom object of data for navigation to a destination
 */
public abstract class NavigationData implements Parcelable {

	////////////

	public NavigationData() {
	}

	/**
	 * The action object must hold a "data" object, or this throws JSONException. parseData runs
	 * inside the base constructor, before subclass field initializers run. Fields it assigns must
	 * therefore have no initializer, or the initializer would overwrite the parsed value.
	 */
	public NavigationData(JSONObject p_actionObj) throws JSONException {

		JSONObject dataObj = p_actionObj.getJSONObject("data");

		this.parseData(dataObj);
	}


	////////////

	/**
	 * Creates an Intent to the targeted destination
	 */
	protected Intent createIntent(Activity p_fromActivity) {
		Class<?> targetClass = getTargetClass();

		// Returns null when the activity or target class is missing; startWithBundle then does
		// nothing.
		if (p_fromActivity == null || targetClass == null)
			return null;

		Intent intent = new Intent(p_fromActivity, targetClass);
		return intent;
	}

	/**
	 * Puts a NavigationData into a bundle as an extra & starts the specified activity
	 */
	protected void startWithBundle(Activity p_fromActivity, Intent p_intent) {
		if (p_fromActivity == null || p_intent == null)
			return;

		Bundle bundle = new Bundle();
		// Each subclass's fromIntent reads these same two keys, so they must stay in step.
		bundle.putParcelable("rxpharmacy.model.EXTRA_NAVTO_DATA", this);
		p_intent.putExtra("rxpharmacy.model.EXTRA_NAVTO_BUNDLE", bundle);

		p_fromActivity.startActivity(p_intent);
	}

	/**
	 * Navigates to the targeted destination
	 */
	public void navigate(Activity p_fromActivity, PharmacyData p_pharmacyData) {
		if (p_fromActivity == null)
			return;

		Intent intent = createIntent(p_fromActivity);
		startWithBundle(p_fromActivity, intent);
	}

	protected abstract void parseData(JSONObject p_dataObj) throws JSONException;

	/**
	 * Describes the kinds of special objects contained in this Parcelable's marshaled representation
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	protected abstract Class<?> getTargetClass();

}
