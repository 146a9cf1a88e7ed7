package app.analytics;

/**
 * Sends a custom event built with CustomEventBuilder.
 */
public interface EventLogger {

    void logEvent(CustomEventBuilder eventBuilder);
}
