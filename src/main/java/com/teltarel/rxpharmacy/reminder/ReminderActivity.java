/*
 * Hosts the reminder list under a toolbar titled with the reminders string. When it is launched
 * with either of the two reminder notification actions, it records a notification-click event that
 * carries the action.
 */
package com.teltarel.rxpharmacy.reminder;

import android.content.Intent;
import android.os.Bundle;

import com.pocketrx.family_drug20160922095111.R;

import app.analytics.contexts.NotificationEventData;
import app.analytics.events.UserEvent;
import app.telemetry.AnalyticsTracker;
import app.ui.BaseToolbarActivity;

public class ReminderActivity extends BaseToolbarActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_reminder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.reminders_title);
        handleIntentAction();
    }

    private void handleIntentAction() {
        final Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // equals is called on the literals, so a null action simply fails the test. Any other
        // action is not tracked.
        if ("app_refill_reminder".equals(action) || "app_dose_reminder".equals(action)) {
            NotificationEventData data = (new NotificationEventData()).setAction(action);
            AnalyticsTracker.getInstance().trackUnstructuredEventWithContexts(UserEvent.userNotificationClick, data);
        }
    }
}
