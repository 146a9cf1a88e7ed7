/*
 * Holds a reminder's id and its time of day, stored as seconds from midnight, plus the row id it
 * gets when read from the database. It loads from a cursor, writes back through ContentValues and
 * can be sent in a Parcel. The parcel constructor must read fields in the same order, and with the
 * same null markers, that writeToParcel writes. TriggerTimeComparator sorts reminders by that
 * time.
 */
package app.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;
import java.util.Objects;

import app.db.CursorValues;
import app.ui.AppUtils;

public class Reminder implements Parcelable {

    private Integer rowId;
    private String reminderId;
    private Integer triggerSeconds;

    /**
     * The row id comes from the _id column. A trigger time missing from the row stays null.
     */
    public Reminder( Cursor cursor){
         rowId = CursorValues.getInt(cursor,"_id");
         reminderId= CursorValues.getString(cursor,"ReminderId");
         triggerSeconds =  CursorValues.getIntOrNull(cursor,"TriggerSecondsFromMidnight");
    }

    /**
     * No row id is set, so getRowId returns null for reminders built this way.
     */
    public Reminder( String reminderId, Integer triggerSeconds){
        this.reminderId=reminderId;
        this.triggerSeconds =  triggerSeconds;
    }

    public Integer getRowId() {
        return rowId;
    }

    public String getDisplayTime(Context context) {
         return AppUtils.formatTimeOfDay(context, triggerSeconds);
    }

    public Integer getTriggerSeconds(){
        return triggerSeconds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The row id is not written; only the reminder id and the trigger time are.
     */
    public ContentValues toContentValues(){
        ContentValues v = new ContentValues();
        v.put( "ReminderId", reminderId);
        CursorValues.putInteger(v, "TriggerSecondsFromMidnight",triggerSeconds);
        return v;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Reminder other = (Reminder) o;
        // The row id is ignored, so a reminder built in memory equals a stored one with the same
        // id and time.
        return Objects.equals(reminderId, other.reminderId) && Objects.equals(triggerSeconds, other.triggerSeconds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(reminderId, triggerSeconds);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each nullable Integer is preceded by a marker byte, 0 for null and 1 for a value,
        // because writeInt cannot hold null.
        if (rowId == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(rowId);
        }
        dest.writeString(reminderId);
        if (triggerSeconds == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(triggerSeconds);
        }
    }

    /**
     * Reads rowId, reminderId and triggerSeconds in the order they were written. Changing one side
     * without the other would misread the parcel.
     */
    protected Reminder(Parcel in) {
        if (in.readByte() == 0) {
            rowId = null;
        } else {
            rowId = in.readInt();
        }
        reminderId = in.readString();
        if (in.readByte() == 0) {
            triggerSeconds = null;
        } else {
            triggerSeconds = in.readInt();
        }
    }

    public static final Creator<Reminder> CREATOR = new Creator<Reminder>() {
        @Override
        public Reminder createFromParcel(Parcel in) {
            return new Reminder(in);
        }

        @Override
        public Reminder[] newArray(int size) {
            return new Reminder[size];
        }
    };

    public static class TriggerTimeComparator implements Comparator<Reminder> {
        @Override
        public int compare(Reminder r1, Reminder r2) {
            // Null reminders sort first, then reminders with no time, then the rest by seconds.
            // For example, 28800 (8:00) comes before 64800 (18:00).
            if(r1==null && r2==null) return 0;
            if(r1==null) return -1;
            if(r2==null) return 1;
            if(r1.triggerSeconds==null || r2.triggerSeconds==null)
                return r1.triggerSeconds==null ? (r2.triggerSeconds==null ? 0 : -1) : 1;
            return Integer.compare(r1.triggerSeconds,r2.triggerSeconds);
        }
    }

}
