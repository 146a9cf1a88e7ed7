/*
 * Builds and submits a prescription refill for a signed-in account. A loader delivers
 * PharmacyData, which fills the location, profile and address spinners and picks a starting
 * profile. Choosing a profile pre-fills the phone, location, address and saved delivery method,
 * clears the medication selection and rebuilds that profile's medication list through AsyncRunner.
 * Choosing a location looks up its availability record, which sets the delivery options, the
 * comment rules and whether the address block shows. The refill button checks every selection,
 * sends a RegisteredRefillRequest through the shared request queue and opens the confirmation
 * screen on success. onCreateView must run before the loader callbacks or
 * addMedication/removeMedication, because they use the views, the adapters and the medications map
 * it creates.
 */
package com.teltarel.rxpharmacy.refill;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.rxpharmacy.address.AddAddressActivity;
import com.teltarel.rxpharmacy.address.AddressActivity;
import com.teltarel.rxpharmacy.medication.MedicationActivity;
import com.teltarel.rxpharmacy.profile.AddProfileActivity;
import com.teltarel.rxpharmacy.profile.ProfileActivity;
import com.teltarel.rxpharmacy.refill.guest.GuestRefillActivity;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;
import com.google.android.material.button.MaterialButton;
import com.pocketrx.family_drug20160922095111.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import app.transition.BaseFragment;
import app.model.Account2;
import app.model.Address;
import app.model.DeliveryTypes;
import app.model.ObjectItem;
import app.model.PharmacyData;
import app.model.PharmacyLocation;
import app.model.PharmacyLocation2;
import app.model.Prescription;
import app.model.Profile;
import app.ui.AddProfileItem;
import app.ui.AppUtils;
import app.ui.DialogUtils;
import app.ui.PhoneNumberFormatter;
import app.ui.ThemeColors;
import app.guest.form.RefillCart;
import app.telemetry.AnalyticsTracker;
import app.analytics.events.NetworkEvent;
import app.analytics.events.Page;

import api.JsonRequest;
import api.RegisteredRefillRequest;
import api.RequestQueueManager;
import api.ResponseWrapper;

import com.android.volley.VolleyError;

import tracking.MessageTracker;
import tracking.ProfileValueField;
import tracking.RefillTracking;

import adapters.DeliveryOptionAdapter;
import adapters.LocationAdapter;
import adapters.ProfileAdapter;

import addresses.AddressAdapter;
import medications.MedicationListAdapter;
import medications.MedicationListBuilder;
import items.MedicationItem;
import app.async.AsyncRunner;
import app.function.ResultConsumer;
import loaders.ProfileLoader;
import navigation.RefillNavigationTarget;
import refill.MedicationAdapter;
import refill.RefillSession;

public class RefillFragment extends BaseFragment {
    /**
     * Default delivery type of the last selected profile, kept as text until onLocationSelected
     * can match it against that location's delivery options.
     */
    private String savedDeliveryMethod;
    /**
     * Set by onProfileSelected and cleared by onLocationSelected once it has tried the saved
     * delivery method, so a profile's default is applied only once and does not override a later
     * manual choice.
     */
    private boolean pendingDeliverySelection;
    /**
     * Profile id taken from the launching intent's navigation target. It outranks the session's
     * profile id during initial selection and is cleared once a matching profile is selected.
     */
    private String requestedProfileId;
    /**
     * onLoadFinished picks a profile automatically only while this is true. It is set in
     * onCreateView, onResume and whenever a requested id exists, and cleared after a profile is
     * matched.
     */
    private boolean needsInitialProfileSelection;
    private TextView emptyMedicationText;
    private TextView profileMissingText;
    private RecyclerView medicationList;
    private MedicationListAdapter medicationAdapter;
    protected AddressAdapter addressAdapter;
    protected LocationAdapter locationAdapter;
    protected ProfileAdapter profileAdapter;
    protected DeliveryOptionAdapter deliveryAdapter;
    /**
     * Application context captured in onAttach and used for the adapters, the loader, the
     * medication builder and the request queue.
     */
    private Context appContext;

