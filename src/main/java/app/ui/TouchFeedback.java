package app.ui;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;

/**
 * Adds a lightweight press feedback to a view (scale on press).
 */

public class TouchFeedback {
    /**
     * Scales the view down on ACTION_DOWN and restores on completion/cancel for subtle press feedback.
     */
    public static void attachPressScale(final View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public @SuppressLint({"ClickableViewAccessibility"}) boolean onTouch(View v, MotionEvent e) {
                int action = e.getAction();
                // 0 is ACTION_DOWN, 1 ACTION_UP and 3 ACTION_CANCEL. Restoring on cancel keeps the
                // view from staying shrunk when the gesture is taken away.
                if (action != 0) {
                    if (action == 1 || action == 3) {
                        v.animate().scaleX(1.0F);
                        v.animate().scaleY(1.0F);
                    }
                } else {
                    v.animate().scaleX(0.9F);
                    v.animate().scaleY(0.9F);
                }
                // Returning false leaves the event to the view's own click handling.
                return false;
            }
        });
    }
}
