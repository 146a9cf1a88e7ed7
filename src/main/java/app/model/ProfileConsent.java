/*
 * Records whether a profile under an account has given message consent. It moves between a
 * database row and ContentValues using the columns AccountId, ProfileId and MessageConsent.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;

import app.db.CursorValues;

public class ProfileConsent {
    private String accountId;
    /**
     * Kept boxed so it can stay null until a value is set or read.
     */
    private Boolean messageConsent;
    private String profileId;

    public ProfileConsent(){
    }

    /**
     * Consent stays null here, so isMessageConsent reports false until setMessageConsent runs.
     */
    public ProfileConsent(String accountId, String profileId) {
        this.accountId = accountId;
        this.profileId = profileId;
    }

    public ProfileConsent(Cursor c){
        this.accountId = CursorValues.getString(c, "AccountId");
        this.profileId = CursorValues.getString(c, "ProfileId");
        this.messageConsent = CursorValues.getBoolean(c, "MessageConsent");
    }

    public String getProfileId() {
        return profileId;
    }

    public boolean isMessageConsent() {
        // Null, meaning never set, is reported as no consent.
        return messageConsent == null ? false : messageConsent;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setMessageConsent(Boolean messageConsent) {
        this.messageConsent = messageConsent;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public ContentValues toContentValues(){
        ContentValues cvs = new ContentValues();
        // Both IDs are always put, null included; consent is handed to CursorValues.putBoolean as
        // a boxed value.
        cvs.put("AccountId", this.accountId);
        cvs.put("ProfileId", this.profileId);
        CursorValues.putBoolean(cvs, "MessageConsent", this.messageConsent);
        return cvs;
    }
}
