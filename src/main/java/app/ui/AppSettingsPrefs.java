/*
 * Stores small app-wide flags and timestamps in one private SharedPreferences file through static
 * methods that fetch the file from a Context and, on a null Context, return a default or skip the
 * write. Review timestamps are written by the record and reset methods and read by
 * getLastAppReviewTimestamp. Encrypt-dialog state has separate home and reminders keys, chosen by
 * an isHome boolean. Whether a dialog shows depends on its dismissed flag and its last-shown time,
 * so callers mark it shown each time it appears and dismiss it when the user opts out. Writes use
 * apply, so they complete asynchronously.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

/**
 * Central place for persisting lightweight app preferences that aren't tied to a single
 * feature or screen.
 */

public class AppSettingsPrefs {
    /**
     * Stored values are keyed by these exact strings, so renaming the file or any key leaves
     * values already written under the old name unread.
     */
    private static final String PREFS_NAME = "PocketRxAppSettings";
    private static final String KEY_LAST_APP_REVIEW_TIMESTAMP = "LastAppReviewTimestamp";
    private static final String KEY_CANCEL_FEEDBACK_PROVIDED =
            "HasUserProvidedPharmacyCancelledFeedback";
    private static final String KEY_LAST_ENCRYPT_SHOWN_HOME_TIMESTAMP =
            "LastHomeEncryptShownTimestamp";
    private static final String KEY_LAST_ENCRYPT_SHOWN_REMINDERS_TIMESTAMP =
            "LastRemindersEncryptShownTimestamp";
    private static final String KEY_SHOULD_SHOW_ENCRYPT_HOME_DIALOG = "ShouldShowHomeEncryptDialog";
    private static final String KEY_SHOULD_SHOW_ENCRYPT_REMINDERS_DIALOG =
            "ShouldShowRemindersEncryptDialog";

