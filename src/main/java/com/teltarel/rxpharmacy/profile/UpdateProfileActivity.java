/*
 * Drives the profile form in edit mode for one existing profile, named by the id that launch puts
 * into the intent. readIntentExtras stores that id during onCreate. onProfilesLoaded finds the
 * matching profile in each load and closes the screen if it is absent, and populateFields then
 * fills the form from it. Saving sends a ProfileIdentifierRequest without the rx number, which
 * stays hidden. The delete button opens a confirmation dialog whose positive action sends a
 * DeactivateProfileRequest. Page views, edits and removals are reported to analytics.
 */
package com.teltarel.rxpharmacy.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.pocketrx.family_drug20160922095111.R;

import app.ui.AppUtils;
import app.ui.DialogUtils;

import java.util.ArrayList;
import java.util.Calendar;

import app.model.Account2;
import app.model.PharmacyLocation;
import app.model.Profile;

import api.DeactivateProfileRequest;
import api.JsonRequest;
import api.ProfileIdentifierRequest;
import api.ProfileRequest;
import api.RequestQueueManager;
import api.RequestUtils;

import com.android.volley.VolleyError;

import app.telemetry.AnalyticsTracker;

import app.analytics.events.NetworkEvent;
import app.analytics.events.Page;

import tracking.EventFlags;
import tracking.MessageTracker;
import tracking.ProfileValueField;

public class UpdateProfileActivity extends ProfileFormActivity {

    /**
     * Set only by onProfilesLoaded; the base save and deleteProfile do nothing while it is null.
     */
    private Profile profile;
    private String profileId;
    /**
     * Holds the confirmation dialog while it is open; cancel and the negative button clear it.
     */
    private AlertDialog deleteDialog;

