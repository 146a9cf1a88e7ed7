/*
 * Sets up the shared reminder editor for changing an existing reminder. startEditing launches it
 * with the reminder id as an extra, and onPreInit copies that id into the inherited reminderId
 * field. Once the reminder is loaded, onReminderLoaded fills the inherited form widgets from it.
 * Deleting is allowed and goes through DeleteReminderHelper, which closes this screen when the
 * delete task finishes.
 */
package com.teltarel.rxpharmacy.reminder;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.pocketrx.family_drug20160922095111.R;

import app.analytics.contexts.ReminderEventData;
import app.analytics.events.AppEvent;
import app.analytics.events.Page;
import app.model.Reminder2;
import app.reminder.EditReminderActivity;
import app.telemetry.AnalyticsTracker;

public class UpdateReminderActivity extends EditReminderActivity {

    @Override
    protected int getContentLayoutRes() {
        return R.string.update_reminder_title;
    }

    @Override
    protected int getEditButtonTextRes() {
        return R.string.update;
    }

    @Override
    protected void onPreInit() {
        super.onPreInit();

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // Set to null when the extra is absent; left unchanged only when there is no intent at
        // all.
        reminderId = intent.getStringExtra("rxpharmacy.reminder.EXTRA_REMINDER_ID");
    }

    @Override
    protected void onReminderLoaded() {
        super.onReminderLoaded();

        // Nothing is filled in if loading produced no reminder.
        if (reminder == null) {
            return;
        }
        doseMessage.setText(reminder.getDoseMessage());
        sundayBox.setChecked(reminder.isSunday());
        mondayBox.setChecked(reminder.isMonday());
        tuesdayBox.setChecked(reminder.isTuesday());
        wednesdayBox.setChecked(reminder.isWednesday());
        thursdayBox.setChecked(reminder.isThursday());
        fridayBox.setChecked(reminder.isFriday());
        saturdayBox.setChecked(reminder.isSaturday());
        refillSwitch.setChecked(reminder.isRefillActive());
        refillMessage.setText(reminder.getRefillMessage());
        final Integer dose = reminder.getDosePerRefill();
        // Shows an empty field when no dose count is stored; otherwise the number becomes its
        // text, so 30 shows as "30".
        String remaining = "";
        if (dose != null) {
            remaining += dose;
        }
        dosePerRefill.setText(remaining);

        final Integer days = reminder.getRemindDaysBeforeRefill();
        if (days != null) {
            // The stored day count is used directly as the spinner position.
            daysBeforeSpinner.setSelection(days);
        }
        refillTimeText.setText(reminder.getRefillTriggerTimeText(appContext));
        startDateText.setText(reminder.getRefillStartDateText(appContext));
    }

    @Override
    protected boolean canDelete() {
        return true;
    }

    @Override
    protected void setRefillEnabled(final boolean refillEnabled) {
        ReminderEventData data = new ReminderEventData().setRefillEnabled(refillEnabled);
        AnalyticsTracker.getInstance().trackStructuredEventWithContexts(AppEvent.editReminder, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackPageView(Page.PAGE_EDIT_REMINDER);
    }

    @Override
    protected void onDeleteReminder() {
        if (reminder == null) {
            return;
        }
        final DeleteReminderHelper helper = new DeleteReminderHelper(this, reminder, loadingSpinner);
        // INVISIBLE instead of the default GONE keeps the spinner's layout space after the task
        // finishes, just before the activity closes.
        helper.setVisibility(View.INVISIBLE);
        helper.setFinishOnSuccess(true);
        helper.showDeleteDialog();
    }

    /**
     * Passes only the reminder id, so the editor loads the reminder itself; does nothing when
     * either argument is null.
     */
    public static void startEditing(Activity activity, Reminder2 reminder) {
        if (reminder == null || activity == null) {
            return;
        }
        final Intent myIntent = new Intent(activity, UpdateReminderActivity.class);
        myIntent.putExtra("rxpharmacy.reminder.EXTRA_REMINDER_ID", reminder.getReminderId());
        activity.startActivity(myIntent);
    }
}
