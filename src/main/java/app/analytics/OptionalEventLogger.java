/*
 * Chooses one EventLogger for the whole process when the class loads, preferring the
 * Answers-backed logger and falling back to one that discards events; getLogger returns that
 * shared instance.
 */
package app.analytics;

import android.util.Log;

public class OptionalEventLogger {

    private static final EventLogger logger = createDefaultLogger();

    private static EventLogger createDefaultLogger() {
        EventLogger eventLogger = null;
        try {
            // A missing Answers class or a null instance leaves eventLogger null without logging
            // anything.
            eventLogger = AnswersEventLogger.createDefault();
        } catch (NoClassDefFoundError | IllegalStateException e) {
            // Answers not available or not initialized
        } catch (Throwable t) {
            Log.w("AnswersOptionalLogger", "Unexpected error creating AnswersKitEventLogger", t);
        }

        // Fall back to a logger that does nothing
        if (eventLogger == null) {
            eventLogger = NoOpEventLogger.create();
        }
        return eventLogger;
    }

    public static EventLogger getLogger() {
        return logger;
    }
}
