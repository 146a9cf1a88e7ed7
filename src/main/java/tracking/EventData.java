/*
 * Analytics context named "app_event" that holds the referrer and install id. The setters return
 * this so calls can be chained.
 */
package tracking;

import app.analytics.contexts.AnalyticsContext;

/**
 * The app-open referrer and the app-install id.
 */
public class EventData extends AnalyticsContext {

    public EventData() {
        super("app_event");
    }

    public EventData setReferrer(String referrer) {
        // A second call replaces the earlier referrer under the same key.
        data.put("referrer", referrer);
        return this;
    }

    public EventData setInstallId(String installId) {
        data.put("installId", installId);
        return this;
    }
}
