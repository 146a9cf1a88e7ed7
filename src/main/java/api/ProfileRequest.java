/*
 * Base for requests that send one patient profile to "user/profile", save it locally and return
 * its id to the listener. getJsonBody puts each non-empty profile field, the optional rx number
 * and a normalized phone, then calls addExtraFields for subclass keys. parseResponse runs
 * handleResponse and saves the profile. It then marks the refill session as changed, records this
 * profile's id there, notifies ProfileLoader and returns the id.
 */
package api;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.pocketrx.family_drug20160922095111.R;

import loaders.ProfileLoader;
import app.db.RxDatabaseHelper;
import app.db.RxDatabaseQueries;
import app.model.Account2;
import app.model.Profile;
import app.ui.AppUtils;
import refill.RefillSession;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProfileRequest extends AuthenticatedRequest<String> {

	protected Profile profile;
	/**
	 * Sent as "rxNumber" only when non-empty; passing null leaves it out.
	 */
	private String rxNumber;

	public ProfileRequest(Activity ctx, int method, Account2 user,
			Profile profile, String rxNumber,
			JsonRequest.ResponseListener<String> listener) {
		super(ctx, method, Uri.parse(ctx.getString(R.string.rx_webservice_url))
				.buildUpon().appendPath(ctx.getString(R.string.rx_api_version))
				.appendPath("user").appendPath("profile").build().toString(),
				user, listener);
		this.profile = profile;
		this.rxNumber = rxNumber;
	}

	@Override
	protected JSONObject getJsonBody() throws JSONException {
		// A null profile gives a null body.
		if (null == profile) {
			return null;
		}

		JSONObject jsonObj = new JSONObject();

		String firstName = profile.getFirstName();
		if (!TextUtils.isEmpty(firstName)) {
			jsonObj.put("firstName", firstName);
		}

		String lastName = profile.getLastName();
		if (!TextUtils.isEmpty(lastName)) {
			jsonObj.put("lastName", lastName);
		}

		String birthDate = profile.getDateOfBirth();
		if (!TextUtils.isEmpty(birthDate))
			jsonObj.put("dateOfBirth", birthDate);

		String deliveryType = profile.getDefaultDeliveryType();
		if (!TextUtils.isEmpty(deliveryType))
			jsonObj.put("defaultDeliveryType", deliveryType);

		String locationId = profile.getDefaultLocationId();
		if (!TextUtils.isEmpty(locationId))
			jsonObj.put("defaultLocationIdentifier", locationId);

		String addressId = profile.getDefaultAddressId();
		if (!TextUtils.isEmpty(addressId))
			jsonObj.put("defaultAddressIdentifier", addressId);

		if (!TextUtils.isEmpty(rxNumber))
			jsonObj.put("rxNumber", rxNumber);

		// The phone is normalized before the emptiness check, so a phone that normalizes to empty
		// is left out.
		String mobileNumber = AppUtils.normalizePhone(profile.getPhone());
		if (!TextUtils.isEmpty(mobileNumber))
			jsonObj.put("phoneNumber", mobileNumber);

		addExtraFields(jsonObj);

		return jsonObj;
	}

	protected void addExtraFields(JSONObject jsonObj) throws JSONException {
	}

	@Override
	protected String parseResponse(String response)
			throws ResponseParseException, JSONException {
		// handleResponse runs first, so any change a subclass makes to the profile is what gets
		// saved and returned. If it throws, nothing is saved and the session is not touched.
		handleResponse(response);

		RxDatabaseHelper helper = RxDatabaseHelper.getInstance(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		RxDatabaseQueries.saveProfile(db, profile);

		// The refill session singleton is flagged as changed before the profile id is stored in
		// it.
		RefillSession.getInstance().setChanged(true);
		RefillSession.getInstance().setProfileId(profile.getProfileId());

		ProfileLoader.notifyChanged(context);
		return profile.getProfileId();
	}

	protected void handleResponse(String response)
			throws ResponseParseException, JSONException {
	}
}
