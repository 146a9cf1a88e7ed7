package tracking;

import app.analytics.contexts.AnalyticsContext;

/**
 * The pharmacy location an event is about.
 */
public class ProfileValueField extends AnalyticsContext {

    public ProfileValueField() {
        super("location");
    }

    public ProfileValueField setLocationId(String locationId) {
        data.put("locationId", locationId);
        return this;
    }
}
