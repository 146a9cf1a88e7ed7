/*
 * Drives the reminder screens end to end under Robolectric: tests create reminders through the
 * real add and edit activities, or through the reminder classes directly, then check the list
 * rows, the alarms held by the shadow AlarmManager, and the notifications posted when those alarms
 * are fired. The helpers at the bottom do the repeated UI work. addReminder opens the list for
 * pharmacy 1001, goes from the empty state's button to the add screen, and waits until exactly one
 * row shows. pickDoseTime and setTime drive the time picker fragment. The reminders and list
 * fields are set only by openReminders and are read by rowText, swipeLeft and the empty-state
 * waits, so a test must open the list before using them.
 */
package com.teltarel.rxpharmacy.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Steps.next;
import static testsupport.Steps.shows;
import static testsupport.Steps.text;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import app.db.NewsReminderDao;
import app.db.PharmacyDao;
import app.db.RxDatabaseQueries;
import app.model.Account2;
import app.model.Reminder2;
import app.task.JsonImportTask;
import app.task.ReminderUpdateTask;
import app.ui.TimePickerFragment;
import testsupport.Steps;
import testsupport.StubService;
import testsupport.Ui;

@RunWith(RobolectricTestRunner.class)
public class ReminderScreensTest {

    /**
     * JUnit applies the rule around every test method of the class.
     */
    @Rule
    public StubService service = new StubService();

    /**
     * Robolectric's application context, used for the alarm and notification services and for the
     * files and preferences written in the import test.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by openReminders and null until then; rowText, swipeLeft and the empty-state waits throw
     * a NullPointerException if used before it.
     */
    private ReminderActivity reminders;
    private RecyclerView list;

    /**
     * Opens ReminderActivity through Steps.open and keeps its RecyclerView, which later assertions
     * read child by child.
     */
    private void openReminders() {
        reminders = Steps.open(ReminderActivity.class, null);
        list = reminders.findViewById(R.id.recycler_view);
    }

    /**
     * The pharmacy is chosen before the activity is opened, so the list starts with pharmacy 1001
     * already in place.
     */
    private void openRemindersOfPharmacy() {
        Steps.choosePharmacy("1001");
        openReminders();
    }

    @Test
    public void addedDoseReminderIsListedAndItsAlarmSet() {
        addReminder("Lisinopril 10 mg");

        // addReminder saves one reminder, so this must be the dose alarm armed by that save.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull(alarm);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // The trigger time is read in the default time zone, the same one Calendar.getInstance
        // uses, so 8 and 30 match the 08:30 picked in addReminder.
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The trigger must lie after now, so on a run after 08:30 the armed time has to fall on a
        // later day.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());

        // Row 0 is the only row, because addReminder waits for exactly one child.
        assertEquals("Lisinopril 10 mg", rowText(0, R.id.dose_message));
        assertEquals("Every day", rowText(0, R.id.days_of_week));
        assertEquals("1 dose a day", rowText(0, R.id.number_of_doses));
    }

    @Test
    public void firedDoseAlarmPostsNotificationThatOpensReminders() throws Exception {
        addReminder("Metformin 500 mg");
        // Sending the alarm's PendingIntent does what the system does when the alarm is due;
        // Ui.idle then lets the receiver and what it posts run.
        alarms().getNextScheduledAlarm().operation.send();
        Ui.idle();

        // posted skips group summaries, so this is the notification of the dose itself.
        Notification dose = posted("rxpharmacy.reminder.DOSE_REMINDER_CHANNEL_ID");
        assertEquals("Metformin 500 mg", shadowOf(dose).getContentText().toString());
        // the next dose is armed again
        assertNotNull(alarms().getNextScheduledAlarm());

        // Sending the content intent acts as a tap on the notification; the started activity must
        // be the reminder list, with the dose action set.
        dose.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReminderActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("app_dose_reminder", opened.getAction());
    }

