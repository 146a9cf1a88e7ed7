package acceptConsent;

import android.content.Context;

import java.util.ArrayList;

import app.db.NewsReminderDao;
import app.db.RxDatabaseHelper;
import app.model.Reminder2;
import loaders.DataLoader;

/**
 * Loads the saved reminders, and loads them again when the tasks that save and delete reminders
 * report the change (through ProfileLoader.load).
 */
public class ReminderLoader extends DataLoader<ArrayList<Reminder2>> {

    public ReminderLoader(Context context) {
        super(context);
    }

    @Override
    public ArrayList<Reminder2> loadInBackground() {
        return NewsReminderDao.getReminders(RxDatabaseHelper.getInstance(getContext()).getReadableDatabase());
    }
}
