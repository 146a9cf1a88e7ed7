/*
 * Shows short user messages. Each public method funnels into show, showAction or
 * showLoadingSnackbar. Each of those first returns quietly when the activity is null or finishing,
 * or when the anchor is null. The plain, error and success variants differ only in the background
 * color passed to show, where 0 keeps the snackbar's own color. The loading snackbar is driven by
 * its caller, which keeps the returned snackbar and passes it back on the next call.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.pocketrx.family_drug20160922095111.R;

/**
 * Short messages for the user: snackbars anchored to a view of the screen, plain or tinted for
 * errors and successes, a toast, and a progress snackbar that stays while work runs. Nothing is
 * shown for a missing or finishing activity.
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    public static void showMessage(Activity activity, @StringRes int messageRes) {
        // Checked here before findViewById, which would fail on a null activity.
        if (isGone(activity)) {
            return;
        }
        // Anchors to the activity's content root when the caller has no specific view.
        showMessage(activity, activity.findViewById(android.R.id.content), messageRes);
    }

    public static void showMessage(Activity activity, View anchor, @StringRes int messageRes) {
        // Untinted long snackbar. showMessageAt and showSnackbar do exactly the same.
        show(activity, anchor, messageRes, 0);
    }

    public static void showMessageAt(Activity activity, View anchor, @StringRes int messageRes) {
        show(activity, anchor, messageRes, 0);
    }

    public static void showSnackbar(Activity activity, View anchor, @StringRes int messageRes) {
        show(activity, anchor, messageRes, 0);
    }

    public static void showError(Activity activity, View anchor, @StringRes int messageRes) {
        // Tinted with the form_error color. showErrorMessage and showErrorSnackbar do exactly the
        // same.
        show(activity, anchor, messageRes, R.color.form_error);
    }

    public static void showErrorMessage(Activity activity, View anchor, @StringRes int messageRes) {
        show(activity, anchor, messageRes, R.color.form_error);
    }

    public static void showErrorSnackbar(Activity activity, View anchor, @StringRes int messageRes) {
        show(activity, anchor, messageRes, R.color.form_error);
    }

    public static void showSuccessSnackbar(Activity activity, View anchor, @StringRes int messageRes) {
        // Tinted with the form_green color.
        show(activity, anchor, messageRes, R.color.form_green);
    }

    public static void showToast(Activity activity, @StringRes int messageRes) {
        if (!isGone(activity)) {
            // A toast needs no anchor, so only the activity is checked.
            Toast.makeText(activity, messageRes, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A message with an OK action that runs the listener.
     */
    public static void showAction(Activity activity, View anchor, @StringRes int messageRes,
                                  View.OnClickListener listener) {
        if (isGone(activity) || anchor == null) {
            return;
        }
        // An indefinite snackbar stays until it is dismissed or its OK action is tapped.
        Snackbar.make(anchor, messageRes, Snackbar.LENGTH_INDEFINITE)
                .setAction(android.R.string.ok, listener)
                .show();
    }

    /**
     * Shows the message until it is hidden again, reusing a snackbar already on screen. Returns
     * the snackbar showing, or null once it is hidden.
     */
    public static Snackbar showLoadingSnackbar(Activity activity, View anchor, @StringRes int messageRes,
                                               Snackbar current, boolean show) {
        // Hiding, a gone activity or a missing anchor all dismiss the passed snackbar and return
        // null, so the caller drops its reference.
        if (!show || isGone(activity) || anchor == null) {
            if (current != null) {
                current.dismiss();
            }
            return null;
        }
        // A snackbar still shown or queued is returned unchanged, so repeated calls with show true
        // never stack new ones. Its text stays as first shown even if messageRes differs.
        if (current != null && current.isShownOrQueued()) {
            return current;
        }
        // A new snackbar is made only when there was none or the previous one has already left the
        // screen.
        Snackbar snackbar = Snackbar.make(anchor, messageRes, Snackbar.LENGTH_INDEFINITE);
        snackbar.show();
        return snackbar;
    }

    public static Snackbar updateProgressSnackbar(Activity activity, View anchor, @StringRes int messageRes,
                                                  Snackbar current, boolean show) {
        // Behaves exactly like showLoadingSnackbar.
        return showLoadingSnackbar(activity, anchor, messageRes, current, show);
    }

    private static void show(Activity activity, View anchor, @StringRes int messageRes, @ColorRes int color) {
        if (isGone(activity) || anchor == null) {
            return;
        }
        Snackbar snackbar = Snackbar.make(anchor, messageRes, Snackbar.LENGTH_LONG);
        if (color != 0) {
            // The color resource is resolved against the activity, so it follows the activity's
            // theme and configuration.
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(activity, color));
        }
        snackbar.show();
    }

    private static boolean isGone(Activity activity) {
        // A finishing activity counts as gone, so messages started by late callbacks are dropped.
        return activity == null || activity.isFinishing();
    }
}
