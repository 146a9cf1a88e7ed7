/*
 * Stores a pharmacy's branding and settings: name, default location, four optional colours, logo
 * URL, terms acceptance, a force-update flag and the time it was last refreshed. Objects come from
 * a cursor row or from setters, and toContentValues writes back most fields but not forceUpdate or
 * lastUpdatedMillis, and writes the terms flag only after setAcceptedTermsOfService has run on
 * this instance. isOutdated compares the refresh time with the current clock.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;

import app.db.CursorValues;

public class Pharmacy {
	private String pharmacyId;
	private String pharmacyName;
	private String defaultLocationId;
	private Integer primaryColor;
	private Integer secondaryColor;
	private Integer focusColor;
	private Integer titleColor;
	private String logoUrl;
	private boolean acceptedTermsOfService;
	private boolean forceUpdate;
	private long lastUpdatedMillis;

	// Applied in setter
	private boolean termsSet = false;

	public Pharmacy() {
	}

	public Pharmacy(Cursor c) {
		pharmacyId            = CursorValues.getString(c, "PharmacyId");
		pharmacyName          = CursorValues.getString(c, "PharmacyName");
		defaultLocationId     = CursorValues.getString(c, "DefaultLocationId");
		primaryColor          = CursorValues.getIntOrNull(c, "PrimaryColor");
		secondaryColor        = CursorValues.getIntOrNull(c, "SecondaryColor");
		focusColor            = CursorValues.getIntOrNull(c, "FocusColor");
		titleColor            = CursorValues.getIntOrNull(c, "TitleColor");
		logoUrl               = CursorValues.getString(c, "LogoUrl");
		acceptedTermsOfService= CursorValues.getBoolean(c, "AcceptedTermsOfService");
		forceUpdate           = CursorValues.getBoolean(c, "ForceUpdate");
		lastUpdatedMillis     = CursorValues.getLong(c, "LastUpdatedMillis");
	}

	/**
	 * Only the id is set; lastUpdatedMillis stays 0, so isOutdated returns true at once.
	 */
	public Pharmacy(String pharmacyId) {
		this.pharmacyId = pharmacyId;
	}

	public boolean isAcceptedTermsOfService() {
		return acceptedTermsOfService;
	}

	public boolean isForceUpdate() {
		return forceUpdate;
	}

	public String getDefaultLocationId() {
		return defaultLocationId;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public String getPharmacyId() {
		return pharmacyId;
	}

	public String getPharmacyName() {
		return pharmacyName;
	}

	public Integer getPrimaryColor() {
		return primaryColor;
	}

	public Integer getTitleColor() {
		return titleColor;
	}

	/**
	 * @return true if this pharmacy object is considered outdated, i.e. we should try to confirm that values are
	 * still current.
	 */
	public boolean isOutdated() {
		long millis = System.currentTimeMillis();
		long elapsedMillis = millis - lastUpdatedMillis;
		// The limit is 3,600,000 ms, one hour. Example: refreshed 90 minutes ago gives 5,400,000
		// elapsed, which exceeds it, so the result is true; a refresh time ahead of the clock
		// gives a negative gap and counts as current.
		return elapsedMillis > 3600000L;
	}

	public void setAcceptedTermsOfService(boolean acceptedTermsOfService) {
		this.acceptedTermsOfService = acceptedTermsOfService;
		termsSet = true;
	}

	public void setDefaultLocationId(String defaultLocationId) {
		this.defaultLocationId = defaultLocationId;
	}

	public void setFocusColor(Integer focusColor) {
		this.focusColor = focusColor;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public void setPharmacyId(String pharmacyId) {
		this.pharmacyId = pharmacyId;
	}

	public void setPharmacyName(String pharmacyName) {
		this.pharmacyName = pharmacyName;
	}

	public void setPrimaryColor(Integer primaryColor) {
		this.primaryColor = primaryColor;
	}

	public void setSecondaryColor(Integer secondaryColor) {
		this.secondaryColor = secondaryColor;
	}

	public void setTitleColor(Integer titleColor) {
		this.titleColor = titleColor;
	}

	/**
	 * forceUpdate and lastUpdatedMillis are read by the cursor constructor but are not put here.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("PharmacyId", pharmacyId);
		CursorValues.putStringIfNotEmpty(values, "PharmacyName", pharmacyName);
		CursorValues.putInteger(values, "PrimaryColor", primaryColor);
		CursorValues.putInteger(values, "SecondaryColor", secondaryColor);
		CursorValues.putInteger(values, "FocusColor", focusColor);
		CursorValues.putInteger(values, "TitleColor", titleColor);
		CursorValues.putStringIfNotEmpty(values, "LogoUrl", logoUrl);
		CursorValues.putStringIfNotEmpty(values, "DefaultLocationId", defaultLocationId);
		if (termsSet) {
			values.put("AcceptedTermsOfService", acceptedTermsOfService);
		}
		return values;
	}
}
