/*
 * Edits an existing address in the shared address form. start passes only the address ID as an
 * intent extra, and readIntent stores it. When the addresses load, onAddressesLoaded finds the
 * Address with that ID, or closes the screen if none matches. populateFields copies that Address
 * into the inputs, and getAddress hands it to the AddressIdentifierRequest.
 */
package com.teltarel.rxpharmacy.address;

import addresses.BaseAddressActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import api.AddressIdentifierRequest;
import api.AddressRequest;
import api.JsonRequest;

import app.analytics.events.NetworkEvent;
import app.analytics.events.Page;
import app.model.Account2;
import app.model.Address;
import app.telemetry.AnalyticsTracker;
import app.ui.AppUtils;

import com.pocketrx.family_drug20160922095111.R;

import java.util.ArrayList;

public class UpdateAddressActivity extends BaseAddressActivity {

    public static void start(final Activity activity, final Address address) {
        // A null address or activity starts nothing.
        if (address == null || activity == null) {
            return;
        }
        final Intent i = new Intent(activity, UpdateAddressActivity.class);
        // Only the ID travels in the intent; the Address itself is looked up again from the loaded
        // data.
        i.putExtra("rxpharmacy.address.EXTRA_ADDRESS_ID", address.getAddressId());
        activity.startActivity(i);
    }

    private Address address;
    private String addressId;

    @Override
    protected AddressRequest createPresenter(final Context appContext, final Account2 config, final Address address, final JsonRequest.ResponseListener<Void> listener) {
        return new AddressIdentifierRequest(this, config, address, listener);
    }

    @Override
    protected void populateFields() {
        super.populateFields();

        // Inputs keep whatever the base populateFields set when data or the matched address is
        // missing.
        if (pharmacyData != null && address != null) {
            nameInput.setText(address.getAddressName());
            addressLine1Input.setText(address.getAddressLine1());
            addressLine2Input.setText(address.getAddressLine2());
            cityInput.setText(address.getCity());
            stateInput.setText(address.getState());
            zipCodeInput.setText(address.getZipCode());

        }
    }

    @Override
    protected int getActionLabelRes() {
        return R.string.save_changes;
    }

    @Override
    protected int getErrorMessageRes() {
        return R.string.update_address_network_error;
    }

    @Override
    protected int getTitleRes() {
        return R.string.update_address_title;
    }

    @Override
    protected void onAddressesLoaded() {
        super.onAddressesLoaded();

        // Find the address
        if (pharmacyData == null) {
            // With no data the address is cleared, but the screen stays open.
            address = null;
            return;
        }

        final ArrayList<Address> list = pharmacyData.getAppointments();

        // An ID that is missing or empty, or an empty address list, means there is nothing to
        // edit, so the screen closes.
        if (TextUtils.isEmpty(addressId) || AppUtils.isEmptyCollection(list)) {
            finish();
            return;
        }

        // Takes the first address whose ID equals addressId; addressId cannot be null here because
        // the isEmpty check passed.
        for (final Address a : list) {
            if (addressId.equals(a.getAddressId())) {
                address = a;
                break;
            }
        }
        // No matching ID leaves address null, so the screen closes.
        if (address == null) {
            finish();
        }
    }

    @Override
    protected void readIntent() {
        super.readIntent();


        final Intent intent = getIntent();
        if (intent != null) {
            addressId = intent.getStringExtra("rxpharmacy.address.EXTRA_ADDRESS_ID");
        }
    }

    @Override
    protected Address getAddress() {
        // Null until onAddressesLoaded has found a match.
        return address;
    }

    @Override
    protected void trackProgress(boolean begin) {
        if (begin) {
            AnalyticsTracker.getInstance().trackEndEvent(NetworkEvent.editAddress);
        } else {
            AnalyticsTracker.getInstance().trackStartEvent(NetworkEvent.editAddress);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        AnalyticsTracker.getInstance().trackPageView(Page.PAGE_EDIT_ADDRESS);
    }
}
