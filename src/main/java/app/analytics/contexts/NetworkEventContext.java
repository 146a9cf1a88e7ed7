package app.analytics.contexts;

/**
 * Marks a network event as its start or its end.
 */
public class NetworkEventContext extends AnalyticsContext {

    public NetworkEventContext() {
        super("network_event");
    }

    public NetworkEventContext start() {
        data.put("stage", "start");
        return this;
    }

    public NetworkEventContext end() {
        data.put("stage", "end");
        return this;
    }
}
