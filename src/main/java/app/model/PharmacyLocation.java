/*
 * Describes one location of a pharmacy: address, contact numbers, coordinates, time zone, opening
 * hours and a caller-set distance. It is read from a database row through the cursor constructor
 * and written back through toContentValues; hours and distance take part in neither. Phone numbers
 * given to the setter are formatted by US conventions, while the cursor path keeps the stored
 * text. Equality and hashing use only the pharmacy ID, the location ID and the name.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import app.db.CursorValues;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class PharmacyLocation {
    private String addressLine1;
    private String addressLine2;
    private String city;
    private String country;
    private String email;
    private String fax;
    /**
     * Not loaded from or saved with the location row; filled only through setHours.
     */
    private ArrayList<PharmacyHours> hours;
    private Double latitude;
    private String locationId;
    private String locationName;
    private Double longitude;
    private String phoneNumber;
    private String pharmacyId;
    private String state;
    private String timeZoneId;
    private String zipCode;

    /**
     * Runtime-only value with no column; stays null until setDistance is called.
     */
    private Double distance;

    public PharmacyLocation(String pharmacyId, String locationId) {
        super();
        this.pharmacyId = pharmacyId;
        this.locationId = locationId;
    }

    private String formatPhoneNumber(String phoneNumber) {
        // Null or empty input returns null without calling the formatter.
        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }
        // Locale.US.getCountry() is "US", so numbers are formatted by US rules whatever the device
        // locale is.
        String countryCode = Locale.US.getCountry();
        return PhoneNumberUtils.formatNumber(phoneNumber, countryCode);
    }

    /**
     * The phone number is taken as stored, without the formatting that setPhoneNumber applies.
     * Hours and distance are left null.
     */
    public PharmacyLocation(Cursor c) {
        this.pharmacyId = CursorValues.getString(c, "PharmacyId");
        this.locationId = CursorValues.getString(c, "LocationId");
        this.locationName = CursorValues.getString(c, "LocationName");
        this.phoneNumber = CursorValues.getString(c, "PhoneNumber");
        this.email = CursorValues.getString(c, "Email");
        this.fax = CursorValues.getString(c, "Fax");
        this.addressLine1 = CursorValues.getString(c, "AddressLine1");
        this.addressLine2 = CursorValues.getString(c, "AddressLine2");
        this.city = CursorValues.getString(c, "City");
        this.state = CursorValues.getString(c, "State");
        this.zipCode = CursorValues.getString(c, "ZipCode");
        this.country = CursorValues.getString(c, "Country");
        this.latitude = CursorValues.getDouble(c, "Latitude");
        this.longitude = CursorValues.getDouble(c, "Longitude");
        this.timeZoneId = CursorValues.getString(c, "TimeZoneId");
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public String getCity() {
        return city;
    }

    public Double getDistance() {
        return distance;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass instance never equals a plain PharmacyLocation.
        if (o == null || getClass() != o.getClass()) return false;
        PharmacyLocation that = (PharmacyLocation) o;
        // Address, coordinates and contact data do not affect equality, so two objects with the
        // same IDs and name are equal even when their other fields differ; hashCode hashes the
        // same three fields to stay consistent with this.
        return Objects.equals(pharmacyId, that.pharmacyId) &&
                Objects.equals(locationId, that.locationId) &&
                Objects.equals(locationName, that.locationName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pharmacyId, locationId, locationName);
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public ArrayList<PharmacyHours> getHours() {
        return hours;
    }

    public Double getLatitude() {
        return latitude;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getLocationName() {
        return locationName;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getState() {
        return state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setHours(ArrayList<PharmacyHours> hours) {
        this.hours = hours;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setPhoneNumber(String phoneNumber) {
        // Stores the formatted form, so getPhoneNumber returns formatted text, and an empty input
        // is stored as null.
        this.phoneNumber = formatPhoneNumber(phoneNumber);
    }

    public ContentValues toContentValues() {
        ContentValues locVals = new ContentValues();
        // Both IDs are put directly, so a null ID is written as a null value; the remaining
        // strings go through putStringIfNotEmpty.
        locVals.put("PharmacyId", pharmacyId);
        locVals.put("LocationId", locationId);
        CursorValues.putStringIfNotEmpty(locVals, "LocationName", locationName);
        CursorValues.putStringIfNotEmpty(locVals, "PhoneNumber", phoneNumber);
        CursorValues.putStringIfNotEmpty(locVals, "Email", email);
        CursorValues.putStringIfNotEmpty(locVals, "Fax", fax);
        CursorValues.putStringIfNotEmpty(locVals, "AddressLine1", addressLine1);
        CursorValues.putStringIfNotEmpty(locVals, "AddressLine2", addressLine2);
        CursorValues.putStringIfNotEmpty(locVals, "City", city);
        CursorValues.putStringIfNotEmpty(locVals, "State", state);
        CursorValues.putStringIfNotEmpty(locVals, "ZipCode", zipCode);
        CursorValues.putStringIfNotEmpty(locVals, "Country", country);
        CursorValues.putDouble(locVals, "Latitude", latitude);
        CursorValues.putDouble(locVals, "Longitude", longitude);
        CursorValues.putStringIfNotEmpty(locVals, "TimeZoneId", timeZoneId);
        return locVals;
    }
}
