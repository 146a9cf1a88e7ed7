/*
 * Sets up the shared reminder editor for creating a new reminder. It supplies the add title and
 * the add button text, logs a page view on each resume, and reports the user's refill choice as an
 * add-reminder analytics event.
 */
package com.teltarel.rxpharmacy.reminder;

import com.pocketrx.family_drug20160922095111.R;

import app.analytics.contexts.ReminderEventData;
import app.analytics.events.AppEvent;
import app.analytics.events.Page;
import app.reminder.EditReminderActivity;
import app.telemetry.AnalyticsTracker;

public class AddReminderActivity extends EditReminderActivity {

    @Override
    protected int getContentLayoutRes() {
        return R.string.add_reminder_title;
    }

    @Override
    protected int getEditButtonTextRes() {
        return R.string.add;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackPageView(Page.PAGE_ADD_REMINDER);
    }

    /**
     * Only sends the add-reminder event, with the refill flag attached as context data; nothing
     * else happens here.
     */
    @Override
    protected void setRefillEnabled(final boolean refillEnabled) {
        ReminderEventData data = new ReminderEventData().setRefillEnabled(refillEnabled);
        AnalyticsTracker.getInstance().trackStructuredEventWithContexts(AppEvent.addReminder, data);
    }
}
