/*
 * Records one past order: public fields hold its ids, status, total, timestamps, pharmacy and
 * three JSON strings for profiles and addresses. The cursor constructor parses those strings into
 * itemGroups, pharmacyAddress and deliveryAddress through OrderHistoryUtils, while toContentValues
 * writes only the raw strings back, so the parsed fields do not follow later edits to the JSON
 * fields. Equality and hashing use orderId alone, so instances with the same id collapse together
 * in sets and maps.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.db.CursorValues;
import app.orders.OrderHistoryUtils;
import app.telemetry.AppLogger;
import app.ui.AppUtils;

public class Order {
	public Integer localId;
	public String orderId;
	public String accountId;
	public Integer orderStatusCode;
	public Double orderTotal;
	public Long createdDateMillis;
	public Long updatedDateMillis;
	public Integer deliveryMethodId;
	public String pharmacyId;
	public String pharmacyName;
	public String profilesJson;
	public String pharmacyAddressJson;
	public String deliveryAddressJson;

	// Converted from the strings above
	public PharmacyLocation pharmacyAddress;
	public PharmacyLocation deliveryAddress;
	public List<CartItem.CartItemGroup> itemGroups;

	/**
	 * Defaults are -1 for the local id and both timestamps, 0 for status and total and "" for
	 * every string; deliveryMethodId and the parsed objects stay null.
	 */
	public Order() {
		localId = -1;
		orderId = "";
		accountId = "";
		orderStatusCode = 0;
		orderTotal = 0d;
		createdDateMillis = updatedDateMillis = -1L;
		pharmacyId = "";
		pharmacyName = "";
		profilesJson = "";
		deliveryAddressJson = pharmacyAddressJson = "";
	}

	/**
	 * Construct from an orders cursor row
	 */
	public Order(Cursor cursor) {
		// The _id column is read into localId, but toContentValues never writes it back.
		localId = CursorValues.getIntOrNull(cursor, "_id");
		orderId = CursorValues.getString(cursor, "OrderId");
		accountId = CursorValues.getString(cursor, "AccountId");
		orderStatusCode = CursorValues.getIntOrNull(cursor, "OrderStatusCode");
		orderTotal = CursorValues.getDouble(cursor, "OrderTotal");
		createdDateMillis = CursorValues.getLong(cursor, "CreatedDateMillis");
		updatedDateMillis = CursorValues.getLong(cursor, "UpdatedDateMillis");
		deliveryMethodId = CursorValues.getIntOrNull(cursor, "DeliveryMethodId");
		pharmacyId = CursorValues.getString(cursor, "PharmacyId");
		pharmacyName = CursorValues.getString(cursor, "PharmacyName");
		// All three parses share one try block: the first JSONException ends it, so JSON columns
		// after the failing one are not read and their fields stay null, and the error is only
		// logged.
		try {
			profilesJson = CursorValues.getString(cursor, "ProfilesJSON");
			// Profiles are skipped when the column is null or empty, while the address columns
			// below are skipped only when null, so an empty address string is parsed and raises
			// JSONException, ending the block.
			if (profilesJson != null && !profilesJson.isEmpty()) {
				JSONArray profiles = new JSONArray(profilesJson);
				itemGroups = OrderHistoryUtils.parseProfiles(orderId, profiles);
			}

			pharmacyAddressJson = CursorValues.getString(cursor, "PharmacyAddressJSON");
			if (pharmacyAddressJson != null) {
				JSONObject addrObj = new JSONObject(pharmacyAddressJson);
				pharmacyAddress = OrderHistoryUtils.parseAddress(pharmacyId, addrObj);
			}

			deliveryAddressJson = CursorValues.getString(cursor, "DeliveryAddressJSON");
			if (deliveryAddressJson != null) {
				JSONObject addrObj = new JSONObject(deliveryAddressJson);
				deliveryAddress = OrderHistoryUtils.parseAddress(pharmacyId, addrObj);
			}
		} catch (JSONException ex) {
			AppLogger.getInstance().error("OrderHistory", "Can't convert order history from json string");
		}
	}

	public int getItemGroupCount() {
		return itemGroups != null ? itemGroups.size() : 0;
	}

	/**
	 * Sums option counts across all groups, e.g. groups with 2 and 3 options give 5; null or empty
	 * itemGroups gives 0.
	 */
	public int getItemCount() {
		int count = 0;
		if (!AppUtils.isEmptyCollection(itemGroups)) {
			for (CartItem.CartItemGroup group : itemGroups) {
				count += group.getOptions().size();
			}
		}
		return count;
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("OrderId", orderId);
		values.put("AccountId", accountId);
		values.put("OrderStatusCode", orderStatusCode);
		values.put("CreatedDateMillis", createdDateMillis);
		values.put("UpdatedDateMillis", updatedDateMillis);
		values.put("PharmacyId", pharmacyId);
		values.put("PharmacyName", pharmacyName);
		values.put("ProfilesJSON", profilesJson);
		// Total and delivery method go through CursorValues helpers, while the other scalar fields
		// are put directly.
		CursorValues.putDouble(values, "OrderTotal", orderTotal);
		CursorValues.putInteger(values, "DeliveryMethodId", deliveryMethodId);
		CursorValues.putStringIfNotEmpty(values, "PharmacyAddressJSON", pharmacyAddressJson);
		CursorValues.putStringIfNotEmpty(values, "DeliveryAddressJSON", deliveryAddressJson);
		return values;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Order order = (Order) o;
		// Two orders that differ only in status, total or items are equal as long as their orderId
		// matches, consistent with hashCode below.
		return Objects.equals(orderId, order.orderId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(orderId);
	}
}
