/*
 * Shows the pharmacy locations layout under a toolbar with the locations title and a white back
 * arrow; tapping the arrow finishes the activity.
 */
package com.teltarel.rxpharmacy.location;

import android.os.Bundle;
import android.view.View;

import com.pocketrx.family_drug20160922095111.R;

import app.ui.BaseToolbarActivity;

/** Shows pharmacy locations. */
public class LocationActivity extends BaseToolbarActivity {

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_location;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.pharmacy_locations_screen_title);
    toolbar.setNavigationIcon(R.drawable.vector_icon_back_arrow_white);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Finishing drops this screen and returns to whatever launched it.
        finish();
      }
    });
  }
}
