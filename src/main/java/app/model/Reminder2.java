/*
 * Models a medication reminder: the weekdays it fires on, its dose times, a dose message, and
 * optional refill tracking with its own message, start time, trigger time and lead days. Weekdays
 * live in a 7-bit mask where bit i is day index i, with Sunday = 0; the day setters, hasDayFlags,
 * isActiveOn, daysUntilNextDose and describeDays all share it. The object moves to and from
 * database rows through the cursor constructor and toContentValues, and between components as a
 * Parcelable whose reads must match the writes field for field.
 */
package app.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateFormat;

import app.db.CursorValues;
import app.ui.AppUtils;
import app.ui.ThemeColors;
import com.teltarel.rxpharmacy.reminder.RxAlarmReceiver;
import com.pocketrx.family_drug20160922095111.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.UUID;

public class Reminder2 implements Parcelable {
    /**
     * Bit mask of active days, from 0x01 for Sunday to 0x40 for Saturday; 0x7F means every day.
     */
    private int dayOfWeekFlags;
    /**
     * Cached result of describeDays; it is cleared whenever a day bit changes.
     */
    private String daysLabel;
    private String doseMessage;
    private ArrayList<Reminder> doseSlots;
    private Integer dosePerRefill;
    private Integer color;
    /**
     * Refill alarm time in seconds from midnight, or null when unset.
     */
    private Integer refillTriggerSeconds;
    private Integer remindDaysBeforeRefill;
    /**
     * Database row ID, filled only by the cursor and parcel paths; a newly built reminder has
     * none.
     */
    private Integer rowId;
    private String refillMessage;
    private String reminderId;
    /**
     * Epoch milliseconds; 0 or less is treated as no start date by getRefillStartDateText.
     */
    private long refillStartTimeMillis;
    /**
     * Raw flag only; isRefillActive also requires a positive dosePerRefill.
     */
    private boolean refillActive;

    public Reminder2() {
        super();
        // A fresh random UUID gives each new reminder its own ID, which addDoseSlot also stamps
        // onto every dose slot.
        this.reminderId = UUID.randomUUID().toString();
        this.dayOfWeekFlags = 0x7F; //all days of the week
        this.color = ThemeColors.getInstance().getPrimaryColor(); //use primary color
    }

    /**
     * Builds a reminder from the cursor's current row. Dose slots and color are not read here,
     * so they stay null until they are set.
     */
    public Reminder2(Cursor c) {
        this.rowId = CursorValues.getInt(c, "_id");
        this.reminderId = CursorValues.getString(c, "ReminderId");
        this.doseMessage = CursorValues.getString(c, "DoseMessage");
        this.dayOfWeekFlags = CursorValues.getInt(c, "DayOfWeekFlags");
        this.refillMessage = CursorValues.getString(c, "RefillMessage");
        this.dosePerRefill = CursorValues.getIntOrNull(c, "DosePerRefill");
        this.refillStartTimeMillis = CursorValues.getLong(c, "RefillStartTimeMillis");
        this.remindDaysBeforeRefill = CursorValues.getIntOrNull(c, "RemindDaysBeforeRefill");
        this.refillTriggerSeconds = CursorValues.getIntOrNull(c, "RefillTriggerSecondsFromMidnight");
        this.refillActive = CursorValues.getBoolean(c, "IsRefillActive");
    }

    private void setDayFlag(int dayFlag, boolean enabled) {
        //turn the bit on or off depending on the enabled flag
        if (enabled) {
            dayOfWeekFlags |= dayFlag;
        } else {
            // Example: mask 0x7F with dayFlag 0x04 becomes 0x7B, which turns Tuesday off.
            dayOfWeekFlags &= ~dayFlag;
        }
        // Dropping the cached label makes describeDays rebuild it for the new mask.
        daysLabel = null;
    }

    /**
     * Maps Calendar's constants, Sunday = 1 to Saturday = 7, onto indices 0 to 6, which are also
     * the bit positions in dayOfWeekFlags; Saturday falls through to the default case.
     */
    public static int toDayIndex(Calendar cal) {
        int timeDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        switch (timeDayOfWeek) {
            case Calendar.SUNDAY:
                return 0;
            case Calendar.MONDAY:
                return 1;
            case Calendar.TUESDAY:
                return 2;
            case Calendar.WEDNESDAY:
                return 3;
            case Calendar.THURSDAY:
                return 4;
            case Calendar.FRIDAY:
                return 5;
            default:
                return 6;
        }
    }

