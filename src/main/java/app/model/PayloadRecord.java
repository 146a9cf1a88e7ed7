/*
 * Holds a payload profile ID, location ID, web URL and update time in milliseconds. It is filled
 * either field by field through setters or from the current row of a database cursor, by column
 * name.
 */
package app.model;

import android.database.Cursor;

import app.db.CursorValues;

public class PayloadRecord {
    private String payloadProfileId;
    private String locationId;
    private String webUrl;
    /**
     * Filled from the cursor or setUpdatedDateMillis but read by no getter in this class.
     */
    private long updatedDateMillis;

    public PayloadRecord(){
    }

    /**
     * Reads the row the cursor currently points at; moving the cursor is left to the caller.
     */
    public PayloadRecord(Cursor c){
        this.payloadProfileId = CursorValues.getString(c, "PayloadProfileId");
        this.locationId = CursorValues.getString(c, "LocationId");
        this.webUrl = CursorValues.getString(c, "WebUrl");
        this.updatedDateMillis = CursorValues.getLong(c, "UpdatedDateMillis");
    }

    public String getLocationId() {
        return locationId;
    }

    public String getPayloadProfileId() {
        return payloadProfileId;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setPayloadProfileId(String payloadProfileId) {
        this.payloadProfileId = payloadProfileId;
    }

    public void setUpdatedDateMillis(long updatedDateMillis) {
        this.updatedDateMillis = updatedDateMillis;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }
}
