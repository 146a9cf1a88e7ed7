/*
 * Asks the user to confirm deleting one reminder, then runs ReminderSaveTask in the background and
 * uses the supplied view as both progress indicator and in-flight guard. showDeleteDialog is the
 * entry point. Confirming calls performDelete; a cancel click, a dismissed dialog or unusable
 * inputs go straight to the optional callback. performDelete shows the view and starts the task.
 * When the task reports done, the view gets the configured visibility and the activity may be
 * finished. setVisibility and setFinishOnSuccess only take effect if they are called before the
 * user confirms.
 */
package com.teltarel.rxpharmacy.reminder;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.pocketrx.family_drug20160922095111.R;

import app.analytics.events.AppEvent;
import app.model.Reminder2;
import app.task.ReminderSaveTask;
import app.telemetry.AnalyticsTracker;

public class DeleteReminderHelper {

    /**
     * Called when the flow ends without a task being started: unusable inputs, the cancel button,
     * or the dialog being cancelled.
     */
    public interface DeleteCallback {

        void onComplete();
    }

    private Activity activity;
    private Reminder2 reminder;
    private View view;
    /**
     * Visibility applied to the progress view once the task reports done; GONE unless
     * setVisibility changes it.
     */
    private int visibility;
    private DeleteCallback callback;
    /**
     * When true, the hosting activity is finished after the task reports done; false by default.
     */
    private boolean finishOnSuccess;

    /**
     * Form without a callback, so the caller sees the result only through the progress view and,
     * if requested, the finished activity.
     */
    public DeleteReminderHelper(Activity activity, Reminder2 reminder, View view) {
        this(activity, reminder, view, null);
    }

    public DeleteReminderHelper(Activity activity, Reminder2 reminder, View view, DeleteCallback callback) {
        this.activity = activity;
        this.reminder = reminder;
        this.view = view;
        this.callback = callback;
        this.visibility = View.GONE;
        this.finishOnSuccess = false;
    }

    private void applyVisibility() {
        if (view == null) {
            return;
        }
        view.setVisibility(visibility);
    }

    private void invokeCallback() {
        if (callback == null) {
            return;
        }
        callback.onComplete();
    }

    private void performDelete() {
        // The same checks as in showDeleteDialog run again, because the activity may have begun
        // finishing while the dialog was open.
        if (activity == null || activity.isFinishing() || reminder == null || view == null) {
            invokeCallback();
            return;
        }
        // A visible progress view means a delete is already running.
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        // The view is made visible before the task starts, so a second confirm arriving during the
        // delete hits the guard above.
        view.setVisibility(View.VISIBLE);

        AnalyticsTracker.getInstance().trackStructuredEvent(AppEvent.removeReminder);
        final ReminderSaveTask.DoneListener listener = new ReminderSaveTask.DoneListener() {
            @Override
            public void onDone() {
                applyVisibility();
                if (finishOnSuccess && activity != null) {
                    activity.finish();
                }
            }
        };
        // The task gets the activity and the reminder, and calls listener.onDone when it
        // completes.
        final ReminderSaveTask task = new ReminderSaveTask(activity, listener);
        task.execute(reminder);
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public void setFinishOnSuccess(boolean finishOnSuccess) {
        this.finishOnSuccess = finishOnSuccess;
    }

    public void showDeleteDialog() {
        if (activity == null || activity.isFinishing() || reminder == null || view == null) {
            invokeCallback();
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog);
        builder.setTitle(R.string.delete_reminder_dialog_title);
        builder.setMessage(R.string.delete_reminder_dialog_message);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                performDelete();
            }
        };
        builder.setPositiveButton(R.string.delete, listener);
        final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                invokeCallback();
            }
        };
        builder.setNegativeButton(android.R.string.cancel, cancelListener);
        final Dialog dialog = builder.create();
        // The window feature is requested before show, which is when the dialog's content gets
        // installed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A back press or outside touch cancels the dialog; routing this to the callback treats it
        // the same as the negative button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                invokeCallback();
            }
        });
        dialog.show();
    }

}