    @Test
    public void rowOpensEditorThatUpdatesReminderAndArmsItsRefill() throws Exception {
        addReminder("Atorvastatin");
        list.getChildAt(0).performClick();
        UpdateReminderActivity edit = next(UpdateReminderActivity.class);
        EditText name = edit.findViewById(R.id.dose_message);
        // The editor fills its fields after it opens, so the test waits for the saved name before
        // changing anything.
        Ui.waitUntil("reminder shown", () -> "Atorvastatin".equals(name.getText().toString()));

        // Unchecking Sunday leaves Monday to Saturday, which is the days text expected on the row
        // afterwards.
        name.setText("Atorvastatin 20 mg");
        ((CheckBox) edit.findViewById(R.id.sunday_button)).setChecked(false);
        ((CompoundButton) edit.findViewById(R.id.refill_switch)).setChecked(true);
        ((EditText) edit.findViewById(R.id.refill_message)).setText("Refill Atorvastatin");
        // The start date button shows a DatePickerDialog in a fragment tagged DATE_FRAG_TAG;
        // pressing its positive button unchanged accepts the date it opened with.
        edit.findViewById(R.id.start_date_button).performClick();
        // Idling lets the fragment transaction run, so findFragmentByTag below can find the
        // dialog.
        Ui.idle();
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) edit.getSupportFragmentManager()
                .findFragmentByTag("rxpharmacy.common.DATE_FRAG_TAG")).getDialog();
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refill time uses the same TIME_FRAG_TAG picker as dose times; the 18:00 set here is
        // checked against the refill alarm below.
        edit.findViewById(R.id.refill_time_button).performClick();
        setTime(edit, 18, 0);
        ((EditText) edit.findViewById(R.id.dose_per_refill)).setText("30");
        ((Spinner) edit.findViewById(R.id.days_before_spinner)).setSelection(2);
        // Saving finishes the editor and only then updates the list, so the two are awaited in
        // that order.
        edit.findViewById(R.id.edit_button).performClick();
        Ui.waitUntil("updated", edit::isFinishing);

        Ui.waitUntil("list updated", () -> "Atorvastatin 20 mg".equals(rowText(0, R.id.dose_message)));
        assertEquals("Mon, Tue, Wed, Thu, Fri, Sat", rowText(0, R.id.days_of_week));
        assertTrue(list.getChildAt(0).findViewById(R.id.refill).isShown());
        // One row is still listed, so the edit changed the reminder in place rather than adding a
        // second one.
        assertEquals(1, list.getAdapter().getItemCount());

        ShadowAlarmManager.ScheduledAlarm refill = null;
        // Dose and refill alarms are both scheduled, so the refill alarm is picked by the action
        // of the intent saved in its PendingIntent; if several match, the last one wins.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().contains("REFILL_REMINDER_ACTION")) {
                refill = alarm;
            }
        }
        assertNotNull(refill);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(refill.triggerAtTime);
        assertEquals(18, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(refill.triggerAtTime > System.currentTimeMillis());
        // Firing the refill alarm must post the refill message on the refill channel.
        refill.operation.send();
        Ui.idle();
        assertEquals("Refill Atorvastatin", shadowOf(posted("rxpharmacy.reminder.REFILL_REMINDER_CHANNEL_ID")).getContentText().toString());
    }

    /**
     * Worked case: one dose slot and 2 doses per refill make a 2-day supply starting now, while
     * the reminder asks for 7 days' notice. Counting 7 days back from a refill due in 2 gives a
     * time in the past, yet the assertion requires the armed alarm to be in the future.
     */
    @Test
    public void refillLeadLongerThanItsCycleArmsAFutureAlarm() {
        Reminder2 reminder = new Reminder2();
        reminder.addDoseSlot(8, 0);
        reminder.setDosePerRefill(2);
        reminder.setRefillStartTimeMillis(System.currentTimeMillis());
        reminder.setRemindDaysBeforeRefill(7);
        reminder.setRefillTriggerTime(9, 15);
        reminder.setRefillActive(true);
        // The receiver's static scheduler is called directly, with no screen, so only the alarm
        // computation is exercised.
        RxAlarmReceiver.scheduleRefillAlarm(app, reminder);
        assertTrue(alarms().getNextScheduledAlarm().triggerAtTime > System.currentTimeMillis());
    }

    @Test
    public void swipedReminderIsDeletedWithItsAlarms() {
        addReminder("Amlodipine");
        View row = list.getChildAt(0);
        swipeLeft(row);
        // The swipe asks for confirmation in an AlertDialog; swipeLeft returns only once a dialog
        // exists.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // After the confirmation, the empty state returns, the adapter is empty, and no alarm of
        // the deleted reminder remains.
        Ui.waitUntil("empty state", () -> reminders.findViewById(R.id.empty_state).isShown());
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void editorDeletesReminderAndCloses() {
        addReminder("Omeprazole");
        list.getChildAt(0).performClick();
        UpdateReminderActivity edit = next(UpdateReminderActivity.class);
        Ui.waitUntil("reminder shown", () -> "Omeprazole".equals(text(edit, R.id.dose_message)));
        // clickMenuItem returns true only if the activity handled the item, so an unhandled delete
        // action fails here.
        assertTrue(shadowOf(edit).clickMenuItem(R.id.action_delete));
        Steps.dialog("confirmation").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The editor closes first; the list behind it then shows its empty state.
        Ui.waitUntil("closed", edit::isFinishing);
        Ui.waitUntil("empty state", () -> reminders.findViewById(R.id.empty_state).isShown());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void reminderWithoutDaysIsRefused() {
        Steps.choosePharmacy("1001");
        AddReminderActivity add = Steps.open(AddReminderActivity.class, null);
        ((EditText) add.findViewById(R.id.dose_message)).setText("Vitamin D");
        // Unchecking all seven day boxes leaves the reminder with no day to fire on.
        for (int id : new int[]{R.id.sunday_button, R.id.monday_button, R.id.tuesday_button, R.id.wednesday_button,
                R.id.thursday_button, R.id.friday_button, R.id.saturday_button}) {
            ((CheckBox) add.findViewById(id)).setChecked(false);
        }
        // A dose time is picked so that the missing days are the only reason for the refusal.
        pickDoseTime(add, 9, 0);
        add.findViewById(R.id.edit_button).performClick();
        Ui.idle();

        // The add screen stays open and shows dose_days_missing, while nothing reaches the alarms
        // or the database.
        assertFalse(add.isFinishing());
        assertTrue(shows(add, R.string.dose_days_missing));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(NewsReminderDao.getReminders(Steps.db()).isEmpty());
    }

    @Test
    public void appStartArmsSavedRemindersAgain() {
        Steps.choosePharmacy("1001");
        Reminder2 reminder = new Reminder2();
        reminder.setDoseMessage("Levothyroxine");
        reminder.addDoseSlot(7, 0);
        // Saving through ReminderUpdateTask stores the reminder without arming it, as the empty
        // alarm list below confirms.
        new ReminderUpdateTask(app).execute(reminder);
        Ui.waitUntil("saved", () -> !NewsReminderDao.getReminders(Steps.db()).isEmpty());
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // the work that PocketRxApplication enqueues at start
        Robolectric.setupService(ReminderIntentService.class).onHandleWork(new Intent());
        // Handling the work of ReminderIntentService must have armed the 07:00 reminder saved
        // above.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms().getNextScheduledAlarm().triggerAtTime);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void remindersAndSettingsOfEarlierInstallAreImported() throws Exception {
        // The refill date in the file is today. Month is written 1-based while Calendar.MONTH
        // counts from 0, hence the +1; for example, March is written as 3, not 2.
        Calendar today = Calendar.getInstance();
        // The pharmacy file goes under the cache directory and the reminders file under the files
        // directory; write creates the legacy folders first.
        write(new File(app.getCacheDir(), "legacy/pharmacy.json"), "{\"identifier\": \"1001\"}");
        write(new File(app.getFilesDir(), "legacy/reminders.json"), "{\"reminders\": [{\"Title\": \"Warfarin 5 mg\","
                + " \"Schedule\": [{\"Hour\": 20, \"Minute\": 15}], \"Refill\": {\"IsEnabled\": true, \"Hour\": 9,"
                + " \"Minute\": 0, \"Year\": " + today.get(Calendar.YEAR) + ", \"Month\": " + (today.get(Calendar.MONTH) + 1)
                + ", \"Day\": " + today.get(Calendar.DAY_OF_MONTH) + ", \"DaysBefore\": 3, \"DosesPerRefill\": 30}}]}");
        // commit writes the preferences synchronously, so they are stored before the import task
        // reads them.
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("terms_accepted", true)
                .putString("preferred_locations", "L100")
                .putString("registered_user", "{\"UserToken\": \"t0k3n\", \"email\": \"pat@example.com\","
                        + " \"accountDetails\": {\"accountIdentifier\": \"A1\"}}")
                .commit();

        // The import runs in the background, so the database is polled; getReminders is checked
        // for null as well as for emptiness while the import has not finished.
        new JsonImportTask(app).execute();
        SQLiteDatabase db = Steps.db();
        Ui.waitUntil("imported", () -> NewsReminderDao.getReminders(db) != null && !NewsReminderDao.getReminders(db).isEmpty());
        openReminders();
        Ui.waitUntil("listed", () -> list.isShown() && list.getChildCount() == 1);
        assertEquals("Warfarin 5 mg", rowText(0, R.id.dose_message));
        assertTrue(list.getChildAt(0).findViewById(R.id.refill).isShown());
        // The imported reminder has one dose slot and an enabled refill, giving the two expected
        // alarms.
        assertEquals(2, alarms().getScheduledAlarms().size());

        // The import also moves terms acceptance, the preferred location, and the registered
        // user's token and account id from the preferences into the database.
        app.model.Pharmacy pharmacy = PharmacyDao.getPharmacy(db);
        assertTrue(pharmacy.isAcceptedTermsOfService());
        assertEquals("L100", pharmacy.getDefaultLocationId());
        Account2 account = RxDatabaseQueries.loadAccount(db);
        assertEquals("A1", account.getAccountId());
        assertEquals("t0k3n", account.getUserToken());
    }

    /**
     * Creates missing parent directories first; Files.write with no options creates the file or
     * replaces its content.
     */
    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Adds an every-day reminder at 08:30 through the empty state's button and the add screen. */
    private void addReminder(String medication) {
        openRemindersOfPharmacy();
        // The list starts empty, so the empty state and its button must show before the add screen
        // can be reached.
        Ui.waitUntil("empty state", () -> reminders.findViewById(R.id.empty_state).isShown());
        reminders.findViewById(R.id.emptyStateButton).performClick();
        AddReminderActivity add = next(AddReminderActivity.class);
        ((EditText) add.findViewById(R.id.dose_message)).setText(medication);
        // Only the time is set; the day boxes keep the add screen's defaults, which the first test
        // expects to read Every day.
        pickDoseTime(add, 8, 30);
        add.findViewById(R.id.edit_button).performClick();
        Ui.waitUntil("saved", add::isFinishing);
        // Waiting for exactly one child is what lets callers read row 0.
        Ui.waitUntil("listed", () -> list.isShown() && list.getChildCount() == 1);
    }

    /**
     * Returns the first notification on the given channel that is not a group summary. If none
     * exists, it throws an AssertionError naming the channel instead of returning null.
     */
    private Notification posted(String channel) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (!n.isGroupSummary() && channel.equals(n.getChannelId())) {
                return n;
            }
        }
        throw new AssertionError("nothing posted on " + channel);
    }

    /**
     * position counts laid-out children of the RecyclerView, not adapter positions.
     */
    private String rowText(int position, int id) {
        return text(list.getChildAt(position), id);
    }

    /**
     * The shadow records each alarm set on the application's AlarmManager, so tests can inspect
     * and fire them.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Drags the row leftwards across the list with the finger, as ItemTouchHelper expects. */
    private void swipeLeft(View row) {
        // The list is laid out first so the row's top and height hold real values.
        Steps.layOut(list);
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // The finger goes down at x 1000 and moves left in 50-pixel steps to x 50, each event 50
        // ms after the last. At x 950 the event time is down + 50, at x 50 it is down + 950, and
        // ACTION_UP comes at down + 1000.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1000, y, 0));
        for (int x = 950; x >= 50; x -= 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + (1000 - x), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 50, y, 0));
        // Returns only once a dialog exists, so callers can take ShadowDialog.getLatestDialog
        // straight away.
        Ui.waitUntil("swipe confirmed", () -> ShadowDialog.getLatestDialog() != null);
    }

    /**
     * The add-dose button opens the time picker; setTime then sets and confirms it.
     */
    private static void pickDoseTime(Activity editor, int hour, int minute) {
        editor.findViewById(R.id.add_dose_button).performClick();
        setTime(editor, hour, minute);
    }

    /**
     * Idles so the picker fragment has been added, finds it by TIME_FRAG_TAG, sets the time on its
     * TimePickerDialog and confirms. If no picker is showing, the lookup returns null and
     * picker.getDialog throws. The final idle lets the screen handle the chosen time before the
     * caller continues.
     */
    private static void setTime(Activity editor, int hour, int minute) {
        Ui.idle();
        TimePickerFragment picker = (TimePickerFragment) ((androidx.fragment.app.FragmentActivity) editor)
                .getSupportFragmentManager().findFragmentByTag("rxpharmacy.common.TIME_FRAG_TAG");
        TimePickerDialog dialog = (TimePickerDialog) picker.getDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
    }
}
