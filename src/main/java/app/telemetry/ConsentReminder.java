/*
 * Shows the Play in-app review flow at most once every 90 days, with the last time kept in
 * AppSettingsPrefs. A first call only records a timestamp, a call within the window does nothing,
 * and a due call records the new time and then requests and launches the flow. The callback runs
 * once on each path, after the flow ends when the flow is launched.
 */
package app.telemetry;

import android.app.Activity;

import androidx.annotation.NonNull;

import app.ui.AppSettingsPrefs;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class ConsentReminder {
    public interface ReminderCallback {
        void onComplete();
    }

    public static void showIfDue(Activity activity, ReminderCallback callback) {
        if (activity == null) {
            if (callback != null) {
                callback.onComplete();
            }
            return;
        }

        long lastReminderTime = AppSettingsPrefs.getLastAppReviewTimestamp(activity);
        // The 90L makes the product long: 90 * 24 * 60 * 60 * 1000 is 7,776,000,000, well past the
        // int limit of 2,147,483,647.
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

            // The timestamp is saved before the flow starts, so a failed request still waits
            // another 90 days.
            fetchAndRecordConsent(activity, callback);
        }
    }

    /**
     * A failed request skips the launch. After a launch the callback fires when the flow task
     * completes, and its result is not inspected.
     */
    private static void fetchAndRecordConsent(Activity activity, ReminderCallback callback) {
        ReviewManager reviewManager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> requestFlowTask = reviewManager.requestReviewFlow();
        requestFlowTask.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> task) {
                if (!task.isSuccessful()) {
                    if (callback != null) {
                        callback.onComplete();
                    }
                    return;
                }

                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flowTask = reviewManager.launchReviewFlow(activity, reviewInfo);
                flowTask.addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }
                });
            }
        });
    }
}
