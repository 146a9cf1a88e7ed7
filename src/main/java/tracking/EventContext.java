package tracking;

import app.analytics.contexts.NotificationEventData;

/**
 * The notification context under the name NotificationHelper uses.
 */
public class EventContext extends NotificationEventData {

    @Override
    public EventContext setAction(String action) {
        super.setAction(action);
        return this;
    }
}
