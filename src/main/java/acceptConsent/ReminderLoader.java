package acceptConsent;

import android.content.Context;

import java.util.ArrayList;

import app.db.NewsReminderDao;
import app.db.RxDatabaseHelper;
import app.model.Reminder2;
import loaders.DataLoader;
import loaders.ProfileLoader;

/**
 * Loads the saved reminders. The tasks that save and delete reminders report the change through
 * ProfileLoader, so this loader loads again whenever ProfileLoader is told of a change.
 */
public class ReminderLoader extends DataLoader<ArrayList<Reminder2>> {

    // Registered among the started ProfileLoaders only to pass their change reports on; it loads
    // nothing itself.
    private final ProfileLoader profileChanges;

    public ReminderLoader(Context context) {
        super(context);
        profileChanges = new ProfileLoader(context) {
            @Override
            protected void onForceLoad() {
            }

            @Override
            public void onContentChanged() {
                ReminderLoader.this.onContentChanged();
            }
        };
    }

    @Override
    protected void onStartLoading() {
        profileChanges.startLoading();
        super.onStartLoading();
    }

    @Override
    protected void onReset() {
        super.onReset();
        profileChanges.reset();
    }

    @Override
    public ArrayList<Reminder2> loadInBackground() {
        return NewsReminderDao.getReminders(RxDatabaseHelper.getInstance(getContext()).getReadableDatabase());
    }
}
