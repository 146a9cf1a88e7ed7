/*
 * Holds one pharmacy account's identity, token, contact details and verification flags, loaded
 * from a database cursor row or built from two ids and written back with toContentValues. The
 * Boolean flags may be null, and the is-getters turn null into a fixed answer: false for the two
 * verification flags, true for the consent prompt. isVerifiedWithConsent and needsVerification
 * combine those answers with a consent switch read from AnalyticsManager on every call, so their
 * result can change without this object changing.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.Locale;

import app.config.AnalyticsManager;
import app.db.CursorValues;

public class Account2 {
	private String pharmacyId;
	private String accountId;
	private String userToken;
	private String email;
	private Boolean emailVerified;
	private String phone;
	private Boolean phoneVerified;
	private Boolean promptHipaaConsent;

	/**
	 * Each column is read by name through CursorValues, so the cursor must already be positioned
	 * on an account row.
	 */
	public Account2(Cursor c) {
		pharmacyId      = CursorValues.getString(c, "PharmacyId");
		accountId       = CursorValues.getString(c, "AccountId");
		userToken       = CursorValues.getString(c, "UserToken");
		email           = CursorValues.getString(c, "Email");
		emailVerified   = CursorValues.getBoolean(c, "EmailVerified");
		phone           = CursorValues.getString(c, "Phone");
		phoneVerified   = CursorValues.getBoolean(c, "PhoneVerified");
		promptHipaaConsent = CursorValues.getBoolean(c, "PromptHipaaConsent");
	}

	/**
	 * Only the two ids are set and every flag stays null, so isEmailVerified and isPhoneVerified
	 * return false and isPromptHipaaConsent returns true until the setters are called.
	 */
	public Account2(String pharmacyId, String accountId) {
		this.pharmacyId = pharmacyId;
		this.accountId = accountId;
	}

	public boolean isEmailVerified() {
		return emailVerified == null ? false : emailVerified;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getEmail() {
		return email;
	}

	public String getPharmacyId() {
		return pharmacyId;
	}

	public String getPhone() {
		return phone;
	}

	public String getFormattedPhone() {
		// Formats with the US country code whatever the device locale; an empty or null number
		// gives null rather than an empty string.
		return !TextUtils.isEmpty(phone) ? PhoneNumberUtils.formatNumber(phone, Locale.US.getCountry()) : null;
	}

	public String getUserToken() {
		return userToken;
	}

	/**
	 * True once the account is verified and no HIPAA consent prompt is pending. When consent is
	 * enabled, a verified phone counts as well as a verified email.
	 */
	public boolean isVerifiedWithConsent() {
		boolean verified = isEmailVerified();
		if (AnalyticsManager.getInstance().isConsentEnabled()) {
			verified = verified || isPhoneVerified();
		}
		// Example: email unverified, phone verified, consent enabled and prompt flag never set
		// gives verified true, but the null prompt flag counts as true, so the result is false.
		return verified && !isPromptHipaaConsent();
	}

	/**
	 * With consent enabled only the phone flag is consulted; otherwise only the email flag. True
	 * while that flag is unset.
	 */
	public boolean needsVerification() {
		boolean verified = isEmailVerified();
		if (AnalyticsManager.getInstance().isConsentEnabled()) {
			verified = isPhoneVerified();
		}
		return !verified;
	}

	public boolean isPhoneVerified() {
		return phoneVerified == null ? false : phoneVerified;
	}

	public boolean isPromptHipaaConsent() {
		// Unlike the verification flags, a missing value defaults to true, so a consent prompt is
		// treated as pending until the flag is explicitly set to false.
		return promptHipaaConsent == null ? true : promptHipaaConsent;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setEmailVerified(Boolean emailVerified) {
		this.emailVerified = emailVerified;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setPhoneVerified(Boolean phoneVerified) {
		this.phoneVerified = phoneVerified;
	}

	public void setPromptHipaaConsent(Boolean promptHipaaConsent) {
		this.promptHipaaConsent = promptHipaaConsent;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("PharmacyId", pharmacyId);
		values.put("AccountId", accountId);
		// The two ids are put directly, while every other field goes through a CursorValues
		// helper.
		CursorValues.putStringIfNotEmpty(values, "UserToken", userToken);
		CursorValues.putStringIfNotEmpty(values, "Email", email);
		CursorValues.putBoolean(values, "EmailVerified", emailVerified);
		CursorValues.putStringIfNotEmpty(values, "Phone", phone);
		CursorValues.putBoolean(values, "PhoneVerified", phoneVerified);
		CursorValues.putBoolean(values, "PromptHipaaConsent", promptHipaaConsent);
		return values;
	}
}