    private View emptyState;
    private View registeredContainer;
    private ImageView emptyStateIcon;
    private View loadingSpinner;
    private MaterialButton signInButton;
    private MaterialButton guestButton;
    private Spinner locationSpinner;
    private Spinner profileSpinner;
    private Spinner deliverySpinner;
    private Spinner addressSpinner;
    private TextView manageProfilesButton;
    private TextView manageMedicationsButton;
    private TextView manageAddressesButton;
    private EditText phoneNumberField;
    private EditText commentsField;
    private View commentContainer;
    private View addressContainer;
    private MaterialButton refillButton;
    private RecyclerView selectedMedicationList;
    private MedicationAdapter selectedMedicationAdapter;
    /**
     * Most recent loader result. It is null before the first load and again if a load delivers
     * null, and submitRefill and onLocationSelected do nothing while it is null.
     */
    private PharmacyData refillData;
    /**
     * Chosen prescriptions keyed by medication id, so adding the same id twice replaces the entry
     * instead of duplicating it. Created in onCreateView.
     */
    private HashMap<String, Prescription> medications;
    /**
     * Availability record for the selected location, set in onLocationSelected. It drives the
     * comment settings and address visibility and is attached to the order as its availability.
     */
    private PharmacyLocation2 selectedDelivery;

    /**
     * Clears the selected medications.
     */
    private void clearSelectedMedications() {
        // The selected-list adapter is refreshed afterwards so the screen matches the now-empty
        // map.
        medications.clear();
        showSelectedMedications();
    }

    private void showSelectedMedications() {
        // The adapter receives a new list copied from the map values, so the order follows HashMap
        // iteration rather than the order of selection.
        selectedMedicationAdapter.setMedications(new ArrayList<>(medications.values()));
    }

    /**
     * Loads medications from the pharmacy data supplied. The load process is run asynchronously,
     * and the result is set to the medication list view's adapter upon completion, overwriting the
     * previous data.
     *
     * @param data    The pharmacy data which contains the account's profiles and their
     *                medications.
     * @param profile The profile to load medications for.
     */
    private void loadMedications(PharmacyData data, Profile profile) {
        // The loader is created at call time, so the selection it carries is the map's contents at
        // this moment, not when the task runs.
        AsyncRunner.execute(createMedicationLoader(data, profile), createMedicationLoadCallback());
    }

    private Callable<List<MedicationItem>> createMedicationLoader(final PharmacyData data,
                                                                  final Profile profile) {
        // Copy the selection so the builder works on a fixed snapshot; addMedication or
        // removeMedication calls made while the build is pending do not change it.
        final HashMap<String, Prescription> selection = new HashMap<>(medications);
        return () -> MedicationListBuilder.build(appContext,
                profile, data, true, selection);
    }

    private ResultConsumer<List<MedicationItem>> createMedicationLoadCallback() {
        return items -> {
            // The adapter items are replaced as a whole. Visibility is then recomputed from the
            // selected profile's doses in refillData, not from the size of items.
            medicationAdapter.setItems(items);
            updateListVisibility();
        };
    }

