/*
 * Shows an about screen with version and build labels and a credits button that opens
 * CreditsActivity. The button takes the theme's primary color when ThemeColors has one.
 * BaseToolbarActivity inflates the layout named by getLayoutResId, and each resume records an
 * about page view.
 */
package com.teltarel.rxpharmacy.settings;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pocketrx.family_drug20160922095111.R;

import app.analytics.events.Page;
import app.telemetry.AnalyticsTracker;
import app.ui.BaseToolbarActivity;
import app.ui.ThemeColors;

public class AboutActivity extends BaseToolbarActivity {

    private View creditsButton;

    /**
     * A null primary color returns early and leaves the button with the background from the
     * layout.
     */
    private void applyBackgroundColor() {
        ThemeColors themeColors = ThemeColors.getInstance();
        Integer primaryColor = themeColors.getPrimaryColor();
        if(primaryColor == null) {
            return;
        }

        creditsButton.setBackgroundColor(primaryColor);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_about;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.about_title);

        creditsButton = findViewById(R.id.credits_button);
        TextView versionName = (TextView) findViewById(R.id.version_name);
        TextView versionCode = (TextView) findViewById(R.id.version_code);
        TextView serverEnvironment = (TextView) findViewById(R.id.server_environment);

        applyBackgroundColor();

        Resources resources = getResources();
        // Both labels come from formatted string resources that are given the values passed here.
        String versionNameText = resources.getString(R.string.version_name_label, "4.0.1");
        versionName.setText(versionNameText);

        String versionCodeText = resources.getString(R.string.build_number_label, 20250212);
        versionCode.setText(versionCodeText);

        // The server environment row is hidden on every launch.
        serverEnvironment.setVisibility(View.GONE);

        creditsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, CreditsActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker
                .getInstance()
                .trackPageView(Page.PAGE_ABOUT);
    }
}
