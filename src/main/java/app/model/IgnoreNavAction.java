/*
 * An Action whose execute does nothing; it is built without any action JSON.
 */
package app.model;

import android.app.Activity;

public class IgnoreNavAction extends Action {

    public IgnoreNavAction(){
        super();
    }

    @Override
    public void execute(Activity activity) {
    }
}
