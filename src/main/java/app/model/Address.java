/*
 * Models a saved address tied to an account, moved between a database cursor, plain setters and
 * ContentValues for storage. getFormattedAddress builds a multi-line display string from whichever
 * parts are present, and toContentValues trims the city, state and zip code in place before
 * writing them.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import app.db.CursorValues;

public class Address {

	private String accountId;
	private String addressId;
	private String addressName;
	private String addressLine1;
	private String addressLine2;
	private String city;
	private String state;
	private String zipCode;

	public Address() {
	}

	public Address(Cursor c) {
		accountId    = CursorValues.getString(c, "AccountId");
		addressId    = CursorValues.getString(c, "AddressId");
		addressName  = CursorValues.getString(c, "AddressName");
		addressLine1 = CursorValues.getString(c, "AddressLine1");
		addressLine2 = CursorValues.getString(c, "AddressLine2");
		city         = CursorValues.getString(c, "City");
		state        = CursorValues.getString(c, "State");
		zipCode      = CursorValues.getString(c, "ZipCode");
	}

	public Address(String accountId) {
		this.accountId = accountId;
	}

	public String getAddressId() {
		return addressId;
	}

	public String getFormattedAddress() {
		String address = "";
		boolean hasName = !TextUtils.isEmpty(addressName);
		if (hasName) {
			address = addressName + "\n";
		}
		if (!TextUtils.isEmpty(addressLine1)) {
			if (hasName) {
				address += "\t";
			}
			address += addressLine1 + "\n";
		}
		if (!TextUtils.isEmpty(addressLine2)) {
			if (hasName) {
				address += "\t";
			}
			address += addressLine2 + "\n";
		}
		// The city line needs all three parts; if any is empty the whole line is dropped, and the
		// string then ends with the "\n" left by the previous line.
		if (!TextUtils.isEmpty(city)
				&& !TextUtils.isEmpty(state)
				&& !TextUtils.isEmpty(zipCode)) {
			if (hasName) {
				address += "\t";
			}
			address += city + ", " + state + " " + zipCode;
		}
		return address;
	}

	public String getAddressLine1() {
		return addressLine1;
	}

	public String getAddressLine2() {
		return addressLine2;
	}

	public String getAddressName() {
		return addressName;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setAddressId(String addressId) {
		this.addressId = addressId;
	}

	public void setAddressLine1(String addressLine1) {
		this.addressLine1 = addressLine1;
	}

	public void setAddressLine2(String addressLine2) {
		this.addressLine2 = addressLine2;
	}

	public void setAddressName(String addressName) {
		this.addressName = addressName;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("AccountId", accountId);
		values.put("AddressId", addressId);
		// The trimmed values are assigned back to the fields, so calling this method also changes
		// what the getters and getFormattedAddress return afterwards.
		if (!TextUtils.isEmpty(city)) {
			city = city.trim();
		}
		if (!TextUtils.isEmpty(state)) {
			state = state.trim();
		}
		if (!TextUtils.isEmpty(zipCode)) {
			zipCode = zipCode.trim();
		}
		CursorValues.putStringIfNotEmpty(values, "AddressName", addressName);
		CursorValues.putStringIfNotEmpty(values, "AddressLine1", addressLine1);
		CursorValues.putStringIfNotEmpty(values, "AddressLine2", addressLine2);
		CursorValues.putStringIfNotEmpty(values, "City", city);
		CursorValues.putStringIfNotEmpty(values, "State", state);
		CursorValues.putStringIfNotEmpty(values, "ZipCode", zipCode);
		return values;
	}
}