    private void bindDeleteButton() {
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog();
            }
        });
    }

    private void showDeleteDialog() {
        // No dialog is built once the activity is finishing.
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DeleteProfileDialog);

        builder.setTitle(R.string.delete_profile_title)
                .setMessage(R.string.delete_profile_message);

        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        deleteProfile();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        deleteDialog = null;
                    }
                });

        deleteDialog = builder.create();
        // Window features must be requested before the dialog's content is set, so this has to
        // come before show().
        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                deleteDialog = null;
            }
        });
        deleteDialog.show();
    }

    private void deleteProfile() {

        if (account == null) {
            return;
        }
        final Account2 currentAccount = account.getConfig();

        if (currentAccount == null) {
            return;
        }
        Profile currentProfile = getProfile();
        if (currentProfile == null) {
            return;
        }
        // The spinner stays visible until either callback hides it.
        loadingSpinner.setVisibility(View.VISIBLE);
        // Tracking context is taken from the profile before the request is queued, so both
        // callbacks report the same id and location.
        final MessageTracker tracker = new MessageTracker().setProfileId(currentProfile.getProfileId());
        final ProfileValueField value = new ProfileValueField().setLocationId(currentProfile.getDefaultLocationId());
        DeactivateProfileRequest request = new DeactivateProfileRequest(this, currentAccount, currentProfile, new JsonRequest.ResponseListener<Void>() {
            @Override
            public void onError(VolleyError error) {
                AnalyticsTracker.getInstance().trackStartEventWithContexts(NetworkEvent.removeProfile, tracker, value);
                hideLoading();
                DialogUtils.showErrorMessage(UpdateProfileActivity.this, loadingSpinner, R.string.delete_profile_error_message);
            }

            @Override
            public void onSuccess(Void response) {
                AnalyticsTracker.getInstance().trackEndEventWithContexts(NetworkEvent.removeProfile, tracker, value);
                hideLoading();
                // The message is shown, then the activity finishes even though the deleted profile
                // was being edited.
                DialogUtils.showMessage(UpdateProfileActivity.this, R.string.delete_profile_success_message);
                finish();
            }
        });
        RequestQueueManager.getInstance().addRequest(appContext, request);
    }

    /**
     * Only the profile id travels in the intent; the profile object itself is found again in the
     * loaded data. Null arguments start nothing.
     */
    public static void launch(Activity activity, Profile profile) {
        if (profile == null || activity == null) {
            return;
        }
        Intent intent = new Intent(activity, UpdateProfileActivity.class);
        intent.putExtra("rxpharmacy.profile.PROFILE_ID", profile.getProfileId());
        activity.startActivity(intent);
    }

    @Override
    protected ProfileRequest createRequest(Account2 account, Profile profile, String rxNumber, final JsonRequest.ResponseListener<String> listener) {
        // The rx number argument is not used by this request.
        return new ProfileIdentifierRequest(UpdateProfileActivity.this, account, profile, listener);
    }

    @Override
    protected void populateFields() {
        super.populateFields();
        if (account == null || profile == null) {
            return;
        }
        firstNameField.setText(profile.getFirstName());
        lastNameField.setText(profile.getLastName());

        phoneField.setText(profile.getFormattedPhone());

        String dateOfBirth = profile.getDateOfBirth();

        // Converts the stored request-format date to MM/dd/yyyy, whose slashes sit after 2 and 5
        // characters, as the base class's birthday watcher inserts them. saveProfile converts it
        // back when saving.
        final Calendar calendar = AppUtils.parseDate(RequestUtils.createDateFormat(), dateOfBirth);
        String birthday = DateFormat.format("MM/dd/yyyy", calendar).toString();
        birthdayField.setText(birthday);

        // Runs after super.populateFields selected the account's location, so the profile's own
        // location replaces that selection when the adapter holds it.
        selectRelationship(profile.getAddress());
    }

    @Override
    protected int getSaveButtonLabel() {
        return R.string.save_changes;
    }

    @Override
    protected int getSaveErrorRes() {
        return R.string.update_profile_error;
    }

    @Override
    protected int getNetworkErrorRes() {
        return R.string.update_profile_network_error;
    }

    @Override
    protected int getTitleRes() {
        return R.string.update_profile_title;
    }

    @Override
    protected void onProfilesLoaded() {
        super.onProfilesLoaded();

        // Clearing profile makes getProfile return null, which stops save and delete.
        if (account == null) {
            profile = null;
            return;
        }

        ArrayList<Profile> profiles = account.getRefills();
        if (TextUtils.isEmpty(profileId) || AppUtils.isEmptyCollection(profiles)) {
            // Bail if we're missing the selected profile ID
            // or have zero profiles.
            finish();
            return;
        }
        // Look up the current profile.
        for (Profile pro : profiles) {
            if (profileId.equals(pro.getProfileId())) {
                profile = pro;
                break;
            }
        }
        if (profile == null) {
            // Bail without a profile.
            finish();
        }
    }

    @Override
    protected void readIntentExtras() {
        super.readIntentExtras();

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // Key must match the one launch writes; without it profileId stays null and the first load
        // closes the screen.
        profileId = intent.getStringExtra("rxpharmacy.profile.PROFILE_ID");
    }

    @Override
    protected Profile getProfile() {
        return profile;
    }

    @Override
    protected void trackSaveStart(MessageTracker tracker, ProfileValueField value, EventFlags flags) {
        // Unlike the add screen, the flags are not passed on to the tracker.
        AnalyticsTracker.getInstance().trackStartEventWithContexts(NetworkEvent.editProfile, tracker, value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Edit mode hides the rx number and shows delete, using views bound in super.onCreate.
        rxNumberContainer.setVisibility(View.GONE);
        deleteButton.setVisibility(View.VISIBLE);
        bindDeleteButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackPageView(Page.PAGE_EDIT_PROFILE);
    }

    @Override
    protected void trackSaveResult(MessageTracker tracker, ProfileValueField value, EventFlags flags) {
        AnalyticsTracker.getInstance().trackEndEventWithContexts(NetworkEvent.editProfile, tracker, value);
    }

    @Override
    protected void onRelationSelected(PharmacyLocation location) {
        super.onRelationSelected(location);
    }
}
