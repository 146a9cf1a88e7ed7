/*
 * Hosts a single order's detail screen: it supplies the layout resource to the base toolbar
 * activity and sets the title after the base onCreate.
 */
package com.teltarel.rxpharmacy.orderhistory;

import android.os.Bundle;

import com.pocketrx.family_drug20160922095111.R;

import app.ui.BaseToolbarActivity;

public class OrderHistoryDetailsActivity extends BaseToolbarActivity {

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_order_history_details;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(getString(R.string.order_details_title));
  }
}
