/*
 * Deletes each given reminder from the database on a background thread and reloads the profile
 * once after all deletions. It then tells an optional listener, on the main thread, that the work
 * is done.
 */
package app.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import app.db.NewsReminderDao;
import app.db.RxDatabaseHelper;

import loaders.ProfileLoader;

import app.model.Reminder2;

public class ReminderSaveTask extends AsyncTask<Reminder2, Void, Void> {
    public interface DoneListener {
        void onDone();
    }

    private Context context;
    /**
     * May be null, in which case onPostExecute finishes without a callback.
     */
    private DoneListener listener;

    public ReminderSaveTask(Context aContext, DoneListener aListener) {
        context = aContext.getApplicationContext();
        listener = aListener;
    }

    @Override
    protected Void doInBackground(Reminder2... aReminders) {
        // An empty call returns at once, but onPostExecute still runs, so the listener is notified
        // even when nothing was deleted.
        if (aReminders == null || aReminders.length <= 0) {
            return null;
        }

        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        for (Reminder2 reminder : aReminders) {
            NewsReminderDao.deleteReminder(context, db, reminder);
        }
        ProfileLoader.load(context);

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        if (listener != null) {
            listener.onDone();
        }
    }
}
