/*
 * Snowplow context named platform, holding the OS type, release, SDK level, manufacturer and
 * model, read from Build once at construction.
 */
package app.analytics.contexts;

import android.os.Build;

/**
 * The device and its Android version.
 */
public class PlatformContext extends AnalyticsContext {

    public PlatformContext() {
        super("platform");
        data.put("osType", "android");
        data.put("osVersion", Build.VERSION.RELEASE);
        data.put("apiLevel", Build.VERSION.SDK_INT);
        data.put("deviceManufacturer", Build.MANUFACTURER);
        data.put("deviceModel", Build.MODEL);
    }
}
