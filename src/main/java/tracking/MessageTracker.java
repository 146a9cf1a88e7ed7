package tracking;

import app.analytics.contexts.AnalyticsContext;

/**
 * The profile (pharmacy member) an event is about.
 */
public class MessageTracker extends AnalyticsContext {

    public MessageTracker() {
        super("profile");
    }

    public MessageTracker setProfileId(String profileId) {
        data.put("profileId", profileId);
        return this;
    }
}
