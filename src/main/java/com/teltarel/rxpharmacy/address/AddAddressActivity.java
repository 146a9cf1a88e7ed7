/*
 * Configures the shared address form in BaseAddressActivity for creating a new address. It
 * supplies an AddAddressRequest, the add-address labels and error text, and a blank Address tied
 * to the current account.
 */
package com.teltarel.rxpharmacy.address;

import addresses.BaseAddressActivity;

import android.content.Context;

import api.AddressRequest;
import api.AddAddressRequest;
import api.JsonRequest;

import app.analytics.events.NetworkEvent;
import app.analytics.events.Page;
import app.model.Account2;
import app.model.Address;
import app.telemetry.AnalyticsTracker;

import com.pocketrx.family_drug20160922095111.R;

public class AddAddressActivity extends BaseAddressActivity {

    @Override
    protected AddressRequest createPresenter(final Context appContext, final Account2 config, final Address address, final JsonRequest.ResponseListener<Void> listener) {
        return new AddAddressRequest(this, config, address, listener);
    }

    @Override
    protected int getActionLabelRes() {
        return R.string.add_address;
    }

    @Override
    protected int getErrorMessageRes() {
        return R.string.add_address_network_error;
    }

    @Override
    protected int getTitleRes() {
        return R.string.add_address_title;
    }

    @Override
    protected Address getAddress() {
        // 使用账户Id创建新地址
        if (pharmacyData == null) return null;
        // getAddress returns null until pharmacyData and its config are both loaded; after that,
        // each call builds a new Address holding only the account ID.
        Account2 config = pharmacyData.getConfig();
        if (config == null) return null;

        return new Address(config.getAccountId());
    }

    @Override
    protected void trackProgress(boolean begin) {
        if (begin) {
            AnalyticsTracker.getInstance().trackEndEvent(NetworkEvent.addAddress);
        } else {
            AnalyticsTracker.getInstance().trackStartEvent(NetworkEvent.addAddress);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Records the add-address page view on every resume, not only the first display.
        AnalyticsTracker.getInstance().trackPageView(Page.PAGE_ADD_ADDRESS);
    }
}