    /**
     * A null Context yields null here, and each caller checks for that before reading or writing.
     */
    private @Nullable static SharedPreferences getSettingsPrefs(@Nullable Context context) {
        return (context == null) ? null :
                context.getSharedPreferences(AppSettingsPrefs.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored app review time (epoch ms), or -1 if none.
     */
    public static long getLastAppReviewTimestamp(@Nullable Context context) {
        SharedPreferences prefs = AppSettingsPrefs.getSettingsPrefs(context);
        // The value -1 is returned both for a null Context and for a key that was never written,
        // so callers cannot tell the two apart.
        return (prefs == null) ? -1 :
                prefs.getLong(AppSettingsPrefs.KEY_LAST_APP_REVIEW_TIMESTAMP, -1);
    }

    /**
     * True if cancel feedback has already been provided.
     */
    public static boolean hasProvidedCancelFeedback(@Nullable Context context) {
        SharedPreferences prefs = AppSettingsPrefs.getSettingsPrefs(context);
        return (prefs != null) && prefs.getBoolean(AppSettingsPrefs.KEY_CANCEL_FEEDBACK_PROVIDED,
                false);
    }

    private static boolean isRecent(long timestamp) {
        // The -1 that getLong returns for a missing key lands here, so a dialog never shown counts
        // as not recent.
        if (timestamp < 0) {
            return false;
        }

        long currentTime = System.currentTimeMillis();
        // The final 1000L makes the multiplication long, and the result is 2,592,000,000 ms.
        long minimumTimeSeconds = 30 * 24 * 60 * 60 * 1000L; // 30 days
        long oldestValidTime = currentTime - minimumTimeSeconds;

        // The comparison is strict: a dialog shown 29 days ago is recent and stays hidden, while
        // one shown 31 days ago is old and can show again.
        return (timestamp > oldestValidTime);
    }

    /**
     * Stores the time (epoch ms) when the home or reminders encrypt dialog was last shown.
     */
    private static void setEncryptShownTimestamp(Context context, boolean isHome) {
        SharedPreferences prefs = AppSettingsPrefs.getSettingsPrefs(context);
        if (prefs == null) {
            return;
        }

        String key = isHome ? AppSettingsPrefs.KEY_LAST_ENCRYPT_SHOWN_HOME_TIMESTAMP :
                AppSettingsPrefs.KEY_LAST_ENCRYPT_SHOWN_REMINDERS_TIMESTAMP;
        prefs.edit().putLong(key, System.currentTimeMillis()).apply();
    }

    /**
     * Marks that cancel feedback has been provided.
     */
    public static void setCancelFeedbackProvided(@Nullable Context context) {
        SharedPreferences prefs = AppSettingsPrefs.getSettingsPrefs(context);
        if (prefs == null) {
            return;
        }

        prefs.edit().putBoolean(AppSettingsPrefs.KEY_CANCEL_FEEDBACK_PROVIDED, true).apply();
    }

    public static void markHomeEncryptShown(Context context) {
        setEncryptShownTimestamp(context, true);
    }

    public static void markRemindersEncryptShown(Context context) {
        setEncryptShownTimestamp(context, false);
    }

    private static void setShouldShowEncryptDialog(Context context, boolean isHome) {
        SharedPreferences prefs = AppSettingsPrefs.getSettingsPrefs(context);

        if (prefs == null) {
            return;
        }
        String key = isHome ? AppSettingsPrefs.KEY_SHOULD_SHOW_ENCRYPT_HOME_DIALOG :
                AppSettingsPrefs.KEY_SHOULD_SHOW_ENCRYPT_REMINDERS_DIALOG;

        // Only false is ever written, and no method in this class writes true, so a dismissed
        // dialog stays dismissed.
        prefs.edit().putBoolean(key, false).apply();
    }

    public static void dismissHomeEncryptDialog(Context appContext) {
        AppSettingsPrefs.setShouldShowEncryptDialog(appContext, true);
    }

    public static void dismissRemindersEncryptDialog(Context appContext) {
        AppSettingsPrefs.setShouldShowEncryptDialog(appContext, false);
    }

    /**
     * Moves the app review timestamp 120 days into the past.
     */
    public static void resetAppReviewTimestamp(Context context) {
        SharedPreferences prefs = AppSettingsPrefs.getSettingsPrefs(context);
        if (prefs == null) {
            return;
        }

        // 120 days before the current time
        long previousTimestamp = System.currentTimeMillis() - (120 * 24 * 60 * 60 * 1000L);
        // The subtraction removes 10,368,000,000 ms, so the stored value reads as 120 days old
        // rather than as unset.
        prefs.edit().putLong(AppSettingsPrefs.KEY_LAST_APP_REVIEW_TIMESTAMP,
                        previousTimestamp)
                .apply();
    }

    /**
     * Sets the apps review timestamp to now.
     */
    public static void recordAppReviewTimestamp(Context context) {
        SharedPreferences prefs = AppSettingsPrefs.getSettingsPrefs(context);
        if (prefs == null) {
            return;
        }

        prefs.edit().putLong(AppSettingsPrefs.KEY_LAST_APP_REVIEW_TIMESTAMP,
                        System.currentTimeMillis())
                .apply();
    }

    private static boolean shouldShowEncryptDialog(Context context, boolean isHome) {
        // The API 29 check runs before any preference read, so on those versions neither a stored
        // flag nor a timestamp changes the result.
        if (BuildUtils.isAndroidQOrLater()) {
            return false;
        }

        SharedPreferences prefs = AppSettingsPrefs.getSettingsPrefs(context);
        if (prefs == null) {
            // A null Context shows the dialog, while the other getters here fall back to -1 or
            // false.
            return true;
        }

        String key = isHome ? AppSettingsPrefs.KEY_SHOULD_SHOW_ENCRYPT_HOME_DIALOG :
                AppSettingsPrefs.KEY_SHOULD_SHOW_ENCRYPT_REMINDERS_DIALOG;
        // The default is true, so a dialog that was never dismissed goes on to the timestamp
        // check.
        boolean shouldShow = prefs.getBoolean(key, true);

        if (!shouldShow) {
            return false;
        }

        String timestampKey = isHome ?
                AppSettingsPrefs.KEY_LAST_ENCRYPT_SHOWN_HOME_TIMESTAMP :
                AppSettingsPrefs.KEY_LAST_ENCRYPT_SHOWN_REMINDERS_TIMESTAMP;

        // A never-shown dialog gives -1, which isRecent treats as old, so the method returns true.
        long lastShownTime = prefs.getLong(timestampKey, -1);
        return !isRecent(lastShownTime);
    }

    /**
     * The encrypt dialog is never shown on API 29 or later, stays hidden once dismissed,
     * and is suppressed for 30 days after each show.
     */
    public static boolean shouldShowHomeEncryptDialog(Context context) {
        return AppSettingsPrefs.shouldShowEncryptDialog(context, true);
    }

    public static boolean shouldShowRemindersEncryptDialog(Context context) {
        return AppSettingsPrefs.shouldShowEncryptDialog(context, false);
    }
}
