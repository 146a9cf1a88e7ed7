package navigation;

import io.sentry.Sentry;

/**
 * Keys that go with every later crash report, as tags of the crash reporter.
 */
public final class CrashKeys {

    private CrashKeys() {
    }

    public static void set(String key, String value) {
        Sentry.getStoredClient().addTag(key, value);
    }
}
