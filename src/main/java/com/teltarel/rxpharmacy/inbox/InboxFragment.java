/*
 * Shows one profile's inbox as a conversation list and keeps it synced. Two loaders feed it: one
 * loads the profile and pharmacy data, which decides which views show, whether to ask for message
 * consent and whether to act on navigation data from the launch intent; the other supplies a
 * conversation cursor to the adapter. Conversation syncs go out as GetConversationsRequest,
 * started by the first profile load, by scrolling to the bottom, by consent acceptance and by a
 * 10-second background timer, with syncInProgress allowing one at a time. A page-view event is
 * sent once both loaders have delivered after attach or resume. setProfileId can change the
 * profile at any time and restarts both loaders.
 */
package com.teltarel.rxpharmacy.inbox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.rxpharmacy.registration.RegistrationActivity;
import com.pocketrx.family_drug20160922095111.R;

import api.JsonRequest;
import api.GetConversationsRequest;
import api.MessageConsentRequest;
import api.ProfilesRefreshRequest;
import api.RequestQueueManager;

import app.ui.AppUtils;
import app.ui.DialogUtils;
import app.ui.ThemeColors;

import app.inbox.ui.ConversationAdapter;
import app.inbox.ui.Counter;

import app.analytics.events.AppEvent;
import app.analytics.events.NetworkEvent;
import app.analytics.events.Page;
import app.analytics.events.UserEvent;

import app.transition.BaseFragment;
import androidx.fragment.app.FragmentActivity;

import loaders.InboxSync;
import loaders.ProfileLoader;

import app.model.Account2;
import app.model.InboxProfileNavData;
import app.model.PayloadRecord;
import app.model.PharmacyData;
import app.model.PharmacyLocation2;
import app.model.Profile;

import com.android.volley.VolleyError;

import androidx.loader.content.Loader;

import app.telemetry.AnalyticsTracker;

