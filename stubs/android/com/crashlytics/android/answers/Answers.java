package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Stand-in for the Crashlytics Answers kit, which no registry serves: only the members the app
 * calls. Custom events are written to Logcat instead of being sent to the Answers service.
 */
public class Answers {

    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }
}
