/*
 * Background job that re-arms the dose and refill alarms of every reminder stored in the app
 * database, using RxAlarmReceiver's schedulers. RxAlarmReceiver enqueues it when a fired alarm's
 * reminder can't be unparcelled; the contents of the intent are not read.
 */
package com.teltarel.rxpharmacy.reminder;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import app.db.NewsReminderDao;
import app.db.RxDatabaseHelper;
import androidx.core.app.JobIntentService;
import app.model.Reminder2;
import app.ui.AppUtils;

import java.util.ArrayList;

public class ReminderIntentService extends JobIntentService {

    public static void enqueueWork(Context context, Intent work) {
        // Every enqueue uses job id 1842, since JobIntentService expects one fixed id per service
        // class.
        enqueueWork(context, ReminderIntentService.class, 1842, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        final Context context = getApplicationContext();
        final RxDatabaseHelper dbHelper = RxDatabaseHelper.getInstance(context);
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final ArrayList<Reminder2> reminders = NewsReminderDao.getReminders(db);
        // With no stored reminders there is nothing to schedule.
        if (AppUtils.isEmptyCollection(reminders)) {
            return;
        }
        for (Reminder2 reminder2 : reminders) {
            RxAlarmReceiver.scheduleDoseAlarm(context, reminder2);
            RxAlarmReceiver.scheduleRefillAlarm(context, reminder2);
        }
    }
}
