/*
 * Saves each given reminder to the database on a background thread and reloads the profile once
 * after the whole batch, not once per reminder; a null or empty argument list does nothing.
 */
package app.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import app.db.NewsReminderDao;
import app.db.RxDatabaseHelper;

import loaders.ProfileLoader;

import app.model.Reminder2;

public class ReminderUpdateTask extends AsyncTask<Reminder2, Void, Void> {
    private Context context;

    public ReminderUpdateTask(Context aContext) {
        context = aContext.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Reminder2... aReminders) {
        // Returning early also skips the profile reload.
        if (aReminders == null || aReminders.length <= 0) {
            return null;
        }

        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        for (Reminder2 reminder : aReminders) {
            NewsReminderDao.saveReminder(context, db, reminder);
        }
        ProfileLoader.load(context);

        return null;
    }
}
