/*
 * Displays the credits layout under a toolbar whose title comes from a string resource, and
 * records a credits page view on every resume; BaseToolbarActivity inflates the layout named by
 * getLayoutResId.
 */
package com.teltarel.rxpharmacy.settings;

import android.os.Bundle;

import com.pocketrx.family_drug20160922095111.R;

import app.analytics.events.Page;
import app.telemetry.AnalyticsTracker;
import app.ui.BaseToolbarActivity;

public class CreditsActivity extends BaseToolbarActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_credits;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.credits);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker
                .getInstance()
                .trackPageView(Page.PAGE_CREDITS);
    }
}
