package tracking;

import app.analytics.contexts.AnalyticsContext;

/**
 * Whether a saved profile included an Rx number.
 */
public class EventFlags extends AnalyticsContext {

    public EventFlags() {
        super("profile_flags");
    }

    public EventFlags withRxNumber(boolean hasRxNumber) {
        data.put("hasRxNumber", hasRxNumber);
        return this;
    }
}
