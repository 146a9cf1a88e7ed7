package app.telemetry;

import android.app.Application;
import android.text.TextUtils;

import com.pocketrx.family_drug20160922095111.R;

import app.ui.BuildUtils;

import q6.b_2;
import q6.c_2;
import r6.a_2;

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
        // Reset first so that a repeated call with an empty DSN leaves reporting switched off.
        initialized = false;

        String sentryDsn = application.getString(R.string.sentry_url);
        if (TextUtils.isEmpty(sentryDsn)) {
            return;
        }

        c_2 sentryClient = b_2.e(sentryDsn, new a_2(application));

        sentryClient.b("Build Flavor", "dynamic");
        sentryClient.b("Build Type", "release");

        initialized = true;
    }

    public void captureException(Throwable exception) {
        // Nothing is sent before a successful initialize or while the override flag is set.
        if (!initialized || BuildUtils.isOverrideFlag()) {
            return;
        }

        // Wrapped so that the report keeps the original throwable as its cause.
        b_2.a(new ReportedException(exception));
    }
}
