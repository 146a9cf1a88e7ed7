package app.analytics.contexts;

/**
 * Whether a saved reminder includes a refill reminder.
 */
public class ReminderEventData extends AnalyticsContext {

    public ReminderEventData() {
        super("reminder");
    }

    public ReminderEventData setRefillEnabled(boolean enabled) {
        data.put("refillEnabled", enabled);
        return this;
    }
}
