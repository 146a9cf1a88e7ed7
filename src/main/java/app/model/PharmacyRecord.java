/*
 * Maps one pharmacy settings row between a database cursor and ContentValues: an id, a coupon URL
 * and three Boolean flags. The flags are nullable, so an unset value stays distinct from false
 * when the row is written. The is... getters treat null as false.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;

import app.db.CursorValues;

public class PharmacyRecord {
    private String pharmacyId;
    private String couponUrl;
    private Boolean phoneOnboarding;
    private Boolean showInbox;
    private Boolean pharmacyCancelled;


    /**
     * Each column is read through CursorValues. The flags keep whatever getBoolean returns, and
     * the getters below handle null.
     */
    public PharmacyRecord( Cursor cursor){
        pharmacyId= CursorValues.getString(cursor,"PharmacyId");
        couponUrl = CursorValues.getString(cursor,"CouponUrl");
        phoneOnboarding =  CursorValues.getBoolean(cursor,"IsPhoneOnboarding");
        pharmacyCancelled = CursorValues.getBoolean(cursor,"IsPharmacyCancelled");
        showInbox = CursorValues.getBoolean(cursor,"ShowInbox");
    }

    public PharmacyRecord( String pharmacyId){
        this.pharmacyId = pharmacyId;
    }

    public String getCouponUrl() {
        return couponUrl;
    }

    public String getPharmacyId() {
        return pharmacyId;
    }

    public boolean isPharmacyCancelled() {
        // Null counts as false. For example, a record built from only an id reports that it is not
        // cancelled.
        return pharmacyCancelled == null ? false : pharmacyCancelled;
    }

    public boolean isPhoneOnboarding() {
        return phoneOnboarding  == null ? false : phoneOnboarding;
    }


    public void setCouponUrl(String couponUrl ){
        this.couponUrl=couponUrl;
    }

    /**
     * Unlike the other flag setters, this one takes a primitive boolean, so it cannot reset the
     * flag to null.
     */
    public void setPharmacyCancelled(boolean pharmacyCancelled) {
        this.pharmacyCancelled = pharmacyCancelled;
    }

    public void setPhoneOnboarding(Boolean phoneOnboarding) {
        this.phoneOnboarding = phoneOnboarding;
    }

    public void setShowInbox(Boolean showInbox) {
        this.showInbox = showInbox;
    }

    public boolean isShowInbox() {
        return showInbox == null ? false : showInbox;
    }

    /**
     * Only PharmacyId is put directly. The coupon URL and the flags go through CursorValues
     * helpers.
     */
    public ContentValues toContentValues(){
        ContentValues v = new ContentValues();
        v.put( "PharmacyId", pharmacyId);
        CursorValues.putStringIfNotEmpty(v, "CouponUrl", couponUrl);
        CursorValues.putBoolean(v,"IsPhoneOnboarding",phoneOnboarding);
        CursorValues.putBoolean(v,"IsPharmacyCancelled",pharmacyCancelled);
        CursorValues.putBoolean(v,"ShowInbox",showInbox);
        return v;
    }


}