    /**
     * Called when the refill button is tapped.
     */
    private void submitRefill() {
        final Activity activity = getActivity();
        // The request needs a live activity both for its constructor and for the error dialogs, so
        // a detached or finishing fragment sends nothing.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Before the first load completes there is no account configuration to build an order
        // from.
        if (refillData == null) {
            return;
        }

        final Account2 account = refillData.getConfig();
        if (account == null) {
            return;
        }

        // gather all of the order elements and attempt a refill
        String contactPhone = phoneNumberField.getText().toString();
        // The phone is read as displayed, including whatever PhoneNumberFormatter inserted while
        // the user typed.
        String note = commentsField.getText().toString();
        Object selectedProfile = profileSpinner.getSelectedItem();
        // The profile spinner can also hold non-Profile entries such as AddProfileItem; those
        // become null here and trigger the missing-profile message.
        final Profile profile = selectedProfile instanceof Profile ? (Profile) selectedProfile : null;

        if (profile == null) {
            DialogUtils.showMessage(activity, profileSpinner, R.string.profile_missing);
            return;
        }

        if (medications.isEmpty()) {
            DialogUtils.showMessage(activity, profileSpinner, R.string.medications_missing);
            return;
        }

        Object selectedLocation = locationSpinner.getSelectedItem();
        // A location entry without an id is treated the same as no location, which catches spinner
        // entries that carry no real location.
        PharmacyLocation location = selectedLocation instanceof PharmacyLocation ?
                (PharmacyLocation) selectedLocation : null;
        if (location == null || TextUtils.isEmpty(location.getLocationId())) {
            DialogUtils.showMessage(activity, profileSpinner, R.string.profile_location_missing);
            return;
        }

        Object selectedDeliveryId = deliverySpinner.getSelectedItem();
        final Integer deliveryId = selectedDeliveryId instanceof Integer
                ? (Integer) selectedDeliveryId : null;
        // A null delivery id counts as not shipping. An address is read only for shipping types,
        // so a pickup order sends a null address even when the address spinner holds a selection.
        boolean isShipping = (deliveryId != null) && DeliveryTypes.isShippingType(deliveryId);
        Address address = null;
        if (isShipping) {
            Object selectedAddress = addressSpinner.getSelectedItem();
            if (selectedAddress instanceof Address) {
                address = (Address) selectedAddress;
            }
        }

        // The order is assembled field by field, and isComplete then makes the final decision on
        // whether anything required is still missing.
        ObjectItem newRequest = new ObjectItem(account);
        newRequest.setPayment(profile);
        newRequest.setDestination(location);
        newRequest.setSelections(new ArrayList<Prescription>(medications.values()));
        newRequest.setDeliveryMethodId(deliveryId);
        newRequest.setShippingAddress(address);
        newRequest.setContactPhone(contactPhone);
        newRequest.setComment(note);
        newRequest.setAvailability(selectedDelivery);

        if (!newRequest.isComplete()) {
            DialogUtils.showErrorMessage(getActivity(), profileSpinner, R.string.refill_data_missing);
            return;
        }

        // The visible loading spinner doubles as the in-flight flag. A second tap while a request
        // is pending returns here, after validation, without sending a duplicate.
        if (loadingSpinner.getVisibility() == View.VISIBLE) {
            // a refill request is already in progress
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);

        ArrayList<Prescription> selection = newRequest.getSelections();
        // Falls back to 0 when getSelections returns null, so the tracking count never fails.
        int medCount = selection != null ? selection.size() : 0;
        // The analytics contexts are built before sending so that both callbacks report the same
        // profile, location and order details.
        final MessageTracker profileTracker = new MessageTracker()
                .setProfileId(profile.getProfileId());
        final ProfileValueField profileField = new ProfileValueField()
                .setLocationId(location.getLocationId());
        final RefillTracking tracking = new RefillTracking()
                .setDeliveryType(DeliveryTypes.toDeliveryTypeName(deliveryId))
                .setHasComments(!TextUtils.isEmpty(note))
                .setMedicationCount(medCount);
        RegisteredRefillRequest refillRequest = new RegisteredRefillRequest(
                activity, account, newRequest,
                new JsonRequest.ResponseListener<String>() {
                    @Override
                    public void onError(VolleyError error) {
                        AnalyticsTracker.getInstance().trackStartEventWithContexts(NetworkEvent.refill, profileTracker, profileField, tracking);
                        hideLoading();
                        // Only errors that are not ResponseWrapper get the generic network
                        // message; ResponseWrapper errors return without showing a dialog here.
                        if (!(error instanceof ResponseWrapper)) {
                            DialogUtils.showErrorMessage(getActivity(), profileSpinner,
                                    R.string.refill_network_error);
                        }
                    }

                    @Override
                    public void onSuccess(String responseData) {
                        // The selection limit is read from the session at response time and added
                        // to the tracking context only on success.
                        int selectionLimit = RefillSession.getInstance().getSelectionLimit();
                        tracking.setSelectionLimit(selectionLimit);
                        AnalyticsTracker.getInstance().trackStartEventWithContexts(NetworkEvent.refill, profileTracker, profileField, tracking);
                        hideLoading();
                        // The fragment may have been detached while the request was in flight, so
                        // the activity is fetched again. The loading state is already cleared
                        // before this early return.
                        final Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }

                        Intent refillIntent =
                                new Intent(activity, RefillConfirmationActivity.class);
                        activity.startActivity(refillIntent);
                        // Only a RefillActivity host is finished. Any other host stays beneath the
                        // confirmation screen.
                        if (activity instanceof RefillActivity) {
                            activity.finish();
                        }
                    }
                });

