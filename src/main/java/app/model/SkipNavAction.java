/*
 * An Action with an empty execute, built without any action JSON.
 */
package app.model;

import android.app.Activity;

public class SkipNavAction extends Action {

    public SkipNavAction() {
        super();
    }

    @Override
    public void execute(Activity activity) {
    }
}
