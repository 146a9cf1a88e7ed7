/*
 * Drives the profile form in add mode. getProfile builds a new Profile from the loaded account's
 * id, or returns null while data or config is missing, which makes the base save return without
 * saving. createRequest wraps that profile and the entered rx number in a PatientProfileRequest.
 * onCreate shows the rx number field and hides delete. Page views and the start and end of each
 * save go to analytics under the addProfile event.
 */
package com.teltarel.rxpharmacy.profile;

import android.os.Bundle;
import android.view.View;

import com.pocketrx.family_drug20160922095111.R;

import app.model.Account2;
import app.model.Profile;

import api.JsonRequest;
import api.PatientProfileRequest;
import api.ProfileRequest;

import app.telemetry.AnalyticsTracker;

import app.analytics.events.NetworkEvent;
import app.analytics.events.Page;

import tracking.EventFlags;
import tracking.MessageTracker;
import tracking.ProfileValueField;

public class AddProfileActivity extends ProfileFormActivity {

    @Override
    protected ProfileRequest createRequest(Account2 account, Profile profile, String rxNumber, final JsonRequest.ResponseListener<String> listener) {
        // The rx number is passed through to the request here; the update screen's request drops
        // it.
        return new PatientProfileRequest(AddProfileActivity.this, account, profile, rxNumber, listener);
    }

    @Override
    protected int getSaveButtonLabel() {
        return R.string.add_person;
    }

    @Override
    protected int getSaveErrorRes() {
        return R.string.add_profile_error;
    }

    @Override
    protected int getNetworkErrorRes() {
        return R.string.add_profile_network_error;
    }

    @Override
    protected int getTitleRes() {
        return R.string.add_profile_title;
    }

    @Override
    protected Profile getProfile() {
        // Each call returns a new object, so every save attempt starts from a Profile built only
        // from the account id.
        if (account == null) {
            return null;
        }
        Account2 currentAccount = account.getConfig();
        if (currentAccount == null) {
            return null;
        }
        return new Profile(currentAccount.getAccountId());
    }

    @Override
    protected void trackSaveStart(MessageTracker tracker, ProfileValueField value, EventFlags flags) {
        AnalyticsTracker.getInstance().trackStartEventWithContexts(NetworkEvent.addProfile, tracker, value, flags);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These views are bound in super.onCreate, so visibility can only be set after it returns.
        rxNumberContainer.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackPageView(Page.PAGE_ADD_PROFILE);
    }

    @Override
    protected void trackSaveResult(MessageTracker tracker, ProfileValueField value, EventFlags flags) {
        AnalyticsTracker.getInstance().trackEndEventWithContexts(NetworkEvent.addProfile, tracker, value, flags);
    }
}