    /**
     * Only single-bit flags map to a string; any other value, including a combined mask, gives 0,
     * which describeDays skips.
     */
    private static int dayAbbreviationResId(int dayOfWeekFlag) {
        switch (dayOfWeekFlag) {
            case 0x01:
                return R.string.sunday_abbreviation;
            case 0x02:
                return R.string.monday_abbreviation;
            case 0x04:
                return R.string.tuesday_abbreviation;
            case 0x08:
                return R.string.wednesday_abbreviation;
            case 0x10:
                return R.string.thursday_abbreviation;
            case 0x20:
                return R.string.friday_abbreviation;
            case 0x40:
                return R.string.saturday_abbreviation;
            default:
                return 0;
        }
    }

    public boolean isTuesday() {
        return hasDayFlags(0x04);
    }

    public boolean isWednesday() {
        return hasDayFlags(0x08);
    }

    public boolean isActiveOn(Calendar calendar) {
        // Example: a Wednesday calendar gives index 3, so flag 0x08 is tested.
        return hasDayFlags(1 << toDayIndex(calendar));
    }

    public boolean hasDayFlags(int dayFlags) {
        // True only when every bit in dayFlags is set, so a multi-bit argument means all of those
        // days rather than any of them; an argument of 0 always returns true.
        return (dayOfWeekFlags & dayFlags) == dayFlags;
    }

    public boolean isRefillActive() {
        // The raw flag alone is not enough: a positive doses-per-refill count is also needed.
        return dosePerRefill != null && dosePerRefill > 0 && refillActive;
    }

    public void removeDoseSlot(Reminder doseSlot) {
        // A null or empty slot list is a no-op; otherwise ArrayList.remove matches by equals and
        // drops only the first match.
        if(AppUtils.isEmptyCollection(doseSlots)) {
            return;
        }
        doseSlots.remove(doseSlot);
    }

    public void setDoseMessage(String doseMessage) {
        this.doseMessage = doseMessage;
    }

    public void setDosePerRefill(Integer dosePerRefill) {
        this.dosePerRefill = dosePerRefill;
    }

    public void setDoseSlots(ArrayList<Reminder> doseSlots) {
        this.doseSlots = doseSlots;
    }

    public void setFriday(boolean isFriday) {
        setDayFlag(0x20, isFriday);
    }

    public void setMonday(boolean isMonday) {
        setDayFlag(0x02, isMonday);
    }

    public void setSaturday(boolean isSaturday) {
        setDayFlag(0x40, isSaturday);
    }

    public void setSunday(boolean isSunday) {
        setDayFlag(0x01, isSunday);
    }

    public void setThursday(boolean isThursday) {
        setDayFlag(0x10, isThursday);
    }

    public void setTuesday(boolean isTuesday) {
        setDayFlag(0x04, isTuesday);
    }

    public void setWednesday(boolean isWednesday) {
        setDayFlag(0x08, isWednesday);
    }

