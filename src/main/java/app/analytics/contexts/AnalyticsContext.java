package app.analytics.contexts;

import android.util.Log;

import com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's Snowplow contexts. A subclass stores its values under its own schema of the
 * app's vendor; build turns them into the tracker's self-describing JSON, tagged with the context's
 * name so that a global context of the same kind can be replaced.
 */
public abstract class AnalyticsContext {

    private static final String TAG = "AnalyticsContext";

    private final String name;

    protected final Map<String, Object> data = new HashMap<>();

    protected AnalyticsContext(String name) {
        this.name = name;
    }

    /**
     * Builds the context from the values set so far; later changes to this object do not alter it.
     * @param loggable when true the context is written to Logcat
     */
    public SelfDescribingJson build(boolean loggable) {
        String schema = "iglu:com.example.pharmacy/" + name + "/jsonschema/1-0-0";
        SelfDescribingJson context = new SelfDescribingJson(name, schema, new HashMap<>(data));
        if (loggable) {
            Log.w(TAG, context.toString());
        }
        return context;
    }
}
