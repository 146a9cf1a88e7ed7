/*
 * Base form for creating or editing a patient profile. Subclasses supply the Profile, the request
 * that saves it, titles, error strings and analytics hooks. onCreate binds the views, runs
 * readIntentExtras, wires the save button, phone formatter, location spinner and birthday slash
 * insertion, then starts a loader whose result is stored in account and drives onProfilesLoaded
 * and populateFields. saveProfile validates the fields, writes them into the subclass's Profile
 * and queues the request. A success with an rx number first queues a profile refresh
 * (syncProfile), then the activity returns its result and finishes; the loading spinner's
 * visibility serves as the in-flight flag.
 */
package com.teltarel.rxpharmacy.profile;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.loader.app.LoaderManager;

import com.pocketrx.family_drug20160922095111.R;

import app.model.Account2;
import app.model.DeliveryTypes;
import app.model.PharmacyData;
import app.model.PharmacyLocation;
import app.model.PharmacyLocation2;
import app.model.Profile;

import app.ui.AppUtils;
import app.ui.BaseToolbarActivity;
import app.ui.DialogUtils;
import app.ui.PhoneNumberFormatter;
import app.ui.ThemeColors;

import api.JsonRequest;
import api.ProfileRequest;
import api.ProfilesRefreshRequest;
import api.RequestQueueManager;
import api.RequestUtils;
import api.ResponseWrapper;

import loaders.ProfileLoader;
import androidx.loader.content.Loader;
import adapters.LocationAdapter;

import com.android.volley.VolleyError;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import tracking.EventFlags;
import tracking.MessageTracker;
import tracking.ProfileValueField;

public abstract class ProfileFormActivity extends BaseToolbarActivity {

    protected EditText firstNameField, lastNameField, rxNumberField;
    protected EditText birthdayField;
    protected View loadingSpinner, phoneContainer, rxNumberContainer;
    protected EditText phoneField;
    protected Button deleteButton;
    /**
     * Null until the loader delivers data; save, sync and populate steps return early while it or
     * its config is null.
     */
    protected PharmacyData account;
    protected LocationAdapter locationAdapter;
    protected AppCompatSpinner locationSpinner;
    private Button editButton;
    /**
     * Set by saveProfile from the rx number text and read by the save success callback to pick
     * between refreshing and finishing; syncProfile clears it.
     */
    private boolean hasRxNumber;
    /**
     * Relation looked up for the spinner's current location; its first-name rule decides whether
     * an empty first name blocks the save.
     */
    private PharmacyLocation2 selectedRelation;