    public void setRefillActive(boolean refillActive) {
        this.refillActive = refillActive;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public void setRefillMessage(String refillMessage) {
        this.refillMessage = refillMessage;
    }

    public void setRefillStartTimeMillis(long refillStartTimeMillis) {
        this.refillStartTimeMillis = refillStartTimeMillis;
    }

    public void setRefillTriggerTime(int triggerHour, int triggerMinute) {
        // AppUtils.toSeconds folds the hour and minute into seconds from midnight.
        this.refillTriggerSeconds = AppUtils.toSeconds(triggerHour, triggerMinute);
    }

    public void setRemindDaysBeforeRefill(Integer remindDaysBeforeRefill) {
        this.remindDaysBeforeRefill = remindDaysBeforeRefill;
    }

    /**
     * The ID, day flags and refill flag are always written. rowId, dose slots and color are
     * not part of this row.
     */
    public ContentValues toContentValues() {
        ContentValues cvs = new ContentValues();
        cvs.put("ReminderId", this.reminderId);
        CursorValues.putStringIfNotEmpty(cvs, "DoseMessage", this.doseMessage);
        cvs.put("DayOfWeekFlags", this.dayOfWeekFlags);
        CursorValues.putStringIfNotEmpty(cvs, "RefillMessage", this.refillMessage);
        CursorValues.putInteger(cvs, "DosePerRefill", this.dosePerRefill);
        CursorValues.putLong(cvs, "RefillStartTimeMillis", this.refillStartTimeMillis);
        CursorValues.putInteger(cvs, "RemindDaysBeforeRefill", this.remindDaysBeforeRefill);
        CursorValues.putInteger(cvs, "RefillTriggerSecondsFromMidnight", this.refillTriggerSeconds);
        cvs.put("IsRefillActive", this.refillActive);
        return cvs;
    }

    /**
     * Creates the list on first use, then adds a slot for the given time only if no equal slot
     * exists, and re-sorts so doseSlots stays ordered by trigger time.
     */
    public void addDoseSlot(int hourOfDay, int minute) {
        if (doseSlots == null) {
            doseSlots = new ArrayList<>();
        }
        Integer triggerTimeSeconds = AppUtils.toSeconds(hourOfDay, minute);
        Reminder newDoseSlot = new Reminder(reminderId, triggerTimeSeconds);
        // Duplicates are detected through Reminder.equals; each new slot triggers a full re-sort.
        if (!doseSlots.contains(newDoseSlot)) {
            doseSlots.add(newDoseSlot);
            Collections.sort(doseSlots, new Reminder.TriggerTimeComparator());
        }
    }

    /**
     * Checks all seven day bits and returns true only when none of the bits in 0x7F is set.
     */
    public boolean hasNoDays() {
        boolean hasDays = true;
        for (int i = 0; i < 7; i++) {
            if (hasDayFlags(1 << i)) {
                hasDays = false;
            }
        }
        return hasDays;
    }

    /**
     * Counting starts from tomorrow, so 0 is never returned, even when today is active. Example:
     * on a Friday (index 5) with only Monday set, it checks Saturday (1), Sunday (2) and Monday
     * (3) and returns 3. If today is the only active day it wraps around and returns 7; with no
     * days set, the loop ends and 8 is returned.
     */
    public Integer daysUntilNextDose(Calendar nowTime) {
        if (nowTime == null) {
            return null;
        }
        int daysUntil = 1; //start at one in case the alarm will fire tomorrow
        int todayIndex = toDayIndex(nowTime);
        int didx = (todayIndex + 1) % 7;
        for (int i = 0; i < 7; i++) {
            if (hasDayFlags(1 << didx)) {
                return daysUntil;
            }
            didx = ((didx + 1) % 7);
            daysUntil++;
        }
        return daysUntil;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String describeDays(Context context) {
        // The cached label is reused whatever context is passed later, so it keeps the strings of
        // the context that built it.
        if (!TextUtils.isEmpty(daysLabel)) {
            return daysLabel;
        }
        Resources res = context.getResources();
        // All seven bits set gives the single every-day string instead of a list.
        if (hasDayFlags(0x7F)) {
            daysLabel = res.getString(R.string.every_day);
        } else {
            StringBuilder sb = new StringBuilder();
            // The highest active index keeps a comma from following the last listed day. Example:
            // mask 0x2A (Monday, Wednesday, Friday) has last index 5 and yields three
            // abbreviations joined by two separators. With no days set the label is empty, and
            // since an empty cache counts as missing, it is rebuilt on every call.
            int lastActiveIndex = 0;
            for (int i = 0; i < 7; i++) {
                if (hasDayFlags(1 << i)) {
                    lastActiveIndex = i;
                }
            }
            for (int i = 0; i < 7; i++) {
                int dayOfWeekFlag = 1 << i;
                if (hasDayFlags(dayOfWeekFlag)) {
                    int resId = dayAbbreviationResId(dayOfWeekFlag);
                    if (resId > 0) {
                        sb.append(res.getString(resId));
                        if (i < lastActiveIndex) {
                            sb.append(", ");
                        }
                    }
                }
            }
            daysLabel = sb.toString();
        }
        return daysLabel;
    }

    public String getDoseMessage() {
        return doseMessage;
    }

    public Integer getDosePerRefill() {
        return dosePerRefill;
    }

    public ArrayList<Reminder> getDoseSlots() {
        return doseSlots;
    }

    public String getNextDoseText(Context context) {
        // The next dose time is used as epoch milliseconds; null gives empty text.
        Long nextDoseTime = RxAlarmReceiver.getNextDoseTime(this);
        if (nextDoseTime == null) {
            return "";
        }
        Calendar nextDoseCal = Calendar.getInstance();
        nextDoseCal.setTimeInMillis(nextDoseTime);
        boolean isToday = AppUtils.isToday(nextDoseCal);
        boolean isTomorrow = AppUtils.isTomorrow(nextDoseCal);
        // Times beyond tomorrow use the weekday-date pattern; today and tomorrow instead get a
        // localized phrase wrapping just the time of day.
        if (!isToday && !isTomorrow) {
            return DateFormat.format(AppUtils.getWeekdayDatePattern(context, true), nextDoseCal).toString();
        }
        String timeOfDay = DateFormat.format(AppUtils.getTimePattern(context), nextDoseCal).toString();
        int resId = isToday ? R.string.today_at_time : R.string.tomorrow_at_time;
        Resources resources = context.getResources();
        return resources.getString(resId, timeOfDay);
    }

    public String getRefillReminderText(Context context) {
        // Checks the raw flag rather than isRefillActive, then needs both a schedule and its
        // trigger time; each missing piece yields an empty string.
        if (!refillActive) {
            return "";
        }
        RxAlarmReceiver.AlarmSchedule refillSchedule = RxAlarmReceiver.computeRefillSchedule(this);
        if (refillSchedule == null) {
            return "";
        }
        Long nextAlarmMillis = refillSchedule.getTriggerTime();
        if (nextAlarmMillis == null) {
            return "";
        }
        Calendar nextDoseCal = Calendar.getInstance();
        nextDoseCal.setTimeInMillis(nextAlarmMillis);
        boolean isToday = AppUtils.isToday(nextDoseCal);
        boolean isTomorrow = AppUtils.isTomorrow(nextDoseCal);
        if (!isToday && !isTomorrow) {
            // A fixed pattern, whereas getNextDoseText takes its pattern from AppUtils for the
            // context.
            return DateFormat.format("EEE, MMM d", nextDoseCal).toString();
        }
        int resId = isToday ? R.string.today : R.string.tomorrow;
        Resources resources = context.getResources();
        return resources.getString(resId);
    }

    public String getDoseCountText(Context context) {
        if (AppUtils.isEmptyCollection(doseSlots)) {
            return "";
        }
        int size = doseSlots.size();
        Resources resources = context.getResources();
        // The slot count both chooses the plural form and is substituted into it as the format
        // argument.
        return resources.getQuantityString(R.plurals.number_of_doses, size, size);
    }

    public Integer getColor() {
        return color;
    }

    public String getRefillMessage() {
        return refillMessage;
    }

    public long getRefillStartTimeMillis() {
        return refillStartTimeMillis;
    }

    public String getRefillTriggerTimeText(Context context) {
        return AppUtils.formatTimeOfDay(context, refillTriggerSeconds);
    }

    public Integer getRefillTriggerSeconds() {
        return refillTriggerSeconds;
    }

    public Integer getRemindDaysBeforeRefill() {
        return remindDaysBeforeRefill;
    }

    public String getReminderId() {
        return reminderId;
    }

    public Integer getRowId() {
        return rowId;
    }

    public boolean isFriday() {
        return hasDayFlags(0x20);
    }

    public boolean isMonday() {
        return hasDayFlags(0x02);
    }

    public boolean isSaturday() {
        return hasDayFlags(0x40);
    }

    public boolean isSunday() {
        return hasDayFlags(0x01);
    }

    public boolean isThursday() {
        return hasDayFlags(0x10);
    }

    public String getRefillStartDateText(Context context) {
        // A start time of 0 or below counts as no start date and gives empty text.
        if(refillStartTimeMillis > 0) {
            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(refillStartTimeMillis);
            return DateFormat.format("MM/dd/yyyy", startCal).toString();
        } else {
            return "";
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Each nullable Integer is
     * preceded by a presence byte, where 0 means null; daysLabel is not carried and is rebuilt on
     * demand.
     */
    protected Reminder2(Parcel in) {
        reminderId = in.readString();
        doseMessage = in.readString();
        dayOfWeekFlags = in.readInt();
        if (in.readByte() == 0) {
            rowId = null;
        } else {
            rowId = in.readInt();
        }
        refillMessage = in.readString();
        if (in.readByte() == 0) {
            dosePerRefill = null;
        } else {
            dosePerRefill = in.readInt();
        }
        refillStartTimeMillis = in.readLong();
        if (in.readByte() == 0) {
            remindDaysBeforeRefill = null;
        } else {
            remindDaysBeforeRefill = in.readInt();
        }
        if (in.readByte() == 0) {
            refillTriggerSeconds = null;
        } else {
            refillTriggerSeconds = in.readInt();
        }
        refillActive = in.readByte() != 0;
        // Builds a new list through Reminder.CREATOR; a null list written by writeTypedList reads
        // back as null.
        doseSlots = in.createTypedArrayList(Reminder.CREATOR);
        if (in.readByte() == 0) {
            color = null;
        } else {
            color = in.readInt();
        }
    }

    /**
     * Any field added here must go at the same position in the Parcel constructor, or every later
     * read shifts and misreads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(reminderId);
        dest.writeString(doseMessage);
        dest.writeInt(dayOfWeekFlags);
        if (rowId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(rowId);
        }
        dest.writeString(refillMessage);
        if (dosePerRefill == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(dosePerRefill);
        }
        dest.writeLong(refillStartTimeMillis);
        if (remindDaysBeforeRefill == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(remindDaysBeforeRefill);
        }
        if (refillTriggerSeconds == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(refillTriggerSeconds);
        }
        // The boolean travels as a single byte, 1 for true.
        dest.writeByte((byte) (refillActive ? 1 : 0));
        dest.writeTypedList(doseSlots);
        if (color == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(color);
        }
    }

    /**
     * Required by Parcelable; instances are rebuilt through the protected Parcel constructor.
     */
    public static final Creator<Reminder2> CREATOR = new Creator<Reminder2>() {
        @Override
        public Reminder2 createFromParcel(Parcel in) {
            return new Reminder2(in);
        }

        @Override
        public Reminder2[] newArray(int size) {
            return new Reminder2[size];
        }
    };
}
