/*
 * Shows the activity_profile layout under a toolbar titled with the account title, whose back
 * arrow finishes the activity.
 */
package com.teltarel.rxpharmacy.profile;

import android.os.Bundle;
import android.view.View;

import com.pocketrx.family_drug20160922095111.R;

import app.ui.BaseToolbarActivity;

public class ProfileActivity extends BaseToolbarActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_profile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.my_account_title);
        toolbar.setNavigationIcon(R.drawable.vector_icon_back_arrow_white);
        // The back arrow just finishes this activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
