/*
 * Hosts the order history list: it gives the base toolbar activity its layout resource and sets
 * the screen title after the base onCreate has run.
 */
package com.teltarel.rxpharmacy.orderhistory;

import android.os.Bundle;

import com.pocketrx.family_drug20160922095111.R;

import app.ui.BaseToolbarActivity;

public class OrderHistoryActivity extends BaseToolbarActivity {

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_order_history;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.order_history_title);
  }
}
