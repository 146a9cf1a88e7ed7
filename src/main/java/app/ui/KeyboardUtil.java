/*
 * Static helpers for the soft keyboard: hiding it from a window, and mapping an editor's action
 * keys to one callback.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * Soft keyboard helpers: hiding it, and reacting to its enter or done key.
 */
public final class KeyboardUtil {

    public interface KeyboardListener {
        void onEnter();
    }

    private KeyboardUtil() {
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // The keyboard is hidden for the window that holds the view. Flag 0 means no extra
            // conditions.
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The listener hears the keyboard's action key (done, go, search, send) and a hardware enter.
     */
    public static void setOnEnterListener(TextView field, final KeyboardListener listener) {
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only the key-down half of a hardware enter counts, so one press fires the
                // listener once rather than twice.
                boolean enterKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                if (enterKey || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_SEND) {
                    // The listener must not be null. It is called without a check.
                    listener.onEnter();
                    // Returning true consumes the action, so the editor's default handling does
                    // not also run.
                    return true;
                }
                // Other actions, such as next, keep their default behavior.
                return false;
            }
        });
    }
}
