package com.teltarel.rxpharmacy.inbox;

import android.content.Intent;
import android.os.Bundle;

import com.pocketrx.family_drug20160922095111.R;

import app.ui.BaseToolbarActivity;
import app.model.InboxProfileNavData;

/**
 * Entry point that shows the profile list and forwards any inbox navigation data from its
 * launching intent.
 */
public class InboxProfileListActivity extends BaseToolbarActivity {
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_profile_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.inbox_profile_list_title);

        // Hand the navigation data of the launching intent on to the inbox
        Intent launchIntent = getIntent();
        InboxProfileNavData data = InboxProfileNavData.fromIntent(launchIntent);
        // Forwarded only on first creation and when the intent carried navigation data.
        if (data != null && savedInstanceState == null) {
            data.openInbox(this);
        }
    }
}