        // The request is queued with the application context, so queueing does not depend on the
        // activity that built it.
        RequestQueueManager.getInstance().addRequest(appContext, refillRequest);
    }

    /**
     * Runs at the end of onCreateView and creates the adapter that loadMedications later fills.
     */
    private void bindViews(final View containerView) {
        emptyMedicationText = (TextView) containerView.findViewById(R.id.emptyMedicationListTextView);
        profileMissingText = (TextView) containerView.findViewById(R.id.profileMissingTextView);
        medicationList = (RecyclerView) containerView.findViewById(R.id.medicationListRecyclerView);
        medicationAdapter = new MedicationListAdapter();
        medicationList.setAdapter(medicationAdapter);
    }

    /**
     * Runs from onCreateView and again on every load. Nothing changes while the primary color is
     * null; the light color is optional.
     */
    private void applyThemeColors() {
        final Integer primaryColor = ThemeColors.getInstance().getPrimaryColor();
        if (primaryColor == null) {
            return;
        }

        emptyStateIcon.setImageTintList(ColorStateList.valueOf(primaryColor));
        signInButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
        guestButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
        refillButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
        manageProfilesButton.setTextColor(primaryColor);
        manageMedicationsButton.setTextColor(primaryColor);
        manageAddressesButton.setTextColor(primaryColor);

        Integer lightColor = ThemeColors.getInstance().getLightColor();
        if (lightColor != null) {
            // The first matching state wins: a pressed link shows the light color, and any other
            // state matches the empty set and shows the primary color. This list replaces the
            // plain color set just above.
            ColorStateList linkTextColors = new ColorStateList(
                    new int[][] {new int[] {android.R.attr.state_pressed}, new int[] {}},
                    new int[] {lightColor, primaryColor});
            manageProfilesButton.setTextColor(linkTextColors);
            manageMedicationsButton.setTextColor(linkTextColors);
            manageAddressesButton.setTextColor(linkTextColors);
        }
    }

    /**
     * Alters settings on the dispensary's comments that will aid in validation (such as
     * comment length) or prompt the user (visibility).
     */
    private void applyCommentSettings() {
        if (selectedDelivery == null) {
            return;
        }

        // The field is emptied whenever a location's availability is applied, so switching
        // location discards a typed comment before the new limit takes effect.
        commentsField.setText("");
        int charLimit = selectedDelivery.getCommentCharLimit();
        boolean commentsVisible = selectedDelivery.getAllowsComments();
        // A limit of zero or less falls back to 255. For example, 0 gives 255 while 140 stays 140.
        if (charLimit <= 0) {
            charLimit = 255;
        }
        commentContainer.setVisibility(commentsVisible ? View.VISIBLE : View.GONE);

        // The length filter is replaced only while comments are visible; a hidden field keeps its
        // previous filter but has just been emptied.
        if (commentsVisible) {
            InputFilter[] filters = new InputFilter[]{
                    new InputFilter.LengthFilter(charLimit)};
            commentsField.setFilters(filters);
        }
    }

    /**
     * Must run after the delivery adapter holds the current location's options, because the
     * position is looked up there. onLocationSelected calls it right after setDeliveryOptions.
     */
    private void selectDeliveryMethod() {
        Integer deliveryType = DeliveryTypes.parseDeliveryType(savedDeliveryMethod);
        if (deliveryType == null) {
            return;
        }

        int methodPosition = deliveryAdapter.getPosition(deliveryType);
        // A saved type that this location does not offer yields -1 and leaves the current delivery
        // choice untouched.
        if (methodPosition < 0) {
            return;
        }

        deliverySpinner.setSelection(methodPosition);
    }

    /**
     * Replaces the medication area with the profile-missing message and hides both the empty text
     * and the list.
     */
    private void showProfileMissing() {
        profileMissingText.setVisibility(View.VISIBLE);
        emptyMedicationText.setVisibility(View.GONE);
        medicationList.setVisibility(View.GONE);
    }

    private void updateContainerVisibility(final Account2 config) {
        // An active configuration shows the registered refill form and hides the empty state;
        // otherwise the reverse.
        boolean isActive = AppUtils.isActiveItem(config);
        int inactiveViewVisibility = isActive ? View.GONE : View.VISIBLE;
        int activeViewVisibility = isActive ? View.VISIBLE : View.GONE;
        emptyState.setVisibility(inactiveViewVisibility);
        registeredContainer.setVisibility(activeViewVisibility);
    }

    private void updateListVisibility() {
        // The list counts as empty when no Profile is selected or when the selected profile has no
        // doses in refillData.
        boolean emptyList = true;

        Object selectedProfile = profileSpinner.getSelectedItem();
        if (selectedProfile instanceof Profile) {
            String profileId = ((Profile) selectedProfile).getProfileId();
            emptyList = AppUtils.isEmptyCollection(refillData.getDosesByKey(profileId));
        }

        int emptyListViewVisibility = emptyList
                ? View.VISIBLE
                : View.GONE;
        int listViewVisibility = !emptyList
                ? View.VISIBLE
                : View.GONE;

        // Any earlier profile-missing message is cleared, because a list or its empty text is now
        // shown instead.
        profileMissingText.setVisibility(View.GONE);
        emptyMedicationText.setVisibility(emptyListViewVisibility);
        medicationList.setVisibility(listViewVisibility);
    }

    private void updateAddressVisibility(final int type) {
        if (addressContainer == null) {
            return;
        }

        // The address block shows only for a shipping type whose availability allows delivery
        // details. With no availability record, details count as allowed, so the shipping type
        // alone decides.
        boolean isDeliveryAllowed = DeliveryTypes.isShippingType(type);
        boolean isPickupAllowed = selectedDelivery != null
                ? selectedDelivery.getAllowsDeliveryDetails()
                : true;
        int visibility = isDeliveryAllowed && isPickupAllowed ? View.VISIBLE : View.GONE;
        addressContainer.setVisibility(visibility);
    }

    /**
     * An empty id leaves the spinner as it is. Otherwise entries are scanned in order, non-Address
     * entries are skipped, and the first one whose id matches is selected. If none matches,
     * nothing changes.
     */
    private void selectAddress(final String selectedAddressId) {
        if (TextUtils.isEmpty(selectedAddressId)) {
            return;
        }

        int selectedAddressPosition = -1;
        Object address;
        int addressCount = addressAdapter.getCount();
        for (int a = 0; a < addressCount; ++a) {
            address = addressAdapter.getItem(a);
            if (!(address instanceof Address)) {
                continue;
            }

            String addressId = ((Address) address).getAddressId();
            if (selectedAddressId.equals(addressId)) {
                selectedAddressPosition = a;
                break;
            }
        }

        if (selectedAddressPosition < 0) {
            return;
        }

        addressSpinner.setSelection(selectedAddressPosition);
    }

    private void selectLocation(final String selectedLocationId) {
        // Position 0 is both the default and the fallback, and the search starts at index 1. An
        // empty id selects 0, and an unmatched id also ends at 0. Example: an id held at index 3
        // selects 3.
        int selectedLocationPosition = 0;
        if (!TextUtils.isEmpty(selectedLocationId)) {
            int locationCount = locationAdapter.getCount();
            for (int a = 1; a < locationCount; ++a) {
                Object location = locationAdapter.getItem(a);
                if (!(location instanceof PharmacyLocation)) {
                    continue;
                }

                String locationId = ((PharmacyLocation) location).getLocationId();
                if (selectedLocationId.equals(locationId)) {
                    selectedLocationPosition = a;
                    break;
                }
            }

            if (selectedLocationPosition < 0) {
                return;
            }
        }

        locationSpinner.setSelection(selectedLocationPosition);
    }

    /**
     * A null profile shows the missing message. A position outside the spinner's range is ignored.
     * When setSelection changes the position, the spinner's listener then runs onProfileSelected.
     */
    private void selectProfile(Profile profile) {
        if (profile == null) {
            showProfileMissing();
            return;
        }

        int selectedProfilePosition = profileAdapter.getPosition(profile);
        if (selectedProfilePosition >= 0 && selectedProfilePosition < profileSpinner.getCount()) {
            profileSpinner.setSelection(selectedProfilePosition);
        }
    }

    /**
     * Keyed by medication id, so re-adding the same medication replaces it. Requires onCreateView
     * to have created the map.
     */
    public void addMedication(Prescription medication) {
        medications.put(medication.getMedicationId(), medication);
        showSelectedMedications();
    }

    protected void hideLoading() {
        // INVISIBLE also clears the in-flight flag that submitRefill checks, allowing the next
        // submission.
        loadingSpinner.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityCreated(android.os.Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = this.getActivity();
        if (activity != null) {
            // A profile id passed through the launching intent is remembered here and applied when
            // the data loads.
            RefillNavigationTarget target = RefillNavigationTarget.fromIntent2(activity.getIntent());
            if (target != null) {
                this.requestedProfileId = target.getPatientProfileId();
            }
        }

        // Loader id 0 with a ProfileLoader. The callbacks use the views and adapters, so they rely
        // on onCreateView having run.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<PharmacyData>() {

            @Override
            public Loader<PharmacyData> onCreateLoader(int id, Bundle args) {
                return new ProfileLoader(appContext);
            }

            @Override
            public void onLoadFinished(Loader<PharmacyData> loader, PharmacyData data) {
                // The result is stored before the null check, so a null load also clears
                // refillData and blocks submission until the next non-null result.
                if ((refillData = data) == null) {
                    return;
                }

                applyThemeColors();
                Account2 account = data.getConfig();
                updateContainerVisibility(account);

                // populate spinners
                locationAdapter.setLocations(data.getPharmacyLocations());

                ArrayList<Profile> profiles = data.getRefills();
                profileAdapter.setProfiles(profiles);

                addressAdapter.setAddresses(data.getAppointments());

                // select the requested or previously selected profile
                final boolean hasProfileIdRequest = !TextUtils.isEmpty(requestedProfileId);
                if (hasProfileIdRequest) {
                    needsInitialProfileSelection = true;
                }

                // The requested id outranks the session's saved id, and with neither available the
                // first profile is used. If an id matches nothing, the flags stay set and the next
                // load tries again.
                if (needsInitialProfileSelection && !AppUtils.isEmptyCollection(profiles)) {
                    String selectedProfileId = RefillSession.getInstance().getProfileId();
                    if (hasProfileIdRequest) {
                        selectedProfileId = requestedProfileId;
                    }

                    Profile myProfile = null;
                    if (!TextUtils.isEmpty(selectedProfileId)) {
                        for (Profile profile : profiles) {
                            if (selectedProfileId.equals(profile.getProfileId())) {
                                myProfile = profile;
                                break;
                            }
                        }
                    } else {
                        myProfile = profiles.get(0);
                    }

                    if (myProfile != null) {
                        selectProfile(myProfile);
                        // The location is also set here from the profile's default, so it is
                        // correct even if the spinner position did not change and
                        // onProfileSelected does not run.
                        selectLocation(myProfile.getDefaultLocationId());
                        needsInitialProfileSelection = false;
                        requestedProfileId = null;
                    }
                }

                // The list is rebuilt for whatever profile the spinner now holds. This covers
                // loads where the selection stayed the same and the spinner listener therefore did
                // not fire.
                Object selectedProfile = profileSpinner.getSelectedItem();
                if (selectedProfile instanceof Profile) {
                    loadMedications(refillData, (Profile) selectedProfile);
                }
            }

            @Override
            public void onLoaderReset(Loader<PharmacyData> loader) {
            }
        });
    }

    public void removeMedication(Prescription medication) {
        // Removal is by medication id, so any entry with that id is dropped; an id not in the map
        // changes nothing.
        medications.remove(medication.getMedicationId());
        showSelectedMedications();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the application context is kept; the activity is fetched through getActivity
        // whenever it is needed.
        appContext = context.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_refill, container, false);

        registeredContainer = view.findViewById(R.id.registered_refill_container);
        emptyState = view.findViewById(R.id.empty_state);
        emptyStateIcon = (ImageView) view.findViewById(R.id.emptyStateIcon);
        loadingSpinner = view.findViewById(R.id.loading_spinner);
        signInButton = (MaterialButton) view.findViewById(R.id.sign_in_button);
        guestButton = (MaterialButton) view.findViewById(R.id.guest_button);
        locationSpinner = (Spinner) view.findViewById(R.id.location_spinner);
        profileSpinner = (Spinner) view.findViewById(R.id.profile_spinner);
        deliverySpinner = (Spinner) view.findViewById(R.id.delivery_spinner);
        addressSpinner = (Spinner) view.findViewById(R.id.address_spinner);
        manageProfilesButton = (TextView) view.findViewById(R.id.manage_profiles_button);
        manageMedicationsButton = (TextView) view.findViewById(R.id.manage_medications_button);
        manageAddressesButton = (TextView) view.findViewById(R.id.manage_addresses_button);
        phoneNumberField = (EditText) view.findViewById(R.id.phone_number);
        commentsField = (EditText) view.findViewById(R.id.comments);
        commentContainer = view.findViewById(R.id.comment_container);
        addressContainer = view.findViewById(R.id.address_container);
        refillButton = (MaterialButton) view.findViewById(R.id.refill_button);
        selectedMedicationList = (RecyclerView) view.findViewById(R.id.selected_medication_list);

        // Colors are applied before any data arrives and again in onLoadFinished.
        applyThemeColors();

        locationAdapter = new LocationAdapter(appContext);
        locationSpinner.setAdapter(locationAdapter);

        profileAdapter = new ProfileAdapter(appContext);
        profileSpinner.setAdapter(profileAdapter);

        deliveryAdapter = new DeliveryOptionAdapter(appContext);
        deliverySpinner.setAdapter(deliveryAdapter);

        addressAdapter = new AddressAdapter(appContext);
        addressSpinner.setAdapter(addressAdapter);

        // The selection map must exist before addMedication, removeMedication or loadMedications
        // are called.
        medications = new HashMap<>();
        selectedMedicationAdapter = new MedicationAdapter();
        selectedMedicationList.setLayoutManager(
                new LinearLayoutManager(appContext, LinearLayoutManager.VERTICAL, false));
        selectedMedicationList.setAdapter(selectedMedicationAdapter);
        selectedMedicationList.setNestedScrollingEnabled(false);
        // Ensures the first load result picks a profile automatically.
        needsInitialProfileSelection = true;

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegistrationActivity.start(getActivity());
            }
        });

        // The formatter rewrites the phone text as it is typed; submitRefill sends that text
        // unchanged.
        phoneNumberField.addTextChangedListener(
                new PhoneNumberFormatter(phoneNumberField));

        // set up spinners
        locationSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Entries that are not PharmacyLocation are ignored and leave the previous
                        // delivery options in place, while onNothingSelected clears them.
                        Object item = parent.getItemAtPosition(position);
                        if (item instanceof PharmacyLocation) {
                            onLocationSelected((PharmacyLocation) item);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        onLocationSelected(null);
                    }
                });

        profileSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        Object item = parent.getItemAtPosition(position);
                        if (item instanceof Profile) {
                            RefillFragment.this.onProfileSelected((Profile) item);
                        } else if (item instanceof AddProfileItem) {
                            final Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }

                            Intent profileIntent = new Intent(activity, AddProfileActivity.class);
                            startActivity(profileIntent);
                            profileSpinner.setSelection(0);
                        } else {
                            // Any other entry is treated as having no profile.
                            showProfileMissing();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        deliverySpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        Object item = parent.getItemAtPosition(position);
                        // Delivery entries are integer type ids. Anything else hides the address
                        // block.
                        if (item instanceof Integer) {
                            updateAddressVisibility((Integer) item);
                        } else if (addressContainer != null) {
                            addressContainer.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        if (addressContainer != null) {
                            addressContainer.setVisibility(View.GONE);
                        }
                    }
                });

        addressSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        final Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }

                        // Only the "add" entry is acted on here. A real address is read from the
                        // spinner when the refill is submitted.
                        Object selectedItem = parent.getItemAtPosition(position);
                        if (selectedItem instanceof AddProfileItem) {
                            Intent addressIntent = new Intent(activity, AddAddressActivity.class);
                            startActivity(addressIntent);
                            addressSpinner.setSelection(0); // reset the user's selection
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

        manageProfilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                startActivity(new Intent(activity, ProfileActivity.class));
            }
        });

        manageMedicationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                startActivity(new Intent(activity, MedicationActivity.class));
            }
        });

        manageAddressesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                startActivity(new Intent(activity, AddressActivity.class));
            }
        });

        guestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guest cart is emptied before switching to the guest flow, and the host
                // activity is finished so the registered form is not left behind it.
                RefillCart.getInstance().clear(appContext);
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                activity.startActivity(new Intent(activity, GuestRefillActivity.class));
                activity.finish();
            }
        });

        refillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRefill();
            }
        });

        bindViews(view);

        return view;
    }

    protected void onLocationSelected(PharmacyLocation location) {
        // Without a location or loaded data, the delivery options are cleared.
        if (location == null || refillData == null) {
            deliveryAdapter.setDeliveryOptions(null);
            return;
        }

        // The location's availability record is looked up by location id. A location with no
        // record also clears the delivery options and returns before the comment settings are
        // touched.
        selectedDelivery = refillData.getPrescription(location.getLocationId());
        if (selectedDelivery == null) {
            deliveryAdapter.setDeliveryOptions(null);
            return;
        }

        // Order matters: the comment rules and delivery options come first, then the saved method
        // is applied once, and address visibility is computed last from the resulting delivery
        // selection, or -1 when it holds no integer.
        applyCommentSettings();
        List<Integer> options = selectedDelivery.getDeliveryOptions();
        deliveryAdapter.setDeliveryOptions(options);
        if (pendingDeliverySelection) {
            selectDeliveryMethod();
            pendingDeliverySelection = false;
        }

        updateAddressVisibility(deliverySpinner.getSelectedItem() instanceof Integer ? (Integer) deliverySpinner.getSelectedItem() : -1);
    }

    protected void onProfileSelected(Profile profile) {
        if (profile == null) {
            showProfileMissing();
            return;
        }

        // The pending flag and saved method are set before the location changes, so that the next
        // onLocationSelected applies this profile's default delivery method.
        pendingDeliverySelection = true;
        savedDeliveryMethod = profile.getDefaultDeliveryType();
        phoneNumberField.setText(profile.getFormattedPhone());
        selectLocation(profile.getDefaultLocationId());
        selectAddress(profile.getDefaultAddressId());

        final RefillSession session = RefillSession.getInstance();
        // Saves the profile id in the session so that later loads can select this profile again.
        session.setProfileId(profile.getProfileId());

        // Selections belong to the previous profile, so they are dropped before this profile's
        // list is loaded.
        clearSelectedMedications();
        loadMedications(refillData, profile);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The page reported depends on the tracker's consent flag: the registered refill page when
        // it is set, the refill landing page otherwise.
        boolean hasPassedAgeGate = AnalyticsTracker.getInstance().isConsentGiven();
        AnalyticsTracker.getInstance().trackPageView(hasPassedAgeGate
                ? Page.PAGE_REGISTERED_REFILL
                : Page.PAGE_REFILL_LANDING);

        // Re-arms automatic profile selection so that the next load after returning to the screen
        // picks the session's or the requested profile.
        needsInitialProfileSelection = true;
    }
}