    /**
     * Checks run in a fixed order and only the first failure is shown: selected location, first
     * name when required, last name, birthday present, parseable and within range. A missing
     * account, config or profile ends the call with no message.
     */
    private void saveProfile() {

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

        // Read before setPhone overwrites it, so the comparison below compares the saved number
        // with the typed one.
        final String originalPhone = currentProfile.getPhone();

        final String first = firstNameField.getText().toString();
        final String last = lastNameField.getText().toString();
        final String phone = phoneField.getText().toString();

        final String delivery = DeliveryTypes.toDeliveryTypeName(0);

        String birthday = birthdayField.getText().toString();

        // Only reset phone verification if the client phone has changed.
        boolean newNumber = !AppUtils.samePhoneNumber(originalPhone, phone);

        Object selectedLocation = locationSpinner.getSelectedItem();
        // A null selection, as with an empty location list, or any other item type ends with the
        // subclass's save error.
        if (!(selectedLocation instanceof PharmacyLocation)) {
            showSaveError();
            return;
        }
        PharmacyLocation location = (PharmacyLocation) selectedLocation;
        final String locationId = location.getLocationId();

        // Check first name when required.
        if ((selectedRelation != null && selectedRelation.isFirstNameRequired()) && TextUtils.isEmpty(first)) {
            DialogUtils.showError(this, locationSpinner, R.string.first_name_missing);
            return;
        }
        if (TextUtils.isEmpty(last)) {
            DialogUtils.showError(this, locationSpinner, R.string.last_name_missing);
            return;
        }

        if (TextUtils.isEmpty(birthday)) {
            DialogUtils.showError(this, locationSpinner, R.string.date_of_birth_missing);
            return;
        }
        // Typed text is parsed with a UTC format and later re-emitted in the request date format
        // before it is stored.
        final Calendar calendar = AppUtils.parseDate(AppUtils.createUtcDateFormat(), birthday);
        final DateFormat dateFormat = RequestUtils.createDateFormat();
        Date birthDate = null;
        // Any exception from getTime leaves birthDate null, which is reported as an invalid date.
        try {
            birthDate = calendar.getTime();
        } catch (Exception ignore) {
        }
        if (birthDate == null) {
            DialogUtils.showError(this, locationSpinner, R.string.invalid_date);
            return;
        }
        long now = System.currentTimeMillis();
        // Oldest accepted birthday: 47,320 days before now.
        long minBirthday = now - 4088448000000L;
        long birthdayTime = birthDate.getTime();

        // Both bounds are exclusive. A birthday equal to now or to minBirthday is rejected, and
        // the lower bound lies about 129.6 years back.
        if (birthdayTime >= now) {
            DialogUtils.showError(this, locationSpinner, R.string.future_date_error);
            return;
        }
        if (birthdayTime <= minBirthday) {
            DialogUtils.showError(this, locationSpinner, R.string.invalid_date);
            return;
        }

        // Only the profile gets the reformatted value; the text in the field stays as typed.
        birthday = dateFormat.format(birthDate);

        currentProfile.setFirstName(first);
        currentProfile.setLastName(last);
        currentProfile.setDateOfBirth(birthday);

        currentProfile.setPhone(phone);
        currentProfile.setDefaultDeliveryType(delivery);
        currentProfile.setDefaultLocationId(locationId);

        // Clear the default delivery address.
        currentProfile.setDefaultAddressId(null);

        if (newNumber) {
            currentProfile.setPhoneVerified(Boolean.FALSE);
        }
        String rxNumber = rxNumberField.getText().toString();

        // A visible spinner means a request is already queued; hideLoading in each callback makes
        // saving possible again.
        if (loadingSpinner.getVisibility() == View.VISIBLE) {
            // Prevent repeat spam taps.
            return;
        }
        loadingSpinner.setVisibility(View.VISIBLE);
        hasRxNumber = !TextUtils.isEmpty(rxNumber);


        // Final copy used for the analytics flags; the callback reads the hasRxNumber field
        // instead.
        final boolean rxProvided = !TextUtils.isEmpty(rxNumber);
        final MessageTracker tracker = new MessageTracker();
        final ProfileValueField value = new ProfileValueField().setLocationId(locationId);
        final EventFlags flags = new EventFlags().withRxNumber(rxProvided);

        // A new profile may have no id yet; the success callback replaces it with the id the
        // server returns.
        String profileId = currentProfile.getProfileId();
        if (!TextUtils.isEmpty(profileId)) {
            tracker.setProfileId(profileId);
        }

        ProfileRequest request = createRequest(currentAccount, currentProfile, rxNumber, new JsonRequest.ResponseListener<String>() {
            @Override
            public void onError(VolleyError error) {
                // Failed saves are reported through trackSaveStart and successful ones through
                // trackSaveResult.
                trackSaveStart(tracker, value, flags);
                hideLoading();
                // ResponseWrapper errors get no dialog from this listener; any other Volley error
                // shows the subclass's network error.
                if (error instanceof ResponseWrapper) {
                    return;
                }
                DialogUtils.showError(ProfileFormActivity.this, locationSpinner, getNetworkErrorRes());
            }

            @Override
            public void onSuccess(String profileId) {
                tracker.setProfileId(profileId);
                trackSaveResult(tracker, value, flags);
                // With an rx number the spinner stays up until the refresh in syncProfile ends,
                // and only then does the activity return and finish.
                if (hasRxNumber) {
                    syncProfile();
                } else {
                    hideLoading();
                    returnResult();
                    finish();
                }
            }
        });
        RequestQueueManager.getInstance().addRequest(appContext, request);
    }

