/*
 * Shows the account's addresses in an empty-state list screen. The base fragment takes its icon,
 * texts and target activity from the resource getters here. createAdapter builds the adapter, and
 * onDataLoaded fills it with the list returned by data.getAppointments().
 */
package com.teltarel.rxpharmacy.address;

import addresses.AddressListAdapter;

import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;

import app.analytics.events.Page;
import app.model.PharmacyData;
import app.telemetry.AnalyticsTracker;
import app.ui.EmptyStateListFragment;

public class AddressFragment extends EmptyStateListFragment {

    /**
     * Set only in createAdapter; it stays null until the base class asks for the adapter.
     */
    private AddressListAdapter adapter2;

    @Override
    protected int getIconResId() {
        return R.drawable.vector_icon_store_black;
    }

    @Override
    protected int getTitleRes() {
        return R.string.guest_state_address_message;
    }

    @Override
    protected int getDefaultTitleRes() {
        return R.string.empty_address_message;
    }

    @Override
    protected String getSubtitle() {
        return getString(R.string.your_addresses_screen_title);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        adapter2 = new AddressListAdapter();
        return adapter2;
    }

    @Override
    protected void onDataLoaded(final PharmacyData data) {
        // Null data, or data that arrives before the adapter exists, leaves the list unchanged.
        if (data != null) {
            if (adapter2 != null)
                adapter2.setAddresses(data.getAppointments());
        }
    }

    @Override
    protected int getActionTextRes() {
        return R.string.empty_address_button_label;
    }

    @Override
    protected Class<?> getTargetActivityClass() {
        // The empty-state action button opens AddAddressActivity.
        return AddAddressActivity.class;
    }

    @Override
    protected int getHeaderTextRes() {
        return R.string.empty_address_header;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Page view tracking for empty state fragment pages
        AnalyticsTracker.getInstance().trackPageView(Page.PAGE_ADDRESSES);
    }

}
