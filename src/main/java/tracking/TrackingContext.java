package tracking;

import app.analytics.contexts.AnalyticsContext;

/**
 * Whether the user's pharmacy offers the premium inbox.
 */
public class TrackingContext extends AnalyticsContext {

    public TrackingContext() {
        super("inbox_premium");
    }

    public void setPremium(boolean premium) {
        data.put("premium", premium);
    }
}
