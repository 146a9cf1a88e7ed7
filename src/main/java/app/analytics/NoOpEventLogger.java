/*
 * Provides an EventLogger whose logEvent ignores every event it receives.
 */
package app.analytics;

class NoOpEventLogger implements EventLogger {

    public static EventLogger create() {
        return new NoOpEventLogger();
    }

    @Override
    public void logEvent(CustomEventBuilder eventBuilder) {
    }
}
