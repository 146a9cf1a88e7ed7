package app.analytics.contexts;

/**
 * The session flags that AnalyticsTracker keeps (set when the inbox is opened from a deep link or
 * from a notification).
 */
public class SessionConfig extends AnalyticsContext {

    public SessionConfig() {
        super("session");
    }

    public SessionConfig setCookiesEnabled(boolean enabled) {
        data.put("cookiesEnabled", enabled);
        return this;
    }

    public SessionConfig setSessionTracking(boolean enabled) {
        data.put("sessionTracking", enabled);
        return this;
    }
}
