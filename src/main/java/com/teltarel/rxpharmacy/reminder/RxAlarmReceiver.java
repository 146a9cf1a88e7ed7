/*
 * Schedules and receives exact wake-up alarms for medication dose and refill reminders.
 * scheduleDoseAlarm and scheduleRefillAlarm build a broadcast intent whose action is a per-kind
 * prefix followed by the reminder id, with the reminder parcelled in a bundle. The trigger time
 * comes from computeNextDoseTime or computeRefillSchedule. When an alarm fires, onReceive matches
 * the action prefix, shows the notification through NotificationHelper and schedules the following
 * alarm, so each alarm chains to the next. The cancel methods rebuild the same actions to match
 * and cancel the pending intents. If the bundle can't be unparcelled, ReminderIntentService
 * reschedules every reminder from the database.
 */
package com.teltarel.rxpharmacy.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import app.model.Reminder;
import app.model.Reminder2;
import navigation.NotificationHelper;
import app.telemetry.AppLogger;
import app.telemetry.SentryReporter;
import app.ui.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class RxAlarmReceiver extends BroadcastReceiver {

    /**
     * Result of computeRefillSchedule: the trigger time in epoch millis at the refill time of day,
     * and the cycle length in days that scheduleRefillAlarm uses to step past times forward.
     */
    public static class AlarmSchedule {

        private Long triggerTime;
        private Integer cycleDays;

        public Long getTriggerTime() {
            return triggerTime;
        }

        public void setCycleDays(Integer cycleDays) {
            this.cycleDays = cycleDays;
        }

        public void setTriggerTime(Long triggerTime) {
            this.triggerTime = triggerTime;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }

        try {
            // Actions end with the reminder id, so only the prefixes are compared.
            if (action.startsWith("rxpharmacy.reminder.DOSE_REMINDER_ACTION")) {
                handleDoseReminder(context, intent);
            } else if (action.startsWith("rxpharmacy.reminder.REFILL_REMINDER_ACTION")) {
                handleRefillReminder(context, intent);
            }
        } catch (BadParcelableException e) {
            SentryReporter.getInstance().captureException(e);
            ReminderIntentService.enqueueWork(context, intent);
        }
    }

    private void handleDoseReminder(Context context, Intent intent) {
        final Bundle bundle = intent.getBundleExtra("rxpharmacy.reminder.EXTRA_REMINDER_BUNDLE");
        if (bundle == null) {
            return;
        }
        final Parcelable parcelable = bundle.getParcelable("rxpharmacy.reminder.EXTRA_REMINDER_DATA");
        if (!(parcelable instanceof Reminder2)) {
            return;
        }
        final Reminder2 reminder = (Reminder2) parcelable;
        // Row id of the dose slot that fired, written by computeNextDoseTime, or 0 when absent; it
        // serves as the notification id.
        final int id = intent.getIntExtra("rxpharmacy.reminder.EXTRA_ROW_ID", 0);
        NotificationHelper.showDoseReminder(context, id, reminder.getDoseMessage(), reminder.getColor());
        // Scheduling again from the current time picks the first slot after this one.
        scheduleDoseAlarm(context, reminder);
    }

    private void handleRefillReminder(Context context, Intent intent) {
        final Bundle bundle = intent.getBundleExtra("rxpharmacy.reminder.EXTRA_REMINDER_BUNDLE");
        if (bundle == null) {
            return;
        }

        final Parcelable parcelable = bundle.getParcelable("rxpharmacy.reminder.EXTRA_REMINDER_DATA");
        if (!(parcelable instanceof Reminder2)) {
            return;
        }
        final Reminder2 reminder = (Reminder2) parcelable;
        // Refill notifications use the reminder's own row id, or 0 when none is set.
        Integer id = reminder.getRowId();
        if (id == null) {
            id = 0;
        }

        final String message = reminder.getRefillMessage();
        NotificationHelper.showRefillReminder(context, id, message, reminder.getColor());
        scheduleRefillAlarm(context, reminder);
    }

    public static void cancelAlarms(Context context, Reminder2 reminder) {
        if (reminder == null || context == null) {
            return;
        }
        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr == null) {
            return;
        }
        final String id = reminder.getReminderId();
        if (TextUtils.isEmpty(id)) {
            return;
        }
        // A PendingIntent matches by action and component, not extras, so rebuilding the action
        // used at scheduling time reaches the same alarm.
        final Intent doseReminderIntent = new Intent(context, RxAlarmReceiver.class);
        doseReminderIntent.setAction("rxpharmacy.reminder.DOSE_REMINDER_ACTION." + id);
        // Request code 0 and FLAG_UPDATE_CURRENT match how the alarms were scheduled; if none is
        // pending, one is created and the cancel has no effect.
        final PendingIntent existingDosePendingIntent = PendingIntent.getBroadcast(context, 0, doseReminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent refillReminderIntent = new Intent(context, RxAlarmReceiver.class);
        refillReminderIntent.setAction("rxpharmacy.reminder.REFILL_REMINDER_ACTION." + id);
        final PendingIntent existingRefillPendingIntent = PendingIntent.getBroadcast(context, 0, refillReminderIntent , PendingIntent.FLAG_UPDATE_CURRENT);

        // Cancel existing alarm.
        alarmMgr.cancel(existingDosePendingIntent);
        alarmMgr.cancel(existingRefillPendingIntent);
    }

    /**
     * Removes only the refill alarm and leaves the dose alarm in place; scheduleRefillAlarm calls
     * it when refill is switched off.
     */
    public static void cancelRefillAlarm(Context context, Reminder2 reminder) {
        if (reminder == null || context == null) {
            return;
        }
        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr == null) {
            return;
        }
        final String id = reminder.getReminderId();
        if (TextUtils.isEmpty(id)) {
            return;
        }
        final Intent refillReminderIntent = new Intent(context, RxAlarmReceiver.class);
        refillReminderIntent.setAction("rxpharmacy.reminder.REFILL_REMINDER_ACTION." + id);
        final PendingIntent existingRefillPendingIntent = PendingIntent.getBroadcast(context, 0, refillReminderIntent , PendingIntent.FLAG_UPDATE_CURRENT);

        // Cancel existing alarm.
        alarmMgr.cancel(existingRefillPendingIntent);
    }

    /**
     * Note, if this method is given a good intent (not null), then that intent will be modified for
     * the trigger.
     */
    private static Long computeNextDoseTime(Intent alarmIntent, Reminder2 reminder) {
        // The result is null when there is no reminder, no dose slot, no next dose day from
        // daysUntilNextDose, or no slot at or after now.
        if (reminder == null) {
            return null;
        }
        final ArrayList<Reminder> triggers = reminder.getDoseSlots();
        if (AppUtils.isEmptyCollection(triggers)) {
            return null;
        }
        boolean result = false;
        final long now = System.currentTimeMillis();

        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        // Truncated to local midnight today; this midnight is the base for today's slot times.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        boolean activeToday = reminder.isActiveOn(calendar);
        long timeToday = calendar.getTimeInMillis();
        // Days from today to the next dose day, as Reminder2 counts them. They are added to
        // today's midnight to get that day's midnight.
        Integer daysUntilNext = reminder.daysUntilNextDose(calendar);
        if (daysUntilNext == null) {
            return null;
        }
        calendar.add(Calendar.DATE, daysUntilNext);
        long nextTime = calendar.getTimeInMillis();

        long soonestTime = Long.MAX_VALUE;
        int rowId = -1;
        for (final Reminder trigger : triggers) {
            final long triggerTime = trigger.getTriggerSeconds() * 1000l;
            // Today's time is used only on an active day; otherwise 0 forces the next dose day.
            // For example, a slot at 08:00 with now at 09:30 on an active day has passed, so it
            // moves to 08:00 on the next dose day.
            long timestamp = activeToday ? atWallClock(timeToday, triggerTime) : 0;
            if (now > timestamp) {
                timestamp = atWallClock(nextTime, triggerTime);
            }
            // Keeps the earliest slot that is not in the past. Because the comparison is strict,
            // the first of two equal slots wins.
            if (now <= timestamp && timestamp < soonestTime) {
                soonestTime = timestamp;
                rowId = trigger.getRowId();
                result = true;
            }
        }

        if (alarmIntent != null && result == true) {
            // store the current trigger id
            alarmIntent.putExtra("rxpharmacy.reminder.EXTRA_ROW_ID", rowId);
        }

        return result ? soonestTime : null;
    }

    /**
     * Sets the clock fields on the given midnight instead of adding millis, so the wall-clock time
     * holds across daylight-saving shifts. For example, an offset of 30600000 ms is 30600 s, which
     * gives hour 8, minute 30, second 0; the milliseconds keep midnight's value.
     */
    private static long atWallClock(long midnight, long offsetMillis) {
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(midnight);
        final int secs = (int) (offsetMillis / 1000L);
        c.set(Calendar.HOUR_OF_DAY, secs / 3600);
        c.set(Calendar.MINUTE, (secs / 60) % 60);
        c.set(Calendar.SECOND, secs % 60);
        return c.getTimeInMillis();
    }

    /**
     * Returns the next dose time without touching any intent.
     */
    public static Long getNextDoseTime(Reminder2 reminder) {
        return computeNextDoseTime(null, reminder);
    }

    /**
     * Estimates how many days one refill lasts, with trigsPerDay doses on each day enabled in the
     * day flags. The first pass walks day indexes 0 to 6 and subtracts doses only for enabled days
     * from the start day on. The second pass removes whole weeks and then walks days from index 0
     * until the remainder is used up. The result is null when there are no slots or no dose count.
     */
    private static Integer computeCycleDays(Reminder2 reminder) {
        final ArrayList<Reminder> triggers = reminder.getDoseSlots();
        if (AppUtils.isEmptyCollection(triggers)) {
            return null;
        }
        Integer startDosePerRefill = reminder.getDosePerRefill();
        if (startDosePerRefill == null) {
            return null;
        }
        final int trigsPerDay = triggers.size();

        long start = reminder.getRefillStartTimeMillis();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start);
        // The start date becomes a 0–6 index, which is compared against the same day index whose
        // bit is tested with hasDayFlags.
        int startDay = Reminder2.toDayIndex(calendar);
        int startDaysLeft = 0;
        int totalDailyDose = 0;

        int day = 0;

        for (int i = 0; i < 7; i++) {
            int dayFlag = 1 << day;
            // Only days at or after the start day count toward the first, partial week;
            // totalDailyDose still adds every enabled day, so it ends as a weekly total.
            boolean include = day >= startDay;
            if (reminder.hasDayFlags(dayFlag)) {

                totalDailyDose += trigsPerDay;

                if (startDosePerRefill > 0 && include) {
                    startDosePerRefill -= trigsPerDay;
                    startDaysLeft += 1;
                }
            }

            // for next iteration
            day = (day + 1) % 7;
        }

        // Whole weeks covered by the remaining doses; zero when nothing remains or no day is
        // enabled.
        int weeks = (startDosePerRefill <= 0 || totalDailyDose <= 0) ? 0 : (startDosePerRefill / totalDailyDose);
        int daysLeft = startDosePerRefill - (totalDailyDose * weeks);
        int extraDays = 0;
        day = 0;
        for (int i = 0; i < 7; i++) {
            if (daysLeft > 0) {
                int dayFlag = 1 << day;
                if (reminder.hasDayFlags(dayFlag)) {
                    daysLeft -= trigsPerDay;
                }
            }
            if (daysLeft <= 0) {
                break;
            }
            day = (day + 1) % 7;
            ++extraDays;
        }

        // Example: 3 slots on all 7 days, 33 doses, start day index 5. The first pass uses days 5
        // and 6, leaving 27 and startDaysLeft 2, with a weekly total of 21. Then weeks = 1 and
        // daysLeft = 6. Day 0 leaves 3 and counts as one extra day; day 1 reaches 0 and breaks.
        // The cycle is 7 + 2 + 1 = 10.
        int cycleDays = (weeks * 7) + startDaysLeft + extraDays;
        // A non-positive result is only logged; computeRefillSchedule then returns null.
        if (cycleDays <= 0) {
            Integer dose =  reminder.getDosePerRefill();
            int trigs = triggers.size();
            AppLogger.getInstance().warn("RxAlarmReceiver", "Invalid days in cycle: " + cycleDays +
                " dosePerRefill: " + dose + " start: " + start + " triggersSize: " + trigs);
        }
        return cycleDays;
    }

    /**
     * Places the refill reminder at the end of the current cycle, counted from the refill start.
     * For example, with a 10-day cycle and 23 days since start, dayInCycle = 23 % 10 + 1 = 4 and
     * daysUntil = 6. The trigger is local midnight six days from today plus the refill time of
     * day.
     */
    public static AlarmSchedule computeRefillSchedule(Reminder2 reminder) {
        final Integer cycleDays = computeCycleDays(reminder);
        if (cycleDays == null || cycleDays <= 0) {
            return null;
        }

        final long now = System.currentTimeMillis();
        final long start = reminder.getRefillStartTimeMillis();
        final long last = now - start;
        // Elapsed days come from the raw millisecond difference, truncated, not from calendar
        // dates.
        final long daysSinceStart = TimeUnit.MILLISECONDS.toDays(last);
        final long dayInCycle = (daysSinceStart % cycleDays) + 1;
        int daysUntil = (int)(cycleDays - dayInCycle);

        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, daysUntil);
        long timeOfDay = calendar.getTimeInMillis();
        final Integer refillTriggerSeconds = reminder.getRefillTriggerSeconds();
        long timeOfDayAdjusted = atWallClock(timeOfDay, refillTriggerSeconds * 1000l);

        final AlarmSchedule schedule = new AlarmSchedule();
        schedule.setTriggerTime(timeOfDayAdjusted);
        schedule.setCycleDays(cycleDays);
        return schedule;
    }

    /**
     * Each call replaces any pending dose alarm for this reminder, because the same action,
     * request code 0 and FLAG_UPDATE_CURRENT yield the same PendingIntent.
     */
    public static void scheduleDoseAlarm(Context context, Reminder2 reminder) {
        if (reminder == null || context == null) {
            return;
        }
        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr == null) {
            return;
        }
        final String id = reminder.getReminderId();
        if (TextUtils.isEmpty(id)) {
            return;
        }
        final Intent intent = new Intent(context, RxAlarmReceiver.class);
        intent.setAction("rxpharmacy.reminder.DOSE_REMINDER_ACTION." + id);
        // add extra with the actual reminder data in a bundle
        final Bundle bundle = new Bundle();
        bundle.putParcelable("rxpharmacy.reminder.EXTRA_REMINDER_DATA", reminder);
        intent.putExtra("rxpharmacy.reminder.EXTRA_REMINDER_BUNDLE", bundle);

        // Also writes the chosen slot's row id into this intent, which is why the PendingIntent is
        // created only afterwards.
        final Long timestamp = computeNextDoseTime(intent, reminder);
        if (timestamp == null) {
            return;
        }
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.setExact(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);
    }

    public static void scheduleRefillAlarm(Context context, Reminder2 reminder) {
        if (reminder == null || context == null) {
            return;
        }
        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr == null) {
            return;
        }
        // Switching refill off removes any pending refill alarm instead of scheduling one.
        if (!reminder.isRefillActive()) {
            cancelRefillAlarm(context, reminder);
            return;
        }
        final String reminderId = reminder.getReminderId();
        if (TextUtils.isEmpty(reminderId)) {
            return;
        }
        final Intent intent = new Intent(context, RxAlarmReceiver.class);
        intent.setAction("rxpharmacy.reminder.REFILL_REMINDER_ACTION." + reminderId);

        // add extra with the actual reminder data in a bundle
        final Bundle bundle = new Bundle();
        bundle.putParcelable("rxpharmacy.reminder.EXTRA_REMINDER_DATA", reminder);
        intent.putExtra("rxpharmacy.reminder.EXTRA_REMINDER_BUNDLE", bundle);

        final AlarmSchedule schedule = computeRefillSchedule(reminder);
        if (schedule == null) {
            return;
        }
        final Long timestamp = schedule.getTriggerTime();
        if (timestamp == null) {
            return;
        }
        final Calendar lead = Calendar.getInstance();
        lead.setTimeInMillis(timestamp);
        // Moves the alarm earlier by the reminder's days-before setting. For example, day 10 at
        // 09:00 with 2 days before becomes day 8 at 09:00.
        lead.add(Calendar.DATE, -reminder.getRemindDaysBeforeRefill());
        Long advanced = lead.getTimeInMillis();
        final long now = System.currentTimeMillis();
        // A lead time in the past is pushed forward by whole cycles until it reaches the future.
        // For example, with a 10-day cycle and a lead time 3 days ago, one step puts it 7 days
        // ahead.
        while (advanced < now) {
            // cycle means in n days, so not advanceDays but cycleDays
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(advanced);
            calendar.add(Calendar.DATE, schedule.cycleDays);
            advanced = calendar.getTimeInMillis();
        }
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.setExact(AlarmManager.RTC_WAKEUP, advanced, pendingIntent);
    }

}
