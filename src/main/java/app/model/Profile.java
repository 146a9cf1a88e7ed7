/*
 * Represents one user profile and keeps it paired with a ProfileConsent session that carries the
 * same account and profile ids. The cursor constructor reads the stored columns and
 * toContentValues writes them back. The address and the session live only in memory. isSignedOut
 * and setProfileId both use the session, so every constructor and setSession leave one in place,
 * and setProfileId copies the new id into it. Two profiles are equal when their account and
 * profile ids match, whatever their names or phone.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Objects;

import app.db.CursorValues;
import app.ui.AppUtils;

public class Profile {
    private String accountId;
    private String profileId;
    private String firstName;
    private String lastName;
    private String dateOfBirth;
    private String phone;
    private Boolean phoneVerified;
    private String defaultDeliveryType;
    private String defaultLocationId;
    private String defaultAddressId;
    private PharmacyLocation address;
    private ProfileConsent session;

    /**
     * The session exists even without ids, so methods that read it can be called right away.
     */
    public Profile(){
        session = new ProfileConsent();
    }

    /**
     * The profile id stays null here, both in this object and in its session.
     */
    public Profile(String accountId){
        this.accountId=accountId;
        this.session = new ProfileConsent();
        session.setAccountId(accountId);
    }

    public Profile(String accountId, String profileId){
        this.accountId=accountId;
        this.profileId=profileId;
        this.session = new ProfileConsent(accountId, profileId);
    }

    /**
     * Address is not among the columns read, so it stays null after loading. The session is built
     * from the loaded ids.
     */
    public Profile( Cursor cursor){
        accountId = CursorValues.getString(cursor, "AccountId");
        profileId = CursorValues.getString(cursor,"ProfileId");
        firstName= CursorValues.getString(cursor,"FirstName");
        lastName =  CursorValues.getString( cursor, "LastName");
        dateOfBirth= CursorValues.getString(cursor,"DateOfBirth");
        phone = CursorValues.getString(cursor,"Phone");
        phoneVerified =  CursorValues.getBoolean(cursor,"PhoneVerified");
        defaultDeliveryType =  CursorValues.getString(cursor,"DefaultDeliveryType");
        defaultLocationId =  CursorValues.getString(cursor,"DefaultLocationId");
        defaultAddressId = CursorValues.getString(cursor,"DefaultAddressId");
        session = new ProfileConsent(accountId, profileId);
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getDefaultAddressId() {
        return defaultAddressId;
    }

    public String getDefaultDeliveryType() {
        return defaultDeliveryType;
    }

    public String getDefaultLocationId() {
        return defaultLocationId;
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * Adds a single space only when both parts are present. For example, "Ann" and "Lee" give "Ann
     * Lee", "Ann" and null give "Ann", and two empty parts give "".
     */
    public String getFullName() {

        String name = "";
        if(!TextUtils.isEmpty(firstName)){
            name=firstName;
            if(!TextUtils.isEmpty(lastName)){
                name+=" ";
            }
        }
        if(!TextUtils.isEmpty(lastName)){
            name+=lastName;
        }
        return name;
    }

    public ProfileConsent getSession() {
        return session;
    }

    public String getLastName() {
        return lastName;
    }

    public PharmacyLocation getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Formats the number with the US country code through PhoneNumberUtils. A null or empty phone
     * returns null instead of being formatted.
     */
    public String getFormattedPhone(){
         return !TextUtils.isEmpty(phone) ? PhoneNumberUtils.formatNumber(phone, Locale.US.getCountry()): null;
    }

    public String getProfileId()  {
        return profileId;
    }


    /**
     * A profile counts as signed out whenever its session reports no message consent.
     */
    public boolean isSignedOut() {
        return !session.isMessageConsent();
    }
    public boolean isPhoneVerified() {
        return phoneVerified == null ? false : phoneVerified;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public void setDefaultAddressId(String defaultAddressId) {
        this.defaultAddressId = defaultAddressId;
    }

    public void setDefaultDeliveryType(String defaultDeliveryType) {
        this.defaultDeliveryType = defaultDeliveryType;
    }

    public void setDefaultLocationId(String defaultLocationId) {
        this.defaultLocationId = defaultLocationId;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setSession(ProfileConsent session) {
        // A null argument is replaced by a new session for the current ids, so the session stays
        // non-null for isSignedOut and setProfileId.
        this.session = session == null ? new ProfileConsent(accountId, profileId) : session;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setAddress(PharmacyLocation address) {
        this.address = address;
    }

    public void setPhone(String phone) {
        // The number is stored after AppUtils.normalizePhone, so getPhone may not return exactly
        // the string passed in.
        this.phone = AppUtils.normalizePhone( phone);
    }

    public void setPhoneVerified(Boolean phoneVerified) {
        this.phoneVerified = phoneVerified;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
        // Keeps the session's profile id in step with this profile's id.
        this.session.setProfileId(profileId);
    }

    public ContentValues toContentValues(){
        ContentValues v = new ContentValues();
        // The ids, phone and default address id are put even when null. Names, birth date,
        // delivery type and location go through putStringIfNotEmpty.
        v.put( "AccountId", accountId);
        v.put( "ProfileId", profileId);
        CursorValues.putStringIfNotEmpty(v, "FirstName", firstName);
        CursorValues.putStringIfNotEmpty(v, "LastName", lastName);
        CursorValues.putStringIfNotEmpty(v, "DateOfBirth", dateOfBirth);
        v.put( "Phone", phone);
        CursorValues.putBoolean(v, "PhoneVerified", phoneVerified);
        CursorValues.putStringIfNotEmpty(v, "DefaultDeliveryType", defaultDeliveryType);
        CursorValues.putStringIfNotEmpty(v, "DefaultLocationId", defaultLocationId);
        v.put( "DefaultAddressId", defaultAddressId);
        return v;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Profile profile = (Profile) o;
        // equals and hashCode use the same two ids, so profiles used as map keys or set members
        // match by account and profile alone.
        return Objects.equals(accountId, profile.accountId) && Objects.equals(profileId, profile.profileId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accountId, profileId);
    }
}
