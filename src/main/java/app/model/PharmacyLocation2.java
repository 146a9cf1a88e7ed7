/*
 * Holds per-location pharmacy settings loaded from a database row and written back through
 * toContentValues with the same fifteen columns. Most flags are boxed, so null means unset, and
 * each getter applies its own default. Comments and delivery details default to allowed, the other
 * flags default to false, and a missing comment limit becomes 0. getDeliveryOptions turns the five
 * fulfilment flags into numeric codes once and caches the list.
 */
package app.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.db.CursorValues;
import app.device.DeviceSupport;
import app.telemetry.AppLogger;
import app.ui.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class PharmacyLocation2 {

	////////////

	private String pharmacyId;

	private String locationId;

	/**
	 * Null reads as disabled, and isScanningEnabled also requires a camera.
	 */
	private Boolean enableScanning;

	private String barcodeScanMap;

	/**
	 * Null reads as not required.
	 */
	private Boolean firstNameRequired;

	/**
	 * This and the next four flags count only when exactly TRUE; null or false leaves the code out
	 * of getDeliveryOptions.
	 */
	private Boolean allowsDelivery;

	private Boolean allowsMail;

	private Boolean allowsPickup;

	private Boolean allowsKiosk;

	private Boolean allowsCurbside;

	private Boolean allowsDeliveryDetails;

	/**
	 * Unlike most flags, null here reads as allowed.
	 */
	private Boolean allowsComments;

	/**
	 * Read with getIntOrNull so a missing column stays null; the getter then reports 0.
	 */
	private Integer commentCharLimit;

	/**
	 * Null reads as hidden, which makes navigation fall back to a web URL.
	 */
	private Boolean showInbox;

	private Boolean inboxCreateConversationEnabled;

	// non-persisted misc fields

	private ArrayList<Integer> deliveryOptions;

	////////////


	public PharmacyLocation2(Cursor p_cursor)
	{
		// Column names here must match those written by toContentValues for a row to round-trip.
		this.pharmacyId = CursorValues.getString(p_cursor, "PharmacyId");
		this.locationId = CursorValues.getString(p_cursor, "LocationId");
		this.enableScanning = CursorValues.getBoolean(p_cursor, "EnableScanning");
		this.barcodeScanMap = CursorValues.getString(p_cursor, "BarcodeScanMap");
		this.firstNameRequired = CursorValues.getBoolean(p_cursor, "FirstNameRequired");
		this.allowsDelivery = CursorValues.getBoolean(p_cursor, "AllowsDelivery");
		this.allowsMail = CursorValues.getBoolean(p_cursor, "AllowsMail");
		this.allowsPickup = CursorValues.getBoolean(p_cursor, "AllowsPickup");
		this.allowsKiosk = CursorValues.getBoolean(p_cursor, "AllowsKiosk");
		this.allowsCurbside = CursorValues.getBoolean(p_cursor, "AllowsCurbside");
		this.allowsDeliveryDetails = CursorValues.getBoolean(p_cursor, "AllowsDeliveryDetails");
		this.allowsComments = CursorValues.getBoolean(p_cursor, "AllowsComments");
		this.commentCharLimit = CursorValues.getIntOrNull(p_cursor, "CommentCharLimit");
		this.showInbox = CursorValues.getBoolean(p_cursor, "ShowInbox");
		this.inboxCreateConversationEnabled = CursorValues.getBoolean(p_cursor, "InboxCreateConversationEnabled");
	}

	/**
	 * Leaves every flag null, so each getter returns its default until the matching setter is
	 * called.
	 */
	public PharmacyLocation2(String pharmacyId, String locationId) {
		this.pharmacyId = pharmacyId;
		this.locationId = locationId;
	}


	/////////////


	public boolean getAllowsComments() {
		return allowsComments == null ? true : allowsComments;
	}

	public boolean getAllowsDeliveryDetails() {
		return allowsDeliveryDetails == null ? true : allowsDeliveryDetails;
	}

	/**
	 * Returns true if the device supports scanning and scanning is enabled for this location
	 */
	public boolean isScanningEnabled(Context p_context) {
		// The camera check comes first, so a device without a camera reports false even when the
		// flag is TRUE.
		if (!DeviceSupport.hasCamera(p_context))
			return false;

		return enableScanning == null ? false : enableScanning;
	}

	/**
	 * Returns a value indicating if the first name for a profile is required to be captured in the user interface
	 */
	public boolean isFirstNameRequired() {
		return firstNameRequired == null ? false : firstNameRequired;
	}

	public String getBarcodeScanMap() {
		return barcodeScanMap;
	}

	public int getCommentCharLimit() {
		return commentCharLimit == null ? 0 : commentCharLimit;
	}

	public String getLocationId() {
		return locationId;
	}

	public boolean isInboxCreateConversationEnabled() {
		return inboxCreateConversationEnabled == null ? false : inboxCreateConversationEnabled;
	}

	public List<Integer> getDeliveryOptions() {
		// The list is built once; later calls to the allows setters do not change an already built
		// list.
		if (deliveryOptions != null) return deliveryOptions;

		deliveryOptions = new ArrayList<>();

		// delivery type codes: 0 pickup, 1 delivery, 2 mail, 3 kiosk, 4 curbside
		if (Boolean.TRUE.equals(allowsPickup)) deliveryOptions.add(0);
		// Example: pickup TRUE, delivery null, mail TRUE and the rest false gives [0, 2], in code
		// order rather than flag order.
		if (Boolean.TRUE.equals(allowsDelivery)) deliveryOptions.add(1);
		if (Boolean.TRUE.equals(allowsMail)) deliveryOptions.add(2);
		if (Boolean.TRUE.equals(allowsKiosk)) deliveryOptions.add(3);
		if (Boolean.TRUE.equals(allowsCurbside)) deliveryOptions.add(4);

		// An empty result is logged as an error but is still cached and returned.
		if (AppUtils.isEmptyCollection(deliveryOptions)) {
			AppLogger logger = AppLogger.getInstance();
			logger.error("LocationProperties", "No delivery options for pharmacy: " + pharmacyId + " at location: " + locationId);
		}

		// Returns the cached list itself, so a caller that changes it changes what later calls
		// see.
		return deliveryOptions;
	}

	public void setAllowsComments(Boolean p_value) {
		allowsComments = p_value;
	}

	public void setAllowsCurbside(Boolean p_value) {
		allowsCurbside = p_value;
	}

	public void setAllowsDelivery(Boolean p_delivery) {
		allowsDelivery = p_delivery;
	}

	public void setAllowsDeliveryDetails(Boolean p_value) {
		allowsDeliveryDetails = p_value;
	}

	public void setAllowsKiosk(Boolean p_kiosk) {
		allowsKiosk = p_kiosk;
	}

	public void setAllowsMail(Boolean p_mail) {
		allowsMail = p_mail;
	}

	public void setAllowsPickup(Boolean p_pickup) {
		allowsPickup = p_pickup;
	}

	public void setBarcodeScanMap(String p_barcodeScanMap) {
		barcodeScanMap = p_barcodeScanMap;
	}

	public void setCommentCharLimit(Integer p_value) {
		commentCharLimit = p_value;
	}

	public void setEnableScanning(Boolean p_enable) {
		enableScanning = p_enable;
	}

	public void setFirstNameRequired(Boolean p_firstNameRequired) {
		firstNameRequired = p_firstNameRequired;
	}

	public void setInboxCreateConversationEnabled(Boolean p_value) {
		inboxCreateConversationEnabled = p_value;
	}

	public void setShowInbox(Boolean p_show) {
		showInbox = p_show;
	}

	public boolean isShowInbox() {
		return showInbox == null ? false : showInbox;
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();

		// Identity columns are put directly; the rest go through CursorValues helpers that take
		// the boxed values as they are.
		values.put("PharmacyId", pharmacyId);
		values.put("LocationId", locationId);

		CursorValues.putBoolean(values, "EnableScanning", enableScanning);
		CursorValues.putStringIfNotEmpty(values, "BarcodeScanMap", barcodeScanMap);
		CursorValues.putBoolean(values, "FirstNameRequired", firstNameRequired);

		CursorValues.putBoolean(values, "AllowsDelivery", allowsDelivery);
		CursorValues.putBoolean(values, "AllowsMail", allowsMail);
		CursorValues.putBoolean(values, "AllowsPickup", allowsPickup);
		CursorValues.putBoolean(values, "AllowsKiosk", allowsKiosk);
		CursorValues.putBoolean(values, "AllowsCurbside", allowsCurbside);

		CursorValues.putBoolean(values, "AllowsComments", allowsComments);
		CursorValues.putBoolean(values, "AllowsDeliveryDetails", allowsDeliveryDetails);
		CursorValues.putInteger(values, "CommentCharLimit", commentCharLimit);

		// The derived delivery option list is not written; it is rebuilt from the flags after
		// loading.
		CursorValues.putBoolean(values, "ShowInbox", showInbox);
		CursorValues.putBoolean(values, "InboxCreateConversationEnabled", inboxCreateConversationEnabled);

		return values;
	}
}
