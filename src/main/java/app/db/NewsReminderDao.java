/*
 * Stores and loads news articles, news categories and medication reminders in SQLite through
 * static helpers, each taking an open database from the caller. A reminder is one row in Reminder
 * plus child rows in DoseReminderTrigger, linked by ReminderId. Reading reminders needs the stored
 * Pharmacy from PharmacyDao, because each reminder takes the pharmacy's primary color. Saving a
 * reminder rewrites all of its trigger rows. Deleting one also cancels its alarms through
 * RxAlarmReceiver. This class starts no transactions, so grouping calls into one atomic unit is up
 * to the caller.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.reminder.RxAlarmReceiver;

import java.util.ArrayList;

import app.model.Article;
import app.model.Category;
import app.model.Pharmacy;
import app.model.Reminder;
import app.model.Reminder2;
import app.ui.AppUtils;

public class NewsReminderDao {

    /**
     * 30 days × 24 h × 3600 s × 1000 ms = 2,592,000,000 ms, which is above the int range, so the L
     * suffix is required.
     */
    private static final long ONE_MONTH_IN_MILLIS = 2592000000L; // Older News Articles will be deleted

    /**
     * Builds a Reminder2 from the cursor's current row, gives it the pharmacy color, then attaches
     * its dose slots from DoseReminderTrigger, earliest time of day first; the caller's cursor is
     * neither moved nor closed here.
     */
    private static Reminder2 readReminder(final SQLiteDatabase db, final Pharmacy pharmacy, final Cursor cursor) {
        final Reminder2 reminder = new Reminder2(cursor);

        reminder.setColor(pharmacy.getPrimaryColor());

        final String reminderId = reminder.getReminderId();
        // With no id there is nothing to match triggers on, so the reminder is returned colored
        // but with its dose slots never set.
        if (TextUtils.isEmpty(reminderId)) {
            return reminder;
        }

        final String[] testArgs = new String[]{reminderId};
        final ArrayList<Reminder> dailyReminders = new ArrayList<Reminder>();
        Cursor reminderCursor = null;
        try {
            reminderCursor = db.query("DoseReminderTrigger", null, "ReminderId = ?", testArgs, null, null, "TriggerSecondsFromMidnight ASC");
            while (reminderCursor.moveToNext()) {
                dailyReminders.add(new Reminder(reminderCursor));
            }
        }
        finally {
            // Closing in finally releases the trigger cursor even if a Reminder constructor
            // throws; the null check covers a query that threw before assigning it.
            if (reminderCursor != null) {
                reminderCursor.close();
            }
        }

        reminder.setDoseSlots(dailyReminders);

        return reminder;
    }

    /**
     * Removes every trigger row for the reminder's id; saveReminder calls this before inserting
     * the current slots, so a slot removed from the reminder does not survive in the table.
     */
    public static void deleteReminderTriggers(final SQLiteDatabase db, final Reminder2 reminder) {
        if (reminder == null) {
            return;
        }
        db.delete("DoseReminderTrigger", "ReminderId = ?", new String[]{ reminder.getReminderId() });
    }

    public static void deleteCategories(final SQLiteDatabase db) {
        db.delete("NewsCategory", null, null);
    }

    /**
     * Deletes articles with CreatedMillis at or before now minus 30 days; for example, with now =
     * 5,000,000,000 the cutoff is 2,408,000,000, so an article created at 2,408,000,000 is
     * removed.
     */
    public static void deleteOldArticles(final SQLiteDatabase db) {
        final String createdMillisCondition = "CreatedMillis <= ?";
        final long oldestMillis = System.currentTimeMillis() - ONE_MONTH_IN_MILLIS;
        final String[] deleteArgs = new String[]{"" + oldestMillis};
        db.delete("NewsArticle", createdMillisCondition, deleteArgs);
    }

    /**
     * Only when both the reminder and its id are non-empty does this delete the Reminder row and
     * its triggers and cancel its alarms; otherwise nothing, not even the alarm cancel, happens.
     */
    public static void deleteReminder(final Context context, final SQLiteDatabase db, final Reminder2 reminder) {
        if (reminder == null) {
            return;
        }
        final String reminderId = reminder.getReminderId();
        if (TextUtils.isEmpty(reminderId)) {
            return;
        }

        db.delete("Reminder", "ReminderId = ?", new String[]{ reminder.getReminderId() });
        db.delete("DoseReminderTrigger", "ReminderId = ?", new String[]{ reminderId });
        RxAlarmReceiver.cancelAlarms(context, reminder);
    }

    /**
     * An empty or null categoryId leaves the WHERE clause out, so every article is returned;
     * either way the newest come first.
     */
    public static ArrayList<Article> getArticles(final SQLiteDatabase db, final String categoryId) {

        final ArrayList<Article> articles = new ArrayList<Article>();
        String selection = null;
        String[] selectionArgs = null;
        if (!TextUtils.isEmpty(categoryId)) {
            selection = "CategoryId = ?";
            selectionArgs = new String[]{ categoryId };
        }
        Cursor cursor = null;
        try {
            cursor = db.query("NewsArticle", null, selection, selectionArgs, null, null, "CreatedMillis DESC");
            while (cursor.moveToNext()) {
                articles.add(new Article(cursor));
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return articles;
    }

    /**
     * Returns all categories sorted by Name, or an empty list when the table is empty.
     */
    public static ArrayList<Category> getCategories(final SQLiteDatabase db) {

        final ArrayList<Category> categories = new ArrayList<Category>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM NewsCategory ORDER BY Name ASC", null);
            while (cursor.moveToNext()) {
                final Category category = new Category(cursor);
                categories.add(category);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return categories;
    }

    /**
     * Returns null, not an empty list, when no Pharmacy row exists, because readReminder needs its
     * color; each reminder row then triggers one more query for its dose slots while this cursor
     * is still open.
     */
    public static ArrayList<Reminder2> getReminders(final SQLiteDatabase db) {

        final Pharmacy pharmacy = PharmacyDao.getPharmacy(db);
        if (pharmacy == null) {
            return null;
        }
        final ArrayList<Reminder2> reminders = new ArrayList<Reminder2>();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM Reminder", null);
            while (cursor.moveToNext()) {
                reminders.add(readReminder(db, pharmacy, cursor));
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return reminders;

    }

    public static void deleteArticle(final SQLiteDatabase db, final Article article) {

        if (article == null) {
            return;
        }
        final ContentValues cv = article.toContentValues();
        DbUpsert.upsert(db, "NewsArticle", cv, "ArticleId = ?", new String[]{article.getArticleId()});
    }

    public static void deleteCategory(final SQLiteDatabase db, final Category category) {

        if (category == null) {
            return;
        }
        final ContentValues cv = category.toContentValues();
        DbUpsert.upsert(db, "NewsCategory", cv, "CategoryId = ?", new String[]{category.getCategoryId()});
    }

    /**
     * Upserts the reminder row, then replaces its triggers by deleting them all and inserting each
     * current slot, so the stored triggers match doseSlots exactly.
     */
    public static void saveReminder(final Context context, final SQLiteDatabase db, final Reminder2 reminder) {

        if (reminder == null) {
            return;
        }

        final ArrayList<Reminder> doseSlots = reminder.getDoseSlots();
        if (AppUtils.isEmptyCollection(doseSlots)) {
            // A reminder without dose slots is removed instead of saved
            deleteReminder(context, db, reminder);
            return;
        }

        final ContentValues cv = reminder.toContentValues();
        DbUpsert.upsert(db, "Reminder", cv, "ReminderId = ?", new String[]{ reminder.getReminderId() });

        deleteReminderTriggers(db, reminder);
        // Null entries in the list are skipped by insertTrigger rather than failing.
        for (final Reminder dailyReminder : doseSlots) {
            insertTrigger(db, dailyReminder);
        }
    }

    private static void insertTrigger(final SQLiteDatabase db, final Reminder trigger) {
        if (trigger == null) {
            return;
        }
        final ContentValues cv = trigger.toContentValues();
        // With CONFLICT_REPLACE, a row that breaks a unique constraint replaces the existing row
        // instead of making the insert fail.
        db.insertWithOnConflict("DoseReminderTrigger", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