import tracking.MessageTracker;
import tracking.PageState;
import tracking.ProfileValueField;
import tracking.TrackingContext;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class InboxFragment extends BaseFragment {
    private Context appContext;
    /**
     * Latest result of the profile loader; null until it first finishes, and most helpers treat
     * null as "no profile" or "inbox inactive".
     */
    private PharmacyData profileListData;
    /**
     * Config taken from the profile data on every profile load; loadConversations and
     * acceptConsent do nothing while it is null.
     */
    private Account2 account;

    /**
     * Set only through setProfileId; both loaders and every profile lookup read it, so a change
     * must restart the loaders.
     */
    private String profileId;

    private ConversationAdapter conversationAdapter;

    private RecyclerView conversationList;
    private View         emptyStateView;
    private View         loadingSpinner;
    private View         guestStateView;
    private View         addPhoneStateView;
    private ImageView    emptyStateImage;
    private ImageView    addPhoneImage;
    private ImageView    guestIcon;

    private AlertDialog consentDialog;
    private AlertDialog verifyPhoneDialog;
    private View        signInButton;
    private View        createConversationButton;
    private View        addButton;
    private View        addPhoneButton;

    /**
     * Created in onCreateView and handed to every GetConversationsRequest, so it is replaced
     * whenever the view is recreated.
     */
    private Counter   syncState;
    /**
     * One executor per created view: startRefreshTimer creates it, and onDestroyView or the task
     * itself shuts it down once the fragment is detached.
     */
    private ScheduledThreadPoolExecutor refreshExecutor;

    /**
     * Stops handleProfileNavigation from opening the web URL and finishing the activity a second
     * time; reset in onCreateView.
     */
    private boolean activityFinishing;
    /**
     * True from enqueueing a conversation request until its onError or onResponse runs; while set,
     * loadConversations returns at once, so only one sync from this fragment is outstanding.
     */
    private boolean syncInProgress;

    /**
     * Starts true and is cleared after the consent dialog first shows, so the prompt appears at
     * most once per fragment instance; onCreateView does not reset it.
     */
    private boolean consentDialogPending = true;

    /**
     * Replaced in onAttach, which then re-applies profileId, so an id set before attach still
     * reaches the tracker used for events.
     */
    private MessageTracker profileData = new MessageTracker();

    /**
     * Set by onCreateView and resetConversations; each profile load calls refreshConversations
     * while it is true. It is cleared only after a request is enqueued, so a sync skipped for lack
     * of account or profile is retried on the next profile load.
     */
    private boolean needsReload;

    /**
     * Set in onCreateView and cleared by refreshProfilesIfNeeded once it enqueues its request,
     * giving one profile refresh per created view.
     */
    private boolean needsConsentLoad;
    /**
     * This flag and hasConversations are set to true and never reset in this class;
     * maybeTrackPageView needs both.
     */
    private boolean hasProfile = false;
    private boolean hasConversations = false;
    /**
     * Re-armed in onAttach and onResume and cleared once the page event is sent, so one event goes
     * out per attach or resume.
     */
    private boolean pendingTrackingEvent;
    private ProfileValueField visitData;

    /**
     * Navigation data from the launch intent, read only on first creation; handleProfileNavigation
     * keeps it until it can act on it.
     */
    private InboxProfileNavData pendingIntentData;

    LoaderManager.LoaderCallbacks<PharmacyData> profileLoaderCallbacks = new LoaderManager.LoaderCallbacks<PharmacyData>() {
        @Override
        public Loader<PharmacyData> onCreateLoader(int id, Bundle bundle) {
            return new ProfileLoader(appContext);
        }

        @Override
        public void onLoadFinished(Loader<PharmacyData> loader, PharmacyData result) {
            // Stored first because every helper called below reads this field rather than the
            // parameter.
            profileListData = result;

            // hasProfile becomes true only when the current profileId is found; until then the
            // page-view event is never sent.
            Profile profile = AppUtils.findMemberById(profileListData, profileId);
            if (profile != null) {
                hasProfile = true;
                visitData.setLocationId(profile.getDefaultLocationId());
            }
            account = profileListData == null ? null : result.getConfig();

            // Runs once per created view, guarded by needsConsentLoad.
            refreshProfilesIfNeeded();

            updateEmptyState(account);
            updateViews();

            maybeTrackPageView();

            // After view creation or a profile change, the first profile load starts a
            // spinner-showing sync.
            if(needsReload) {
                refreshConversations();
            }
            // Runs last so it sees the updated profile data; when it returns early the navigation
            // data stays pending for the next load.
            handleProfileNavigation();
        }

        @Override
        public void onLoaderReset(Loader<PharmacyData> loader) {
        }
    };

    LoaderManager.LoaderCallbacks<Cursor> cursorLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
            return new InboxSync(appContext, profileId);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The adapter gets the cursor first because updateViews decides list and empty-state
            // visibility from its item count.
            conversationAdapter.swapCursor(data);
            updateViews();

            // Any finished cursor load counts, even an empty one, so an inbox with no rows still
            // lets the page event fire.
            hasConversations = true;
            maybeTrackPageView();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            conversationAdapter.swapCursor(null);
            updateViews();
        }
    };

    /**
     * Runs from onCreateView after every tinted view is bound; with no primary color set, the
     * layout's own tints stay.
     */
    private void applyThemeTint() {
        Integer primary = ThemeColors.getInstance().getPrimaryColor();
        if (primary == null) {
            return;
        }
        ColorStateList tint = ColorStateList.valueOf(primary);
        signInButton.setBackgroundTintList(tint);
        addPhoneButton.setBackgroundTintList(tint);
        createConversationButton.setBackgroundTintList(tint);
        addButton.setBackgroundTintList(tint);
        emptyStateImage.setImageTintList(tint);
        addPhoneImage.setImageTintList(tint);
        guestIcon.setImageTintList(tint);
    }

    /**
     * Clearing the cursor right away keeps the previous profile's rows off screen; needsReload
     * makes the next profile load fetch for the new one.
     */
    private void resetConversations() {
        needsReload = true;

        conversationAdapter.swapCursor(null);
    }

    /**
     * Consumes pendingIntentData once profile data exists. A payload for another profile or
     * location opens its web URL and finishes the activity; otherwise the conversation opens if
     * the inbox is active and the profile is set up. Each early return leaves the data pending, so
     * a later profile load retries; a profile with no verified phone gets the verify dialog on
     * each retry, deduplicated by showVerifyPhoneDialog.
     */
    private void handleProfileNavigation() {
        if (pendingIntentData == null) {
            return;
        }

        if (profileListData == null) {
            return;
        }

        final PayloadRecord conversation = pendingIntentData.getConversation();
        // Example: current profile "p1" at location "L1" and a payload for profile "p2" makes
        // isPayloadStale return true, so the web URL opens instead of a conversation.
        if (isPayloadStale(conversation)) {
            // The payload belongs to another profile or location
            final Activity activity = getActivity();
            if (activityFinishing || activity == null) {
                return;
            }
            // Set before finish() so a profile load arriving meanwhile cannot repeat the redirect.
            activityFinishing = true;
            pendingIntentData.openWebUrl(activity);
            activity.finish();
        } else {
            if (!isActiveProfile()) {
                return;
            }
            if (isNoProfile()) {
                showVerifyPhoneDialog();
                return;
            }
            if (isUnregistered()) {
                return;
            }
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            MessageListActivity.startWithSubject(activity,
                pendingIntentData.getConversationId(), pendingIntentData.getSubject());
        }

        // Reached only after one of the two navigations was started.
        pendingIntentData = null;
    }

    /**
     * Hide the initial spinner and make the content view visible
     */
    private void hideLoading() {
        // The spinner must be hidden before updateViews runs, since updateViews treats a visible
        // spinner as "loading" and hides the empty state.
        loadingSpinner.setVisibility(View.GONE);
        updateViews();
    }

    private void openProfilePhone() {
        // The click is tracked even if the activity is gone and navigation is skipped.
        AnalyticsTracker.getInstance().trackUnstructuredEventWithContexts(UserEvent.userEnterProfilePhoneClick, profileData, visitData);
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        ProfilePhoneActivity.start(activity, profileId);
    }

    private void openCreateConversation() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        CreateConversationActivity.startForProfile(activity, profileId);
    }

    /**
     * Called from both loader callbacks, so the event goes out from whichever one finishes second,
     * with the state computed at that moment.
     */
    private void maybeTrackPageView() {
        // Sent once both the profiles and the conversations have loaded
        if (!pendingTrackingEvent) {
            return;
        }
        if (!hasProfile || !hasConversations) {
            return;
        }

        TrackingContext context = new TrackingContext();
        context.setPremium(isPremium());

        PageState state = new PageState();
        // The first matching case wins: a profile with a verified phone but signed out is recorded
        // as unregistered, not by its conversation count.
        if (isNoProfile()) {
            state.markNoProfile();
        } else if (isUnregistered()) {
            state.markUnregistered();
        } else if (conversationAdapter.getItemCount() > 0) {
            state.markHasConversations();
        } else {
            state.markNoConversations();
        }

        AnalyticsTracker.getInstance().trackStructuredEventWithContexts(AppEvent.inboxConversationListOpen, profileData, visitData, context, state);

        // Cleared only after sending; every early return above keeps the event pending.
        pendingTrackingEvent = false;
    }

    // True when there is no profile yet, or it lacks a verified phone
    private boolean isNoProfile() {
        // Example: a found profile with phone "" or an unverified phone returns true, the same as
        // when no profile is loaded.
        if (profileListData == null) {
            return true;
        }

        Profile profile = AppUtils.findMemberById(profileListData, profileId);
        if (profile == null) {
            return true;
        }

        String phone = profile.getPhone();
        boolean phoneVerified = profile.isPhoneVerified();
        // A null or empty phone counts as missing, as does an unverified one.
        if (TextUtils.isEmpty(phone) || !phoneVerified) {
            return true;
        }

        return false;
    }

    /**
     * A missing profile counts as unregistered too, so when isNoProfile is true because of a
     * missing profile, this is true as well.
     */
    private boolean isUnregistered() {
        Profile profile = AppUtils.findMemberById(profileListData, profileId);
        if (profile == null) {
            return true;
        }

        return profile.isSignedOut();
    }

    private void onConsentDeclined() {
        consentDialog = null;

        AnalyticsTracker.getInstance().trackUnstructuredEventWithContexts(UserEvent.userDeclineMessageConsentClick, profileData, visitData);
    }

    private void refreshConversations() {
        loadConversations(true);
    }

    /**
     * Each precondition returns silently: detached fragment, no account, profile not found, or a
     * sync already running. Only when all pass is syncInProgress set and the request enqueued.
     */
    private void loadConversations(boolean showSpinner) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        final Account2 account = this.account;
        if (account == null) {
            return;
        }

        final Profile profile = AppUtils.findMemberById(profileListData, profileId);
        if (profile == null) {
            return;
        }

        // Avoid multiple outstanding syncs
        if (syncInProgress) {
            return;
        }

        syncInProgress = true;

        if (showSpinner) {
            loadingSpinner.setVisibility(View.VISIBLE);
        }

        // Both callbacks clear syncInProgress and hide the spinner, which also re-evaluates every
        // view through updateViews.
        GetConversationsRequest request = new GetConversationsRequest(activity, account, profile, syncState, new JsonRequest.ResponseListener<Void>() {
            @Override
            public void onError(VolleyError error) {
                syncInProgress = false;

                // Stop the spinner
                hideLoading();

                // Suppress the error if the user doesn't have the inbox set up yet
                boolean noProfile = isNoProfile();
                // Errors are expected before the inbox is set up, so the snackbar appears only for
                // a profile with a verified phone that is registered.
                boolean unregistered = isUnregistered();

                if (noProfile || unregistered) {
                    return;
                }

                DialogUtils.showSnackbar(getActivity(), loadingSpinner, R.string.get_conversations_network_error);
            }

            @Override
            public void onResponse(Void result) {
                syncInProgress = false;

                // Stop the spinner
                hideLoading();
            }
        });

        RequestQueueManager.getInstance().addRequest(appContext, request);
        // Reaching this line means a request was enqueued, so the pending reload is satisfied.
        needsReload = false;
    }

    /**
     * Sends message consent for the current profile. The spinner doubles as a busy flag, so a
     * second accept while any request shows it is ignored.
     */
    private void acceptConsent() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Account2 account = this.account;
        if (account == null) {
            return;
        }

        if (TextUtils.isEmpty(profileId)) {
            return;
        }

        // Skip while the spinner is already showing
        if (loadingSpinner.getVisibility() == View.VISIBLE) {
            return;
        }

        loadingSpinner.setVisibility(View.VISIBLE);

        // A fresh tracker and location are captured per request, so the analytics events refer to
        // the profile that gave consent even if profileId changes before the response.
        final MessageTracker tracker = new MessageTracker()
                .setProfileId(profileId);
        final ProfileValueField valueField = new ProfileValueField();
        final Profile profile = AppUtils.findMemberById(profileListData, profileId);
        if (profile != null) {
            valueField.setLocationId(profile.getDefaultLocationId());
        }

        MessageConsentRequest request = new MessageConsentRequest(activity, account, profileId, new JsonRequest.ResponseListener<Void>() {
            @Override
            public void onError(VolleyError error) {
                loadingSpinner.setVisibility(View.GONE);

                AnalyticsTracker.getInstance().trackStartEventWithContexts(NetworkEvent.messageConsent, tracker, valueField);
            }

            @Override
            public void onResponse(Void result) {
                loadingSpinner.setVisibility(View.GONE);

                AnalyticsTracker.getInstance().trackEndEventWithContexts(NetworkEvent.messageConsent, tracker, valueField);

                // Now that consent is given, start loading conversations.
                refreshConversations();
            }
        });

        RequestQueueManager.getInstance().addRequest(appContext, request);
    }

    /**
     * restartLoader discards the existing loaders so onCreateLoader runs again with the current
     * profileId; the ids match those passed to initLoader in onCreate.
     */
    private void startLoaders() {
        getLoaderManager().restartLoader(0, null, profileLoaderCallbacks);
        getLoaderManager().restartLoader(11, null, cursorLoaderCallbacks);
    }

    // Location of the current profile's default pharmacy, or null if there isn't one set yet
    private PharmacyLocation2 currentProfile() {
        if (profileListData == null) {
            return null;
        }

        Profile profile = AppUtils.findMemberById(profileListData, profileId);
        String locationId = profile == null ? null : profile.getDefaultLocationId();
        if (TextUtils.isEmpty(locationId)) {
            return null;
        }

        return profileListData.getPrescription(locationId);
    }

    /**
     * Waits 10 seconds, then repeats 10 seconds after each run ends, on the executor's single
     * background thread.
     */
    private void startRefreshTimer() {
        refreshExecutor = new ScheduledThreadPoolExecutor(1);
        refreshExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // getActivity() returns null once the fragment is detached; the task then shuts
                // its own executor down so it stops repeating.
                final Activity activity = getActivity();
                if (activity == null) {
                    if (refreshExecutor != null) {
                        refreshExecutor.shutdown();
                    }

                    return;
                }
                // Loading touches views and unsynchronized fields, so the work is posted to the UI
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean noProfile = isNoProfile();
                        boolean unregistered = isUnregistered();

                        if (noProfile || unregistered) {
                            return;
                        }
                        // Background refreshes pass false so no spinner appears; syncInProgress
                        // still prevents overlap with other syncs.
                        loadConversations(false);
                    }
                });
            }
        }, 10L, 10L, TimeUnit.SECONDS);
    }

    /**
     * Missing profile data or payload counts as not stale, but a missing current profile counts as
     * stale. Each comparison is skipped when the profile's own id is empty. Example: profile id
     * "p1", location empty, payload profile "p1" returns false whatever the payload's location.
     */
    private boolean isPayloadStale(final PayloadRecord record) {
        if (profileListData == null || record == null) {
            return false;
        }

        Profile profile = AppUtils.findMemberById(profileListData, profileId);
        if (profile == null) {
            return true;
        }

        String profileId = profile.getProfileId();
        String locationId = profile.getDefaultLocationId();
        String payloadPharmacyId = record.getPayloadProfileId();
        String payloadLocationId = record.getLocationId();
        if (!TextUtils.isEmpty(profileId) && !profileId.equals(payloadPharmacyId)) {
            return true;
        }
        if (!TextUtils.isEmpty(locationId) && !locationId.equals(payloadLocationId)) {
            return true;
        }

        return false;
    }

    /**
     * True only when the current profile's default location is found and allows creating
     * conversations.
     */
    private boolean isPremium() {
        if (profileListData == null) {
            return false;
        }

        final PharmacyLocation2 location = currentProfile();
        if (location == null) {
            return false;
        }

        return location.isInboxCreateConversationEnabled();
    }

    /**
     * True only when the current profile's default location is found and has its inbox shown.
     */
    private boolean isActiveProfile() {
        if (profileListData == null) {
            return false;
        }

        final PharmacyLocation2 location = currentProfile();
        if (location == null) {
            return false;
        }

        return location.isShowInbox();
    }

    /**
     * Computes each view's visibility in layers, later rules overriding earlier ones, then applies
     * them all and may show the consent dialog. Example: active inbox, premium location, active
     * account, registered profile with verified phone, 3 rows and spinner hidden gives empty state
     * GONE, list, add and create buttons VISIBLE.
     */
    private void updateViews() {
        boolean showInbox = isActiveProfile();
        boolean isPremium = isPremium();

        boolean isActiveItem = AppUtils.isActiveItem(account);

        // The conversation list is visible if there is at least one row
        boolean hasConversations = conversationAdapter.getItemCount() > 0;

        boolean loading = loadingSpinner.getVisibility() == View.VISIBLE;

        boolean noProfile = isNoProfile();
        boolean unregistered = isUnregistered();

        // Ask for consent when the profile exists but is still unregistered
        boolean consent = unregistered && !noProfile;

        int emptyStateVis, listVis, addButtonVis, createButtonVis;

        emptyStateVis = loading || hasConversations ? View.GONE : View.VISIBLE;
        listVis = hasConversations ? View.VISIBLE : View.GONE;
        addButtonVis = noProfile ? View.GONE : listVis;

        if (consent) {
            // The spinner is hidden directly here so the consent empty state is not masked by
            // loading.
            loadingSpinner.setVisibility(View.GONE);
            listVis = View.GONE;
            emptyStateVis = View.VISIBLE;
            addButtonVis = View.GONE;
            createButtonVis = View.GONE;
        } else {
            createButtonVis = View.VISIBLE;
        }

        if (unregistered || noProfile || !isActiveItem) {
            listVis = View.GONE;
            addButtonVis = View.GONE;
            createButtonVis = View.GONE;
        }

        // If the profile doesn't have the inbox feature, don't show the create / add buttons
        if (!isPremium) {
            addButtonVis = View.GONE;
            createButtonVis = View.GONE;
        }

        // An inactive inbox overrides everything above, including the consent prompt.
        if (!showInbox) {
            consent = false;
            addButtonVis = View.GONE;
            createButtonVis = View.GONE;
            emptyStateVis = View.VISIBLE;
            listVis = View.GONE;
        }

        // Apply all the changes to the views...
        emptyStateView.setVisibility(emptyStateVis);
        conversationList.setVisibility(listVis);
        addButton.setVisibility(addButtonVis);
        createConversationButton.setVisibility(createButtonVis);

        // Called on every update while consent applies; showMessageConsentDialog's own guards
        // limit it to one showing.
        if (consent) {
            showMessageConsentDialog();
        }
    }

    /**
     * Refreshes the profiles once after the view has been created.
     */
    private void refreshProfilesIfNeeded() {
        if (!needsConsentLoad) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (profileListData == null) {
            return;
        }

        Account2 account = profileListData.getConfig();
        if (account == null) {
            return;
        }

        ProfilesRefreshRequest request = new ProfilesRefreshRequest(activity, account, new JsonRequest.ResponseListener<Void>() {
            @Override
            public void onError(VolleyError error) {
            }

            @Override
            public void onResponse(Void result) {
            }
        }, false);

        RequestQueueManager.getInstance().addRequest(appContext, request);

        needsConsentLoad = false;
    }

    /**
     * The loaders use the same ids as startLoaders; initLoader reuses a loader that already exists
     * under the same id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        if (activity != null && savedInstanceState == null) {
            Intent launchIntent = activity.getIntent();
            // Read on first creation only, so a recreated screen does not navigate again.
            pendingIntentData = InboxProfileNavData.fromIntent(launchIntent);
        }

        getLoaderManager().initLoader(0, null, profileLoaderCallbacks);
        getLoaderManager().initLoader(11, null, cursorLoaderCallbacks);
    }

    /**
     * New tracking objects per attach; the stored profileId is re-applied because setProfileId may
     * have run before attach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        appContext = context.getApplicationContext();
        profileData = new MessageTracker();
        visitData = new ProfileValueField();

        // Arms the page event for the loads that follow this attach.
        pendingTrackingEvent = true;

        if (profileId != null) {
            profileData.setProfileId(profileId);
        }
    }

    /**
     * Binds the views, builds a fresh adapter and Counter, and resets the per-view flags so the
     * first profile load after creation syncs conversations and refreshes profiles again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_inbox, container, false);

        conversationList = (RecyclerView) v.findViewById(R.id.conversation_list);
        emptyStateView = v.findViewById(R.id.empty_state);
        loadingSpinner = v.findViewById(R.id.loading_spinner);
        guestStateView = v.findViewById(R.id.guest_state);
        addPhoneStateView = v.findViewById(R.id.add_phone_state);
        signInButton = v.findViewById(R.id.sign_in_button);
        createConversationButton = v.findViewById(R.id.create_conversation_button);
        addButton = v.findViewById(R.id.add_button);
        addPhoneButton = v.findViewById(R.id.add_phone_button);
        emptyStateImage = (ImageView) v.findViewById(R.id.emptyStateImage);
        addPhoneImage = (ImageView) v.findViewById(R.id.addPhoneImage);
        guestIcon = (ImageView) v.findViewById(R.id.guestIcon);

        syncState = new Counter();

        // Setup the list
        conversationList.setLayoutManager(new LinearLayoutManager(appContext, LinearLayoutManager.VERTICAL, false));
        conversationAdapter = new ConversationAdapter();
        conversationList.setAdapter(conversationAdapter);
        needsReload = true;
        needsConsentLoad = true;

        activityFinishing = false;
        syncInProgress = false;

        applyThemeTint();

        // Register listeners

        conversationList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Trigger fetching more results when scrolled to the bottom
                if(!recyclerView.canScrollVertically(1)){
                    refreshConversations();
                }
            }
        });

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegistrationActivity.start(getActivity());
            }
        });

        // Shown in the empty state
        createConversationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackUnstructuredEventWithContexts(UserEvent.userCreateConversationEmptyStateClick, profileData, visitData);
                openCreateConversation();
            }
        });

        // Shown together with the conversation list
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackUnstructuredEventWithContexts(UserEvent.userCreateConversationClick, profileData, visitData);
                openCreateConversation();
            }
        });

        addPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfilePhone();
            }
        });

        // An empty listener makes the guest view consume taps so they don't reach the list beneath
        // it.
        guestStateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Prevent clicks going to the list if the view is visible
            }
        });

        // One timer per created view, shut down again in onDestroyView.
        startRefreshTimer();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (refreshExecutor != null) {
            refreshExecutor.shutdown();
        }
    }

    /**
     * The field is non-null while the dialog is up and is cleared by the positive button, the
     * negative button and cancel, which allows it to be shown again later.
     */
    public void showVerifyPhoneDialog() {
        // Ignore duplicate show requests
        if (verifyPhoneDialog != null) {
            return;
        }

        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog);

        builder.setTitle(R.string.branch_phone_dialog_title)
                .setMessage(R.string.branch_phone_dialog_message);
        builder.setPositiveButton(R.string.verify_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                verifyPhoneDialog = null;
                openProfilePhone();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                verifyPhoneDialog = null;
            }
        });

        verifyPhoneDialog = builder.create();
        // Must be requested before show(), as Window features cannot change after the dialog is
        // displayed.
        verifyPhoneDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        verifyPhoneDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                verifyPhoneDialog = null;
            }
        });
        verifyPhoneDialog.show();
    }

    /**
     * Called from updateViews on every refresh while consent applies; the flag and the isShowing
     * check together limit it to one showing per fragment.
     */
    public void showMessageConsentDialog() {
        // Only prompt once
        if (!consentDialogPending) {
            return;
        }

        if (consentDialog != null && consentDialog.isShowing()) {
            return;
        }

        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog);
        requireActivity().getLayoutInflater();

        // Each of the three bullet lines is prefixed with this character and two spaces; the parts
        // are joined by blank lines.
        final char bullet = '\u25CF';
        String bulletSpace = bullet + "  ";
        String message = appContext.getString(R.string.message_consent_dialog_message_header) + "\n\n" +
                bulletSpace + appContext.getString(R.string.message_consent_dialog_message_bullet_one) + "\n\n" +
                bulletSpace + appContext.getString(R.string.message_consent_dialog_message_bullet_two) + "\n\n" +
                bulletSpace + appContext.getString(R.string.message_consent_dialog_message_bullet_three) + "\n\n" +
                appContext.getString(R.string.message_consent_dialog_message_footer);

        builder.setTitle(R.string.message_consent_dialog_title)
                .setMessage(message);
        builder.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Consent is sent before the field is cleared; acceptConsent does nothing if a
                // spinner is already showing.
                acceptConsent();
                consentDialog = null;

                AnalyticsTracker.getInstance().trackUnstructuredEventWithContexts(UserEvent.userAcceptMessageConsentClick, profileData, visitData);
            }
        });
        builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onConsentDeclined();
            }
        });

        consentDialog = builder.create();
        consentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        consentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Backing out of the dialog counts as declining, with the same analytics event as
                // the negative button.
                onConsentDeclined();
            }
        });
        consentDialog.show();

        // Cleared only after show(), so an early return above leaves the prompt pending for the
        // next updateViews.
        consentDialogPending = false;
    }

    /**
     * A null new id never counts as a change. Examples: "a" to "b" and null to "a" are changes;
     * "a" to null is not, though profileId still becomes null. Before attach, only the fields
     * change; the loaders created in onCreate read the new id.
     */
    public void setProfileId(String newProfileId) {
        boolean profileChanged = newProfileId != null ? !newProfileId.equals(profileId) : false;

        profileId = newProfileId;
        profileData.setProfileId(profileId);

        if (profileChanged && isAdded()) {
            resetConversations();

            // Restart the loaders so they query the new profile
            startLoaders();
        }
    }

    /**
     * Re-arms the page event; hasProfile and hasConversations stay true, so the next loader result
     * sends it.
     */
    @Override
    public void onResume() {
        super.onResume();

        pendingTrackingEvent = true;
        AnalyticsTracker.getInstance().trackPageView(Page.PAGE_CONVERSATION_LIST);
    }

    /**
     * The guest view shows whenever the account is not an active item. The add-phone view shows
     * only when the location's inbox is active and the profile lacks a verified phone.
     */
    protected void updateEmptyState(Account2 account) {
        boolean subscribed = AppUtils.isActiveItem(account);
        int guestStateVis = subscribed ? View.GONE : View.VISIBLE;

        boolean noProfile = isNoProfile();
        if (!isActiveProfile()) {
            // If the location is not in the inbox, don't invite the user to set up their phone
            noProfile = false;
        }
        int addStateVis = noProfile ? View.VISIBLE : View.GONE;

        guestStateView.setVisibility(guestStateVis);
        addPhoneStateView.setVisibility(addStateVis);
    }
}
