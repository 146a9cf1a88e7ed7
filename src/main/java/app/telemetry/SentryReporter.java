/*
 * Starts Sentry from the sentry_url resource, tags the client with fixed build flavor and type
 * values, and forwards exceptions wrapped in ReportedException. Capture happens only after a
 * successful initialize and while the override flag is off.
 */
package app.telemetry;

import android.app.Application;
import android.text.TextUtils;

import com.pocketrx.family_drug20160922095111.R;

import app.ui.BuildUtils;

import io.sentry.Sentry;
import io.sentry.SentryClient;
import io.sentry.android.AndroidSentryClientFactory;

public class SentryReporter {
    private static SentryReporter instance;
    private boolean initialized;

    private SentryReporter() {
        initialized = false;
    }

    public static synchronized SentryReporter getInstance() {
        if (instance == null) {
            instance = new SentryReporter();
        }
        return instance;
    }

    public void initialize(Application application) {
        // Cleared first, so re-initializing with an empty DSN turns capture off.
        initialized = false;

        String sentryDsn = application.getString(R.string.sentry_url);
        if (TextUtils.isEmpty(sentryDsn)) {
            return;
        }

        SentryClient sentryClient = Sentry.init(sentryDsn, new AndroidSentryClientFactory(application));

        sentryClient.addTag("Build Flavor", "dynamic");
        sentryClient.addTag("Build Type", "release");

        initialized = true;
    }

    public void captureException(Throwable exception) {
        if (!initialized || BuildUtils.isOverrideFlag()) {
            return;
        }

        // The original throwable becomes the cause of the reported exception.
        Sentry.capture(new ReportedException(exception));
    }
}
