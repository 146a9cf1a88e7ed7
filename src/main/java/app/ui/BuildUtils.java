package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import androidx.annotation.Nullable;

import com.pocketrx.family_drug20160922095111.R;

/**
 * Build type and OS version checks, plus two static flags.
 */

public class BuildUtils {
    private static boolean overrideFlag;
    private static boolean legacyFlag;

    /**
     * Developer mode switch; always false.
     */
    public static boolean isDevMode() {
        return false;
    }

    /**
     * Returns true when running on API 29 or later for guarding new‑OS‑only behavior.
     */
    public static boolean isAndroidQOrLater() {
        // Q is API 29.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Returns true when the build_type string resource is "debug".
     */
    public static boolean isDebugBuild(@Nullable Context context) {
        // A null context counts as a non-debug build.
        if (context == null)
            return false;

        Resources resources = context.getResources();
        String buildType = resources.getString(R.string.build_type);

        // Only an exact, case-sensitive "debug" matches, and starting from the literal keeps the
        // comparison null-tolerant.
        return "debug".equals(buildType);
    }

    public static boolean isLegacyFlag() {
        return BuildUtils.legacyFlag;
    }

    public static boolean isOverrideFlag() {
        return BuildUtils.overrideFlag;
    }
}
