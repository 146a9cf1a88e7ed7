/*
 * Shows the account's profiles in an empty-state list. The base fragment gets its strings, icon
 * and target activity from the overrides here. A ProfileListState made in onAttach holds both the
 * adapter handed to the list and the profiles last loaded. onDataLoaded pushes each loaded refills
 * list into both.
 */
package com.teltarel.rxpharmacy.profile;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;

import app.ui.EmptyStateListFragment;

import i2.ProfileListState;

import app.model.PharmacyData;

import app.telemetry.AnalyticsTracker;

import app.analytics.events.Page;

public class MyAccountFragment extends EmptyStateListFragment {

    private ProfileListState profileState;

    @Override
    public void onAttach(Context context1) {
        super.onAttach(context1);
        // Made when the fragment attaches, so createAdapter and onDataLoaded have a state object
        // to use.
        profileState = new ProfileListState();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackPageView(Page.PAGE_PROFILES);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return profileState.adapter;
    }

    @Override
    protected int getActionTextRes() {
        return R.string.my_account_empty_state_add_button_text;
    }

    @Override
    protected int getHeaderTextRes() {
        return R.string.my_account_empty_state_title;
    }

    @Override
    protected int getTitleRes() {
        return R.string.my_account_guest_state_message;
    }

    @Override
    protected int getIconResId() {
        return R.drawable.vector_icon_group_black;
    }

    @Override
    protected int getDefaultTitleRes() {
        return R.string.my_account_empty_state_subtitle;
    }

    @Override
    protected void onDataLoaded(PharmacyData account) {
        // The same refills list goes to the state field and to the adapter, keeping the two in
        // step.
        profileState.profiles = account.getRefills();
        profileState.adapter.setProfiles(account.getRefills());
    }

    @Override
    protected Class<?> getTargetActivityClass() {
        return AddProfileActivity.class;
    }

    @Override
    protected String getSubtitle() {
        return getString(R.string.my_profiles);
    }

}
