package app.telemetry;

import android.app.Activity;

import androidx.annotation.NonNull;

import app.ui.AppSettingsPrefs;

import j4.d_2;
import j4.i_2;

public class ConsentReminder {
    public interface ReminderCallback {
        void onComplete();
    }

    /**
     * Calls callback exactly once on every path, including a null activity, a reminder that is not
     * yet due and a failed review request.
     */
    public static void showIfDue(Activity activity, ReminderCallback callback) {
        if (activity == null) {
            if (callback != null) {
                callback.onComplete();
            }
            return;
        }

        long lastReminderTime = AppSettingsPrefs.getLastAppReviewTimestamp(activity);
        // 90 × 24 × 60 × 60 × 1000 = 7,776,000,000 ms, which is beyond int range, so the literal
        // must be long.
        long targetReminderTime = System.currentTimeMillis() - (90L * 24 * 60 * 60 * 1000); // 90 days in milliseconds
        if (lastReminderTime < 0) {
            // No timestamp recorded yet: record one without showing the review flow
            AppSettingsPrefs.recordAppReviewTimestamp(activity);

            if (callback != null) {
                callback.onComplete();
            }
        } else if (lastReminderTime > targetReminderTime) {
            if (callback != null) {
                callback.onComplete();
            }
        } else {
            // Due: record the new timestamp and launch the review flow
            AppSettingsPrefs.recordAppReviewTimestamp(activity);

            fetchAndRecordConsent(activity, callback);
        }
    }

    private static void fetchAndRecordConsent(Activity activity, ReminderCallback callback) {
        y4.c_2 reviewManager = y4.d_2.a(activity);
        i_2<y4.b_2> requestFlowTask = reviewManager.a();
        requestFlowTask.b(new d_2<y4.b_2>() {
            @Override
            public void a(@NonNull i_2<y4.b_2> task) {
                // An unsuccessful request ends without launching the review, and the new timestamp
                // stays recorded.
                if (!task.m()) {
                    if (callback != null) {
                        callback.onComplete();
                    }
                    return;
                }

                y4.b_2 reviewInfo = task.i();
                i_2<Void> flowTask = reviewManager.b(activity, reviewInfo);
                // Completion is reported whatever the flow's outcome.
                flowTask.b(new d_2<Void>() {
                    @Override
                    public void a(@NonNull i_2<Void> task) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }
                });
            }
        });
    }
}
