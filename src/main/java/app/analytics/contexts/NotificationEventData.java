package app.analytics.contexts;

/**
 * The action of a notification that was shown or opened.
 */
public class NotificationEventData extends AnalyticsContext {

    public NotificationEventData() {
        super("notification");
    }

    public NotificationEventData setAction(String action) {
        data.put("action", action);
        return this;
    }
}
