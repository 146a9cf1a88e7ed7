/*
 * Screen that inflates activity_address and sets the addresses title on the toolbar after the base
 * onCreate has run.
 */
package com.teltarel.rxpharmacy.address;

import android.os.Bundle;

import app.ui.BaseToolbarActivity;

import com.pocketrx.family_drug20160922095111.R;

public class AddressActivity extends BaseToolbarActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_address;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.addresses_title);
    }
}
