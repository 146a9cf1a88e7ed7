package app.analytics.contexts;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The installed app: package name and version.
 */
public class AppInfoContext extends AnalyticsContext {

    public AppInfoContext(Application application) {
        super("app_info");
        data.put("packageName", application.getPackageName());
        try {
            PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            data.put("versionName", info.versionName);
            data.put("versionCode", info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed; no version is added otherwise.
        }
    }
}
