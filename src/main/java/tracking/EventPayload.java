package tracking;

import app.analytics.contexts.NotificationEventData;

/**
 * The notification context under the name MainActivity uses; the label is the notification's
 * action.
 */
public class EventPayload extends NotificationEventData {

    public EventPayload setLabel(String action) {
        setAction(action);
        return this;
    }
}
