/*
 * Holds one announcement row, read from a database cursor or built from ids and setters, and turns
 * it back into ContentValues for writing. The cursor constructor reads each column through
 * CursorValues. toContentValues returns null when there is neither an icon URL nor HTML to show,
 * so callers must handle a null result.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import app.db.CursorValues;

public class Announcement {
    private String recordId;
    private String pharmacyId;
    private boolean active;
    private String iconUrl;
    private String displayHtml;
    private Long startMillis;
    private Long expirationMillis;

    /**
     * Starts with active set to true, then overwrites it from the IsActive column, so the stored
     * value wins.
     */
    public Announcement( Cursor cursor){
        active = true;
        recordId = CursorValues.getString(cursor, "RecordId");
        pharmacyId= CursorValues.getString(cursor,"PharmacyId");
        iconUrl = CursorValues.getString(cursor,"IconUrl");
        displayHtml= CursorValues.getString(cursor,"DisplayHtml");
        startMillis =  CursorValues.getLong(cursor,"StartMillis");
        expirationMillis =  CursorValues.getLong(cursor,"ExpirationMillis");
        active =  CursorValues.getBoolean(cursor,"IsActive");
    }

    /**
     * Only the ids are set here. Icon, HTML and the times stay null until the setters fill them,
     * so toContentValues returns null until at least one of icon or HTML is non-empty.
     */
    public Announcement( String recordId, String pharmacyId){
        this.active = true;
        this.recordId=recordId;
        this.pharmacyId=pharmacyId;
    }

    public String getDisplayHtml() {
        return displayHtml;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setDisplayHtml(String displayHtml) {
        this.displayHtml = displayHtml;
    }

    public void setExpirationMillis(Long expirationMillis) {
        this.expirationMillis = expirationMillis;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setStartMillis(Long startMillis) {
        this.startMillis = startMillis;
    }

    public ContentValues toContentValues(){
        // Returns null when both are empty, for example iconUrl "" and displayHtml null. One
        // non-empty value is enough to build the row.
        if(TextUtils.isEmpty(iconUrl) && TextUtils.isEmpty( displayHtml)){
            return null;
        }

        ContentValues v = new ContentValues();
        v.put( "RecordId", recordId);
        v.put( "PharmacyId", pharmacyId);
        // Icon and HTML go through putStringIfNotEmpty, while the two ids above are put directly
        // even when null.
        CursorValues.putStringIfNotEmpty(v, "IconUrl", iconUrl);
        CursorValues.putStringIfNotEmpty(v, "DisplayHtml", displayHtml);
        CursorValues.putLong(v,"StartMillis",startMillis);
        CursorValues.putLong(v,"ExpirationMillis",expirationMillis);
        v.put("IsActive",active);
        return v;
    }



}
