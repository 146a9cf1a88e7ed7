/*
 * Represents one day's opening hours for a location. The open and close times are stored as
 * seconds from midnight, and the day as an index with Sunday = 0. The cursor constructor and
 * toContentValues share the same four column names, and the display methods format a localized day
 * name and an open-close range.
 */
package app.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;

import app.db.CursorValues;
import app.ui.AppUtils;

import java.util.Calendar;

public class PharmacyHours {
    private int dayOfWeek;
    private String locationId;
    private int openSeconds;
    private int closeSeconds;

    /**
     * Day and both times start at 0 until their setters run.
     */
    public PharmacyHours(String locationId) {
        super();
        this.locationId = locationId;
    }

    public PharmacyHours(Cursor c) {
        this.locationId = CursorValues.getString(c, "LocationId");
        this.dayOfWeek = CursorValues.getInt(c, "DayOfWeek");
        this.openSeconds = CursorValues.getInt(c, "OpenSecondsFromMidnight");
        this.closeSeconds = CursorValues.getInt(c, "CloseSecondsFromMidnight");
    }

    public String getDayName() {
        Calendar cal = Calendar.getInstance();
        //the stored day of week uses Sunday = 0, Calendar uses Sunday = 1
        cal.set(Calendar.DAY_OF_WEEK, dayOfWeek+1);
        // "EEEE" gives the full weekday name in the device locale; for example, stored day 2 sets
        // Calendar day 3, which is Tuesday.
        return DateFormat.format("EEEE", cal).toString();
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public String getHoursText(Context context) {
        // Both ends go through AppUtils.formatTimeOfDay with the same context and are joined by a
        // spaced hyphen.
        return AppUtils.formatTimeOfDay(context, openSeconds) + " - " + AppUtils.formatTimeOfDay(context, closeSeconds);
    }

    public void setCloseSeconds(int closeSeconds) {
        this.closeSeconds = closeSeconds;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public void setOpenSeconds(int openSeconds) {
        this.openSeconds = openSeconds;
    }

    public ContentValues toContentValues() {
        ContentValues cvs = new ContentValues();
        cvs.put("LocationId", this.locationId);
        cvs.put("DayOfWeek", this.dayOfWeek);
        cvs.put("OpenSecondsFromMidnight", this.openSeconds);
        cvs.put("CloseSecondsFromMidnight", this.closeSeconds);
        return cvs;
    }
}
