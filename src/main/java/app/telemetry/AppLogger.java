/*
 * Routes log messages by build type: debug builds write to logcat at the matching level, while
 * other builds wrap "tag: message" in a LogRequest queued through RequestQueueManager, ignoring
 * the response. initialize must supply the context before any logging. It also remembers the
 * current pharmacy id and name and adds them as tags on the stored Sentry client.
 */
package app.telemetry;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.model.Pharmacy;

import app.ui.BuildUtils;

import api.JsonRequest;
import api.LogRequest;
import api.RequestQueueManager;

import com.android.volley.VolleyError;

import io.sentry.Sentry;
import io.sentry.SentryClient;

public class AppLogger {
    private static AppLogger instance;
    private Context context;
    private String pharmacyId;
    private String pharmacyName;

    private AppLogger(){
        // 空构造函数
    }

    /**
     * Level codes are 0 verbose, 1 warning, 2 error and 3 wtf; in debug any other code is dropped.
     * Outside debug the code goes to LogRequest unchanged, so error("Net", "timeout") sends level
     * 2 with "Net: timeout".
     */
    private void log(int level, String tag, String message) {
        // 除非在调试构建中，否则通过提交到服务器来记录各种级别
        // 级别：0 verbose，1 warning，2 error，3 wtf
        if (BuildUtils.isDebugBuild(context)) {
            switch (level) {
                case 0:
                    Log.v(tag, message);
                    break;
                case 1:
                    Log.w(tag, message);
                    break;

                case 2:
                    Log.e(tag, message);
                    break;

                case 3:
                    Log.wtf(tag, message);
                    break;

                default:
                    break;
            }

            return;
        }

        // 在消息前加上标签
        String taggedMessage = String.format("%s: %s", tag, message);
        LogRequest request = new LogRequest(context, level, taggedMessage, new JsonRequest.ResponseListener<Void>() {
            @Override
            public void onError(VolleyError error) {
                // 空
            }

            @Override
            public void onResponse(Void response) {
                // 空
            }
        });
        RequestQueueManager.getInstance().addRequest(context, request);
    }

    public static synchronized AppLogger getInstance() {
        if (instance == null) {
            instance = new AppLogger();
        }
        return instance;
    }

    public void wtf(String tag, String message) {
        log(3, tag, message);
    }

    public void error(String tag, String message) {
        // Only error is suppressed by the override flag; wtf, warn and verbose still log.
        if (BuildUtils.isOverrideFlag()) {
            return;
        }

        log(2, tag, message);
    }

    public void verbose(String tag, String message) {
        log(0, tag, message);
    }

    public void warn(String tag, String message) {
        log(1, tag, message);
    }

    public String getPharmacyId() {
        return pharmacyId;
    }

    public String getPharmacyName() {
        return pharmacyName;
    }

    public void initialize(Application application) {
        context = application.getApplicationContext();
    }

    public void setPharmacy(Pharmacy pharmacy) {
        // A null pharmacy clears both fields, but the tag steps below only add, so tags set
        // earlier on the Sentry client stay in place.
        pharmacyId = pharmacy ==  null ? null : pharmacy.getPharmacyId();
        pharmacyName = pharmacy == null ? null : pharmacy.getPharmacyName();

        // Uses the client stored by Sentry.init, which SentryReporter.initialize calls; empty
        // values are not tagged.
        SentryClient sentryClient = Sentry.getStoredClient();
        if (!TextUtils.isEmpty(pharmacyId)) {
            sentryClient.addTag("Pharmacy Id", pharmacyId);
        }
        if (!TextUtils.isEmpty(pharmacyName)) {
            sentryClient.addTag("Pharmacy Name", pharmacyName);
        }
    }
}
