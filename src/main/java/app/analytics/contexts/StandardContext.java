package app.analytics.contexts;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The user's language and time zone, read by load.
 */
public class StandardContext extends AnalyticsContext {

    public StandardContext() {
        super("standard");
    }

    public StandardContext load() {
        data.put("locale", Locale.getDefault().toString());
        data.put("timeZone", TimeZone.getDefault().getID());
        return this;
    }
}
