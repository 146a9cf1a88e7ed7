/*
 * Forwards custom analytics events to the Answers library. The factories wrap an Answers instance,
 * refusing a null one, and logEvent builds each CustomEventBuilder into a CustomEvent before
 * handing it over.
 */
package app.analytics;

import android.util.Log;

import com.crashlytics.android.answers.Answers;

class AnswersEventLogger implements EventLogger {

    private final Answers answers;

    private AnswersEventLogger(Answers answers) {
        this.answers = answers;
    }

    public static AnswersEventLogger createDefault() {
        return create(Answers.getInstance());
    }

    static AnswersEventLogger create(Answers answers) {
        // A null instance fails here, so OptionalEventLogger can catch it and fall back.
        if (answers == null) {
            throw new IllegalStateException("Answers must be initialized before logging kit events");
        }
        return new AnswersEventLogger(answers);
    }

    @Override
    public void logEvent(CustomEventBuilder eventBuilder) {
        // Any Throwable is logged as a warning and swallowed, so logEvent does not throw.
        try {
            answers.logCustom(eventBuilder.build());
        } catch (Throwable t) {
            Log.w("AnswersKitEventLogger", "Unexpected error sending Answers event", t);
        }
    }
}