    /**
     * The extra carries the rx number field's text even when it is empty.
     */
    private void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("INTENT_RX_NUMBER_FOR_SEEDED_PROFILE", rxNumberField.getText().toString());
        setResult(Activity.RESULT_OK, intent);
    }

    private void showSaveError() {
        DialogUtils.showError(this, locationSpinner, getSaveErrorRes());
    }

    /**
     * Tints the save button with the theme's primary color and leaves the default tint when none
     * is set; it runs on create and again after each non-null load.
     */
    private void applyButtonTint() {
        Integer primaryColor = ThemeColors.getInstance().getPrimaryColor();
        if (primaryColor == null) {
            return;
        }
        ColorStateList colorState = ColorStateList.valueOf(primaryColor);
        editButton.setBackgroundTintList(colorState);
    }

    /**
     * Refreshes the account's profiles after a save that carried an rx number. The result is
     * returned and the activity finishes only when the refresh succeeds; otherwise it stays open
     * showing the sync error.
     */
    private void syncProfile() {
        if (account == null) {
            showSyncError();
            return;
        }
        final Account2 currentAccount = account.getConfig();

        if (currentAccount == null) {
            showSyncError();
            return;
        }
        hasRxNumber = false;

        final ProfilesRefreshRequest refreshRequest = new ProfilesRefreshRequest(this, currentAccount, new JsonRequest.ResponseListener<Void>() {
            @Override
            public void onError(VolleyError error) {
                hideLoading();
                // As with the save request, ResponseWrapper errors show no dialog here.
                if (error instanceof ResponseWrapper) {
                    return;
                }
                showSyncError();
            }

            @Override
            public void onSuccess(Void response) {
                hideLoading();
                returnResult();
                finish();
            }
        });
        RequestQueueManager.getInstance().addRequest(appContext, refreshRequest);
    }

    private void showSyncError() {
        hideLoading();
        DialogUtils.showError(ProfileFormActivity.this, locationSpinner, R.string.profile_user_sync_network_error);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_edit_profile;
    }

    /**
     * Hooks each subclass fills in: string resources, the Profile to save, the analytics calls and
     * the save request.
     */
    protected abstract int getSaveErrorRes();

    protected abstract int getNetworkErrorRes();

    protected abstract int getTitleRes();

    protected abstract Profile getProfile();

    protected abstract void trackSaveStart(MessageTracker tracker, ProfileValueField value, EventFlags flags);

    protected abstract void trackSaveResult(MessageTracker tracker, ProfileValueField value, EventFlags flags);

    protected abstract ProfileRequest createRequest(Account2 account, Profile profile, String rxNumber, final JsonRequest.ResponseListener<String> listener);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // First bind all our member variables
        setToolbarTitle(getTitleRes());
        locationSpinner = (AppCompatSpinner) findViewById(R.id.location_spinner);
        firstNameField = (EditText) findViewById(R.id.first_name);
        lastNameField = (EditText) findViewById(R.id.last_name);
        birthdayField = (EditText) findViewById(R.id.birthday);
        phoneContainer = findViewById(R.id.phone_field_container);
        phoneField = (EditText) findViewById(R.id.phone_number);
        rxNumberContainer = findViewById(R.id.rx_number_container);
        rxNumberField = (EditText) findViewById(R.id.rx_number);
        editButton = (Button) findViewById(R.id.edit_button);
        deleteButton = (Button) findViewById(R.id.delete_button);
        loadingSpinner = findViewById(R.id.loading_spinner);

        applyButtonTint();

        // Runs before the loader starts, so anything a subclass reads from the intent is ready for
        // onProfilesLoaded.
        readIntentExtras();

        editButton.setText(getSaveButtonLabel());

        locationAdapter = new LocationAdapter(appContext);
        locationSpinner.setAdapter(locationAdapter);
        hasRxNumber = false;

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });
        phoneField.addTextChangedListener(new PhoneNumberFormatter(phoneField));

        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object selectedItem = parent.getItemAtPosition(position);
                // Items that are not a PharmacyLocation are ignored, leaving the previous relation
                // in place.
                if (selectedItem instanceof PharmacyLocation) {
                    onRelationSelected((PharmacyLocation) selectedItem);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                onRelationSelected(null);
            }
        });

        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<PharmacyData>() {
            @Override
            public Loader<PharmacyData> onCreateLoader(int id, Bundle args) {
                return new ProfileLoader(appContext);
            }

            @Override
            public void onLoaderReset(Loader<PharmacyData> loader) {
            }

            @Override
            public void onLoadFinished(Loader<PharmacyData> loader, PharmacyData data) {
                // account is replaced before onProfilesLoaded even when data is null, so
                // subclasses see the missing result too.
                account = data;
                onProfilesLoaded();
                if (data == null) {
                    return;
                }
                applyButtonTint();
                Account2 firstAccount = data.getConfig();
                // Without a config every save returns early, so the form closes instead.
                if (firstAccount == null) {
                    finish();
                    return;
                }
                // Locations go into the adapter first so that populateFields can find spinner
                // positions for them.
                locationAdapter.setLocations(data.getPharmacyLocations());
                populateFields();
            }
        });
        toolbar.setNavigationIcon(R.drawable.vector_icon_back_arrow_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        birthdayField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence typing, int start, int before, int count) {
                String text = typing.toString();
                int len = text.length();
                // Only insertions (before == 0) add a slash. Typing "0" then "3" gives "03", which
                // becomes "03/"; "03/15" becomes "03/15/". The setText call fires this watcher
                // again with length 3 or 6, so no second slash is added. Deleting back to "03" has
                // before > 0 and leaves it alone.
                if (before == 0 && (len == 2 || len == 5)) {
                    String slashes = text + "/";
                    birthdayField.setText(slashes);

                    // Put the cursor after the inserted slash.
                    if (slashes.length() > (birthdayField.getText().length()))
                        return;
                    birthdayField.setSelection(slashes.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    protected void populateFields() {
        if (account == null) {
            return;
        }
        // Selects the account's pharmacy location; subclasses call this first and may then change
        // the selection.
        PharmacyLocation firstLocation = account.getPharmacyLocation();
        selectRelationship(firstLocation);
    }

    protected void onRelationSelected(PharmacyLocation location) {
        // No selection clears the stored relation.
        selectedRelation = location == null ? null : account.getPrescription(location.getLocationId());
    }

    /**
     * INVISIBLE rather than GONE keeps the layout stable; the saveProfile guard treats anything
     * but VISIBLE as idle.
     */
    protected void hideLoading() {
        loadingSpinner.setVisibility(View.INVISIBLE);
    }

    /**
     * Called on every load result, before the null check, with account already updated.
     */
    protected void onProfilesLoaded() {
    }

    protected abstract int getSaveButtonLabel();

    /**
     * Called once from onCreate, before the adapter, listeners and loader are set up.
     */
    protected void readIntentExtras() {
    }

    /**
     * A null location, or one the adapter reports at a negative position, leaves the spinner
     * unchanged.
     */
    protected void selectRelationship(PharmacyLocation location) {
        if (location == null) {
            return;
        }
        int pos = locationAdapter.getPosition(location);
        if (pos < 0) {
            return;
        }
        locationSpinner.setSelection(pos);
    }
}
