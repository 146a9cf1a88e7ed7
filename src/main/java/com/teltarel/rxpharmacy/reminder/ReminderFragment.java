/*
 * Shows the stored reminders in the shared empty-state list and lets the user delete a row by
 * swiping it and then confirming. It may also show a one-time encryption notice after data loads.
 * onCreateView attaches a swipe handler that passes reminder rows to confirmDelete. confirmDelete
 * hands off to DeleteReminderHelper with the fragment's spinner and redraws the list when the
 * helper reports completion. onDataLoaded fills the adapter, then calls showRefillPrompt, which
 * checks the config, any open dialog, the activity and a stored preference before showing the
 * notice. The empty-state action opens AddReminderActivity.
 */
package com.teltarel.rxpharmacy.reminder;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;

import app.analytics.events.AppEvent;
import app.analytics.events.Page;
import app.analytics.events.UserEvent;
import app.model.PharmacyData;
import app.model.Reminder2;
import app.reminder.ReminderListAdapter;
import app.reminder.ReminderViewHolder;
import app.telemetry.AnalyticsTracker;
import app.ui.AppSettingsPrefs;
import app.ui.AppUtils;
import app.ui.EmptyStateListFragment;
import app.ui.EncryptionNoticeDialog;
import app.ui.SwipeToDeleteCallback;

public class ReminderFragment extends EmptyStateListFragment {

    /**
     * Created in createAdapter and kept, so that loaded data and list redraws reach the same
     * instance.
     */
    private ReminderListAdapter adapter4;
    /**
     * The encryption notice currently shown; either button sets it back to null.
     */
    private AlertDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);
        final SwipeToDeleteCallback.SwipeListener listener = new SwipeToDeleteCallback.SwipeListener() {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder) {
                // Rows that are not reminder holders can't be deleted, so the list is redrawn to
                // undo the swipe.
                if (viewHolder instanceof ReminderViewHolder) {
                    ReminderViewHolder one = (ReminderViewHolder) viewHolder;
                    Reminder2 reminder = one.getReminder();
                    confirmDelete(reminder);
                } else {
                    refreshList();
                }
            }
        };
        final SwipeToDeleteCallback deleteCallback = new SwipeToDeleteCallback(appContext, listener);
        final ItemTouchHelper helper = new ItemTouchHelper(deleteCallback);
        helper.attachToRecyclerView(recyclerView);
        // Copies the bottom padding to the top and clears the side padding. For example, a bottom
        // padding of 16 gives top 16, bottom 16, left and right 0.
        final int padding = recyclerView.getPaddingBottom();
        recyclerView.setPadding(0, padding, 0, padding);
        return rootView;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        adapter4 = new ReminderListAdapter();
        return adapter4;
    }

    @Override
    protected void onDataLoaded(final PharmacyData data) {
        // Relies on createAdapter having already set adapter4.
        adapter4.setReminders(data.getReminders());
        showRefillPrompt();
    }

    @Override
    protected int getHeaderTextRes() {
        return R.string.empty_reminder_header;
    }

    @Override
    protected int getTitleRes() {
        return R.string.empty_reminder_message;
    }

    @Override
    protected int getDefaultTitleRes() {
        return R.string.empty_reminder_message;
    }

    @Override
    protected int getActionTextRes() {
        return R.string.empty_reminder_button_label;
    }

    @Override
    protected int getSignInTextRes() {
        return R.string.empty_reminder_button_label;
    }

    @Override
    protected int getIconResId() {
        return R.drawable.vector_icon_clock_black;
    }

    @Override
    protected boolean isAccessAllowed() {
        return false;
    }

    @Override
    protected Class<?> getTargetActivityClass() {
        return AddReminderActivity.class;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackPageView(Page.PAGE_REMINDERS);
    }

    private void showRefillPrompt() {
        if (loadedData == null) {
            return;
        }

        // No notice is shown when AppUtils reports the loaded config as active.
        if (AppUtils.isActiveItem(loadedData.getConfig())) {
            return;
        }

        // Keeps a second notice from stacking up if data loads again while one is showing.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Reads the preference that markRemindersEncryptShown and, on accept,
        // dismissRemindersEncryptDialog update below.
        if (!AppSettingsPrefs.shouldShowRemindersEncryptDialog(appContext)) {
            return;
        }

        final EncryptionNoticeDialog.EncryptionNoticeListener clickListener = new EncryptionNoticeDialog.EncryptionNoticeListener() {

            @Override
            public void onAccept() {
                dialog = null;
                // Only accepting stores the dismissal; declining records the click and nothing
                // else.
                AppSettingsPrefs.dismissRemindersEncryptDialog(appContext);
                AnalyticsTracker.getInstance().trackUnstructuredEvent(UserEvent.userEncryptionNoticeOkayRemindersClick);
            }

            @Override
            public void onDecline() {
                dialog = null;
                AnalyticsTracker.getInstance().trackUnstructuredEvent(UserEvent.userEncryptionNoticeCancelRemindersClick);
            }
        };
        dialog = EncryptionNoticeDialog.createEncryptionNoticeDialog(activity, clickListener);
        // The factory may return null; then nothing is shown, marked or tracked.
        if (dialog == null) {
            return;
        }
        dialog.show();

        // The notice is marked as shown only after a dialog was actually displayed.
        AppSettingsPrefs.markRemindersEncryptShown(appContext);
        AnalyticsTracker.getInstance().trackStructuredEvent(AppEvent.encryptionNoticeDialogShownReminders);
    }

    private void confirmDelete(Reminder2 reminder) {
        if (reminder == null) {
            // A swiped row without a reminder still needs its swipe styling cleared.
            refreshList();
            return;
        }
        final DeleteReminderHelper.DeleteCallback callback = new DeleteReminderHelper.DeleteCallback() {
            @Override
            public void onComplete() {
                refreshList();
            }
        };
        final Activity activity = getActivity();
        // The fragment's loading spinner serves as the helper's progress view and in-flight guard.
        // The helper's default GONE visibility hides it after the delete.
        final DeleteReminderHelper helper = new DeleteReminderHelper(activity, reminder, loadingSpinner, callback);
        helper.showDeleteDialog();
    }

    private void refreshList() {
        // update the recycler view to remove the swipe styling
        if (adapter4 == null) {
            return;
        }
        // Setting the same adapter again forces every row to be rebound, which clears the offset
        // left on the swiped row.
        recyclerView.setAdapter(adapter4);
        adapter4.notifyDataSetChanged();
    }
}
