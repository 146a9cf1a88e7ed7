/*
 * Runs the app's main screen: a loading overlay, a content area swapped by a bottom navigation bar
 * with five handled tabs, and an empty-state view shown when no pharmacy locations are known.
 * Startup runs on two tracks at once: a loader delivers the stored PharmacyData, and the Branch
 * session started in onStart may supply a pharmacy id and a deep-link destination. Shared flags
 * such as branchFinished, searchPending, dataLoaded, branchLinkReceived and pharmacyLoaded let
 * whichever track finishes second complete the remaining work. Once data arrives, network requests
 * refresh pharmacy info, profiles, conversations and order history. continueAfterLoad then shows
 * registration, the terms dialog, a pending navigation or the encryption notice, while a closed
 * pharmacy, a forced update or declined terms end in dialogs that finish the activity.
 */
package com.teltarel.rxpharmacy;

import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;

import com.teltarel.rxpharmacy.inbox.InboxFragment;
import com.teltarel.rxpharmacy.inbox.InboxProfileListFragment;
import com.teltarel.rxpharmacy.refill.RefillFragment;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;
import com.teltarel.rxpharmacy.reminder.ReminderFragment;
import com.teltarel.rxpharmacy.search.SearchActivity;
import com.pocketrx.family_drug20160922095111.R;

import app.analytics.events.AppEvent;
import app.analytics.events.Page;
import app.analytics.events.UserEvent;
import app.landing.LandingFragment;
import app.landing.LogoListener;
import landing.MoreFragment;
import app.model.Account2;
import app.model.InboxProfileNavData;
import app.model.NavigationData;
import app.model.NoticeContent;
import app.model.Pharmacy;
import app.model.PharmacyData;
import app.model.PharmacyHolder;
import app.model.PharmacyLocation;
import app.model.PharmacyRecord;
import app.model.Profile;
import app.model.Prescription;
import app.model.SurveyNavData;
import app.task.PharmacySaveTask;
import app.inbox.ui.Counter;
import app.telemetry.AnalyticsTracker;
import app.telemetry.AppLogger;
import app.transition.BaseFragment;
import app.ui.AppSettingsPrefs;
import app.ui.AppUtils;
import app.ui.BaseToolbarActivity;
import app.ui.BuildUtils;
import app.ui.EncryptionNoticeDialog;
import app.ui.InstallationManager;
import app.ui.ThemeColors;
import app.config.AnalyticsManager;
import androidx.loader.content.Loader;
import loaders.PharmacyHolderLoader;
import loaders.ProfileLoader;
import navigation.CrashKeys;
import navigation.NavigationTarget;
import navigation.RefillNavigationTarget;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import io.branch.referral.BranchError;

import api.JsonRequest;
import api.EventRequest;
import api.GetConversationsRequest;
import api.JsonUtils;
import api.OrderHistoryRequest2;
import api.PharmacyInfoRequest;
import api.ProfilesRefreshRequest;
import api.RequestQueueManager;

import refill.MedicationSelectionListener;

import com.android.volley.VolleyError;

import tracking.EventData;
import tracking.EventPayload;
import tracking.ProfileValueField;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.branch.referral.Branch;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Receives the logo-ready callback and the medication selection callbacks; medication picks are
 * forwarded to the refills fragment, which is looked up by tag rather than held as a reference.
 */
public class MainActivity extends BaseToolbarActivity implements LogoListener, MedicationSelectionListener
{
    private BottomNavigationView bottomNav;

    private View emptyStateView;
    private View loadingSpinner;

    /**
     * Zero matches no resource id, so the first selectTab call made from onCreate is never
     * rejected as a repeat of the current tab.
     */
    private int selectedTabId = 0;
    /**
     * Page view held back until the splash ends or data loads; trackPendingPage sends it once and
     * clears it, and openSearch clears it without sending.
     */
    private Page pendingPage;
    /**
     * While false, the next trackTabSelected call is swallowed and flips it to true. It starts
     * false, so the tab selection made in onCreate sends no page view. onStart clears it again
     * when My Pharmacy is the selected tab, and trackPendingPage sets it.
     */
    private boolean skipFirstTabTrack;

    /**
     * Destination taken from the launch intent or a Branch link. It is run by continueAfterLoad or
     * handleBranchNavigation once the pharmacy allows it, and dropped for a closed pharmacy.
     */
    private NavigationData pendingNavigation;
    /**
     * Set when cancelInboxNavIfNotAllowed sends an inbox link to its web page; openSearch consumes
     * it to skip one search launch.
     */
    private boolean navigationDeferred;
    /**
     * True once the loader delivers data that passed the closed-pharmacy check, or when it
     * delivers no pharmacy while the Branch session is still running.
     */
    private boolean dataLoaded;
    /**
     * Asks onSplashTimeout to open search once Branch finishes. It is set only when there is
     * neither a built-in pharmacy id nor a stored pharmacy, and it is cleared when Branch supplies
     * a pharmacy id.
     */
    private boolean searchPending;
    /**
     * True after the Branch callback has run on any path; the loader callback uses it to choose
     * between opening search now and deferring through searchPending.
     */
    private boolean branchFinished;

    /**
     * Makes sure the five-second fallback in scheduleSplashHide is posted at most once per
     * activity instance.
     */
    private boolean splashScheduled = false;
    /**
     * Set by openSearch so that hideLoading fades the overlay instead of hiding it at once.
     */
    private boolean animateSplashOut = false;
    /**
     * These two flags gate trackInstallWhenReady. The Branch callback sets the first and the
     * loader sets the second once locations exist, and the install event waits for both.
     */
    private boolean branchLinkReceived = false;
    private boolean pharmacyLoaded = false;

    /**
     * Each counter is bumped by a caller before the matching request method, which returns once
     * the counter reaches 5. Counting only those increments, values 1 to 4 send a request and the
     * fifth is refused; Branch-triggered loadPharmacyInfo calls do not bump pharmacyRetries.
     */
    private int pharmacyRetries;
    private int inboxRetries;
    private int orderRetries;

    /**
     * Pharmacy id read from a clicked Branch link; loadPharmacyInfo uses it when neither the
     * resource id nor stored data provides one.
     */
    private String branchPharmacyId;
    /**
     * Stays null until loadPharmacyRecord finds a non-empty coupon URL; a later empty value never
     * clears it.
     */
    private String couponUrl;

    /**
     * Cleared once the first conversation request is queued, so later loadConversations calls
     * return at once.
     */
    private boolean conversationsPending;

    /**
     * Kept to tell whether a dialog is already on screen: each show method returns early while its
     * dialog is showing, and the click handlers null these references out.
     */
    private AlertDialog encryptionDialog;
    private AlertDialog closedDialog;
    private AlertDialog termsDialog;
    private AlertDialog forcedUpdateDialog;

    /**
     * Last unread state from the loader; it is shown as a badge only while the inbox item is
     * visible.
     */
    private boolean hasUnreadInbox = false;

    /**
     * Null until the loader delivers data with a pharmacy; most helpers return early or fall back
     * while it is null.
     */
    private PharmacyData pharmacyData;

    /**
     * Clearing the config makes later checks such as AppUtils.isActiveItem(getConfig()),
     * loadOrderHistory and retryProfilesRefresh behave as if no account existed, without reloading
     * the data.
     */
    private BroadcastReceiver signOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (pharmacyData != null) {
                pharmacyData.setConfig(null);
            }
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onStatusBarColorChanged(int color) {
        super.onStatusBarColorChanged(color);
        // Keeps the window background the same color as the status bar whenever the base class
        // changes it.
        getWindow().getDecorView().setBackgroundColor(color);
    }

    public void clearPendingState()
    {
    }

    /**
     * Returns null until loadPharmacyRecord has found a coupon URL.
     */
    public String getCouponUrl()
    {
        return couponUrl;
    }

    @Override
    public void onMedicationDeselected(Prescription prescription)
    {
        // The lookup returns null when the refills tab was never opened; the instanceof check then
        // fails, so the deselection is dropped.
        BaseFragment baseFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(
                "rxpharmacy.REFILLS_FRAG_TAG");

        if ((baseFragment instanceof RefillFragment == false)) {
            return;
        }

        RefillFragment fragment = (RefillFragment) baseFragment;
        fragment.removeMedication(prescription);
    }

    @Override
    public void onMedicationSelected(Prescription prescription)
    {
        // Same lookup as onMedicationDeselected: without a refills fragment, the selection is
        // ignored.
        BaseFragment baseFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("rxpharmacy.REFILLS_FRAG_TAG");
        if ((baseFragment instanceof RefillFragment == false)) {
            return;
        }

        RefillFragment fragment = (RefillFragment) baseFragment;
        fragment.addMedication(prescription);
    }

    public void hideLoading()
    {
        // Leaves the fullscreen mode that onCreate turned on.
        setWindowSecure(false);

        // The bar is shown here even though refreshEmptyState may hide it again when no locations
        // are known.
        bottomNav.setVisibility(View.VISIBLE);

        // The fade path runs after openSearch has launched search. The view is set GONE only when
        // the 250 ms animation ends, so it stays in the layout until then.
        if (animateSplashOut) {
            loadingSpinner.animate()
                    .alpha(0.0f)
                    .setDuration(250)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(android.animation.Animator animation) {
                            loadingSpinner.setVisibility(View.GONE);
                        }
                    });
            return;
        }

        loadingSpinner.setVisibility(View.GONE);
    }

    /**
     * The pharmacy logo has loaded, or failed to, so the loading screen can go.
     */
    @Override
    public void onLogoReady()
    {
        hideLoading();
    }

    @Override
    protected void applyToolbarColors()
    {
        super.applyToolbarColors();

        // bottomNav is assigned in onCreate after super.onCreate returns, so any call made before
        // then exits here.
        if (bottomNav == null) {
            return;
        }

        Integer color = ThemeColors.getInstance().getPrimaryColor();
        // With no primary color stored, the bar keeps its current tints.
        if (color == null) {
            return;
        }

        // A single color covers every state, so selected and unselected items are tinted alike.
        ColorStateList list = ColorStateList.valueOf(color);
        bottomNav.setItemIconTintList(list);
        bottomNav.setItemTextColor(list);
    }

    public String getOnlyMemberId()
    {
        // Delegates to AppUtils; selectTab treats an empty result as having no single member and
        // shows the profile list instead of one inbox.
        return AppUtils.getOnlyMemberId(pharmacyData);
    }

    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        setToolbarTint(-1);
        setToolbarTitle(R.string.my_pharmacy_title);

        // The window is fullscreen while the loading overlay covers it; hideLoading turns this
        // off.
        setWindowSecure(true);
        // The decor background starts as the pharmacy primary color until a status bar color is
        // applied.
        getWindow().getDecorView().setBackgroundColor(
                appContext.getResources().getColor(R.color.pharmacy_color_primary));

        loadingSpinner = findViewById(R.id.loading_spinner);
        emptyStateView = findViewById(R.id.empty_state);
        bottomNav = (BottomNavigationView) findViewById(R.id.bottomNav);

        // Reset per instance so that retry caps and startup flags never carry over.
        pharmacyRetries = 0;
        inboxRetries = 0;
        orderRetries = 0;
        conversationsPending = true;

        branchFinished = false;
        dataLoaded = false;
        navigationDeferred = false;
        searchPending = false;

        setToolbarTint(-1);
        // Hidden until hideLoading or refreshEmptyState decides; the tab selection below still
        // happens while the bar is hidden.
        setBottomNavVisible(false);

        // Runs before the loaders start, so a destination from a notification is already in
        // pendingNavigation when data arrives.
        handleLaunchIntent();

        // Registered here and unregistered in onDestroy, so sign-out broadcasts reach this
        // activity for its whole lifetime.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                signOutReceiver,
                new IntentFilter("rxpharmacy.SIGN_OUT_ACTION"));

        // selectTab returns false for the current tab or an unknown id, which tells the bar not to
        // treat the tap as a new selection.
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            public boolean onNavigationItemSelected(MenuItem item)
            {
                return selectTab(item.getItemId());
            }
        });
        // This triggers the listener, so selectTab builds the landing fragment. skipFirstTabTrack
        // is still false here, so this first selection sends no page view.
        bottomNav.setSelectedItemId(R.id.menuMyPharmacy);
        // Called after the first tab is set; it leaves the inbox item hidden until
        // refreshInboxMenu finds the inbox enabled.
        addInboxBadge();

        // A click listener that does nothing makes the overlay consume taps, so the views under it
        // cannot be used while loading.
        loadingSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View unused)
            {
                // no-op
            }
        });

        // Loader id 0 differs from the 7 used in loadPharmacyRecord; sharing an id would make
        // initLoader reuse the existing loader instead of creating this one.
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<PharmacyData>() {
            @Override
            public Loader<PharmacyData> onCreateLoader(int i, Bundle bundle) {
                return new ProfileLoader(getApplicationContext());
            }

            @Override
            public void onLoaderReset(Loader<PharmacyData> loader) {
                // no-op
            }

            @Override
            public void onLoadFinished(Loader<PharmacyData> loader, PharmacyData data)
            {
                Pharmacy pharmacy = data.getPharmacy();

                // No stored pharmacy. Without a built-in pharmacy id, search either opens now or
                // waits for Branch through searchPending. When Branch has already supplied an id,
                // nothing is done here, because the Branch callback has already requested pharmacy
                // info.
                if (pharmacy == null) {
                    if (TextUtils.isEmpty(getResources().getString(R.string.pharmacy_id))) {
                        if (branchFinished && TextUtils.isEmpty(branchPharmacyId)) {
                            openSearch();
                        }
                        else if (!branchFinished) {
                            searchPending = true;
                            dataLoaded = true;
                        }
                    }
                    else {
                        // With a built-in id, the pending page is tracked, the five-second
                        // fallback is armed so the overlay is also removed on a timer, and
                        // pharmacy info is fetched.
                        trackPendingPage();
                        scheduleSplashHide();
                        pharmacyRetries++;
                        loadPharmacyInfo();
                    }
                    return;
                }

                // The My Pharmacy page view is sent now that data exists, before any dialog is
                // shown.
                trackPendingPage();
                pharmacyData = data;
                scheduleSplashHide();

                Account2 account = pharmacyData.getConfig();
                PharmacyRecord record = pharmacyData.getDrugSummary();
                boolean unread = pharmacyData.hasPendingCounts();

                AnalyticsManager.getInstance().setPharmacyRecord(record);

                // Stored before refreshInboxMenu so that the badge reflects this delivery.
                hasUnreadInbox = unread;
                refreshInboxMenu();

                if (record != null) {
                    // A cancelled pharmacy stops everything else: pending links are dropped, a
                    // dialog that finishes the activity is shown, and dataLoaded stays false.
                    if (record.isPharmacyCancelled()) {
                        pendingNavigation = null;
                        // Users who have already answered the feedback question go straight to the
                        // thank-you dialog.
                        if (AppSettingsPrefs.hasProvidedCancelFeedback(appContext)) {
                            showPharmacyClosedThanks();
                        }
                        else {
                            showPharmacyClosedDialog();
                        }
                        return;
                    }
                    AnalyticsManager.getInstance().setConfig(record.isPhoneOnboarding());
                }

                // Set before cancelInboxNavIfNotAllowed, so a later handleBranchNavigation also
                // applies the inbox check.
                dataLoaded = true;
                cancelInboxNavIfNotAllowed();

                AnalyticsTracker.getInstance().setPharmacy(pharmacy);
                AnalyticsTracker.getInstance().updateConsent(account);
                AppLogger.getInstance().setPharmacy(pharmacy);

                logPharmacyContext(pharmacy, account);

                // An empty location list leaves the screen with nothing to show, and needsHours
                // covers a forced update or an outdated pharmacy; either one triggers a fresh
                // pharmacy info request.
                boolean schedulesEmpty = AppUtils.isEmptyCollection(pharmacyData.getPharmacyLocations());
                boolean needsHours = pharmacy.isForceUpdate() || pharmacy.isOutdated();

                // Example: a registered account whose pharmacy has isOutdated true bumps
                // inboxRetries to 1 and queues a profiles refresh and the one-time conversation
                // fetch. orderRetries then goes to 1, and order history is requested.
                if (account != null && needsHours) {
                    inboxRetries++;
                    retryProfilesRefresh();
                    loadConversations();
                }

                if (account != null) {
                    orderRetries++;
                    loadOrderHistory();
                }

                if (needsHours || schedulesEmpty) {
                    pharmacyRetries++;
                    loadPharmacyInfo();

                    // Returning here leaves pharmacyLoaded false and skips continueAfterLoad; the
                    // overlay is later removed by the splash fallback or by onPharmacyLoadFailed,
                    // and either one shows the empty state.
                    if (schedulesEmpty) {
                        return;
                    }
                }

                pharmacyLoaded = true;
                // pharmacyLoaded is set first, because trackInstallWhenReady, called inside
                // trackPharmacyEvents, waits for it.
                trackPharmacyEvents();

                // When analytics setup is still pending, setup runs first and continueAfterLoad is
                // delayed by one second, posted on the spinner view.
                if (!AnalyticsManager.getInstance().hasPendingSetup(getApplicationContext())) {
                    continueAfterLoad();
                }
                else {
                    AnalyticsManager.getInstance().setup(
                            getApplicationContext(),
                            pharmacy.getPharmacyId(),
                            pharmacy.getDefaultLocationId());
                    loadingSpinner.postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            continueAfterLoad();
                        }
                    }, 1000);
                }
            }
        });

        // Starts the coupon loader alongside the main one.
        loadPharmacyRecord();
    }

    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(signOutReceiver);
    }

    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replaces the stored intent so that the next onStart passes the new link data to Branch.
        setIntent(intent);
    }

    protected void onStart()
    {
        super.onStart();

        // Returning to the My Pharmacy tab queues its page view again, and skipFirstTabTrack is
        // cleared so the next tab selection is swallowed as well.
        if (selectedTabId == R.id.menuMyPharmacy) {
            pendingPage = Page.PAGE_MY_PHARMACY;
            skipFirstTabTrack = false;
        }

        // Runs on every start with the current intent's data; every path through the callback sets
        // branchFinished and calls onSplashTimeout.
        Branch.getInstance().initSession(
                new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams,
                    BranchError error)
            {
                // On error the session counts as finished with no link: any deferred search opens,
                // and the app-open event is sent.
                if (error != null) {
                    branchFinished = true;
                    branchLinkReceived = true;
                    onSplashTimeout();
                    sendAppOpenEvent();
                    return;
                }

                try {
                    boolean clicked =
                            JsonUtils.getBooleanOrDefault(
                                    referringParams,
                                    "+clicked_branch_link",
                                    false);

                    if (clicked) {
                        AnalyticsTracker.getInstance().setActive(clicked);
                    }

                    // Set before sendAppOpenEvent, which calls trackInstallWhenReady, so the
                    // install event can go out here if the pharmacy is already loaded.
                    branchLinkReceived = true;
                    sendAppOpenEvent();

                    // No link was clicked, so this finishes the same way as the error path.
                    if (!clicked) {
                        branchFinished = true;
                        onSplashTimeout();
                        return;
                    }

                    branchPharmacyId = JsonUtils.getStringOrDefault(
                            referringParams,
                            "PharmacyId",
                            null);

                    // A pharmacy id from the link replaces the pending search with a direct
                    // pharmacy info request.
                    if (!TextUtils.isEmpty(branchPharmacyId)) {
                        searchPending = false;
                        loadPharmacyInfo();
                    }

                    handleBranchNavigation(referringParams);
                } catch (JSONException e) {
                    // On a parse failure the flags and the timeout run here and again after the
                    // catch. The second onSplashTimeout finds searchPending false and pendingPage
                    // null, so it only sets skipFirstTabTrack again.
                    branchFinished = true;
                    onSplashTimeout();
                    AppLogger.getInstance().error("MainActivity",
                            "Unable to parse branch payload: " +
                            e.getMessage());
                }

                // Reached after a clicked link has been handled.
                branchFinished = true;
                onSplashTimeout();
            }
        },
        getIntent().getData(),
        this);
    }

    private void scheduleSplashHide()
    {
        // Skipped when the fallback is already armed or the overlay is already gone.
        if (splashScheduled || loadingSpinner.getVisibility() != View.VISIBLE) {
            return;
        }

        // Fallback five seconds later: whatever state loading has reached, the overlay is removed,
        // the empty state or the tab bar is chosen, and the pharmacy events are attempted.
        loadingSpinner.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                onSplashTimeout();
                hideLoading();
                refreshEmptyState();
                trackPharmacyEvents();
            }
        }, 5000);

        splashScheduled = true;
    }

    private void applyPharmacyTheme(Pharmacy pharmacy)
    {
        if (pharmacy == null) {
            return;
        }

        // The colors go into the shared ThemeColors before applyToolbarColors reads them back.
        ThemeColors.getInstance().setPrimaryColor(pharmacy.getPrimaryColor());
        ThemeColors.getInstance().setTitleTextColor(pharmacy.getTitleColor());

        applyToolbarColors();
    }

    private void showFragment(BaseFragment fragment, String tag)
    {
        if (fragment == null || TextUtils.isEmpty(tag)) {
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes whatever fragment is in frag_content; the tag lets selectTab and the
        // medication callbacks find the new one later.
        transaction.replace(R.id.frag_content, fragment, tag);
        // fade transition
        transaction.setTransition(4099);
        transaction.commit();
    }

    private void trackTabSelected(int menuId)
    {
        // Swallows exactly one call after skipFirstTabTrack is cleared; only the My Pharmacy tab
        // sends a page view from here.
        if (skipFirstTabTrack == false) {
            skipFirstTabTrack = true;
            return;
        }

        if (menuId == R.id.menuMyPharmacy) {
            AnalyticsTracker.getInstance().trackPageView(
                    Page.PAGE_MY_PHARMACY);
        }
    }

    private void setBottomNavVisible(boolean visible)
    {
        bottomNav.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void refreshEmptyState()
    {
        // Null data counts as having no locations, so the empty state shows and the tab bar hides.
        boolean hasSchedule = !AppUtils.isEmptyCollection(
                pharmacyData == null ? null : pharmacyData.getPharmacyLocations());

        emptyStateView.setVisibility(hasSchedule ? View.GONE : View.VISIBLE);
        setBottomNavVisible(hasSchedule);
    }

    private void updateTitleForFragment(BaseFragment fragment)
    {
        // Any fragment type not listed keeps the My Pharmacy title.
        int titleRes = R.string.my_pharmacy_title;
        if (fragment instanceof LandingFragment) {
            titleRes = R.string.my_pharmacy_title;
        }
        else if (fragment instanceof RefillFragment) {
            titleRes = R.string.refills_title;
        }
        else if (fragment instanceof ReminderFragment) {
            titleRes = R.string.reminders_title;
        }
        else if (fragment instanceof InboxProfileListFragment) {
            titleRes = R.string.inbox_profile_list_title;
        }
        else if (fragment instanceof InboxFragment) {
            // A reused inbox fragment gets the current member id each time it is shown.
            InboxFragment inboxFragment = (InboxFragment) fragment;
            inboxFragment.setProfileId(AppUtils.getOnlyMemberId(pharmacyData));
            titleRes = R.string.inbox_title;
        }
        else if (fragment instanceof MoreFragment) {
            titleRes = R.string.more_title;
        }

        setToolbarTitle(titleRes);
    }

    private boolean selectTab(int menuId)
    {
        // A repeated tap on the current tab does nothing and returns false.
        if (selectedTabId == menuId) {
            return false;
        }

        String tag;

        switch (menuId) {
        case R.id.menuMyPharmacy:
            tag = "rxpharmacy.MY_PHARMACY_FRAG_TAG";
            break;
        case R.id.menuRefills:
            tag = "rxpharmacy.REFILLS_FRAG_TAG";
            break;
        case R.id.menuReminders:
            tag = "rxpharmacy.REMINDERS_FRAG_TAG";
            break;
        case R.id.menuInbox:
            tag = "rxpharmacy.INBOX_FRAG_TAG";
            break;
        case R.id.menuMore:
            tag = "rxpharmacy.MORE_FRAG_TAG";
            break;
        default:
            return false;
        }

        // A fragment the manager still holds under the tag is reused; only missing fragments are
        // created, and a reused one keeps its type even if the member id has changed since.
        BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            switch (menuId) {
            case R.id.menuMyPharmacy:
                fragment = new LandingFragment();
                break;
            case R.id.menuRefills:
                fragment = new RefillFragment();
                break;
            case R.id.menuReminders:
                fragment = new ReminderFragment();
                break;
            case R.id.menuInbox:
                // An empty member id gives the profile list; otherwise the inbox opens for that
                // member.
                String profileId = AppUtils.getOnlyMemberId(pharmacyData);
                if (TextUtils.isEmpty(profileId)) {
                    fragment = new InboxProfileListFragment();
                    break;
                }

                InboxFragment inbox = new InboxFragment();
                inbox.setProfileId(profileId);
                fragment = inbox;
                break;
            case R.id.menuMore:
                fragment = new MoreFragment();
                break;
            default:
                return false;
            }
        }

        if (menuId != selectedTabId) {
            trackTabSelected(menuId);
        }

        selectedTabId = menuId;

        // The title is set before the transaction commits; for an inbox fragment this step also
        // refreshes its profile id.
        updateTitleForFragment(fragment);
        showFragment(fragment, tag);
        return true;
    }

    private boolean isInboxEnabled()
    {
        // Legacy builds never show the inbox.
        if (BuildUtils.isLegacyFlag()) {
            return false;
        }

        if (pharmacyData == null) {
            return false;
        }

        PharmacyRecord record = pharmacyData.getDrugSummary();
        if (record == null) {
            return false;
        }

        return record.isShowInbox();
    }

    private void setInboxMenuVisible(boolean visible)
    {
        if (bottomNav == null) {
            return;
        }

        // The badge follows the item's visibility combined with the unread state.
        bottomNav.getMenu()
                .findItem(R.id.menuInbox)
                .setVisible(visible);

        setInboxBadgeVisible(visible && hasUnreadInbox);
    }

    private void refreshInboxMenu()
    {
        boolean enabled = isInboxEnabled();
        setInboxMenuVisible(enabled);
    }

    private void setInboxBadgeVisible(boolean visible)
    {
        // Null until addInboxBadge has inflated the badge, so the first call, made from
        // addInboxBadge itself, returns here.
        View badge = bottomNav.findViewById(R.id.inboxUnreadBadge);
        if (badge == null) {
            return;
        }

        badge.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Only inbox deep links need a registered account. Without a pharmacy or registration, the
     * link falls back to its web page (openWebUrl) and is dropped. navigationDeferred then makes the
     * next openSearch call return once instead of starting search over it.
     */
    private void cancelInboxNavIfNotAllowed()
    {
        // Only inbox destinations are checked; survey and refill targets pass untouched.
        if ((pendingNavigation instanceof InboxProfileNavData) == false) {
            return;
        }

        Pharmacy pharmacy = null;
        Account2 account = null;

        if (pharmacyData != null) {
            pharmacy = pharmacyData.getPharmacy();
            account = pharmacyData.getConfig();
        }

        boolean registered = AppUtils.isActiveItem(account);
        if (pharmacy == null || registered == false) {
            navigationDeferred = true;
            ((InboxProfileNavData) pendingNavigation).openWebUrl(this);
            pendingNavigation = null;
        }
    }

    private void retryProfilesRefresh()
    {
        if (inboxRetries >= 5) {
            return;
        }

        if (pharmacyData == null) {
            return;
        }

        Account2 account = pharmacyData.getConfig();
        if (account == null) {
            return;
        }

        ProfilesRefreshRequest request = new ProfilesRefreshRequest(
                this,
                account,
                new JsonRequest.ResponseListener<Void>() {
                    @Override
                    public void onSuccess(Void response)
                    {
                    }

                    @Override
                    public void onError(VolleyError error)
                    {
                    }
                });

        RequestQueueManager.getInstance().addRequest(appContext, request);
    }

    private void loadConversations()
    {
        // Conversations are fetched at most once per activity instance.
        if (conversationsPending == false) {
            return;
        }

        if (pharmacyData == null) {
            return;
        }

        Account2 account = pharmacyData.getConfig();
        if (account == null) {
            return;
        }

        ArrayList<Profile> profiles = pharmacyData.getRefills();
        if (AppUtils.isEmptyCollection(profiles)) {
            return;
        }

        // One request is queued per non-null profile, each with its own Counter. The flag is
        // cleared after the first request is queued, which does not stop this loop.
        for (Profile profile : profiles) {
            if (profile == null) {
                continue;
            }

            GetConversationsRequest request = new GetConversationsRequest(
                    appContext,
                    account,
                    profile,
                    new Counter(),
                    new JsonRequest.ResponseListener<Void>() {
                        @Override
                        public void onSuccess(Void response)
                        {
                        }

                        @Override
                        public void onError(VolleyError error)
                        {
                        }
                    });

            RequestQueueManager.getInstance().addRequest(appContext, request);
            conversationsPending = false;
        }
    }

    private void loadOrderHistory()
    {
        if (orderRetries >= 5) {
            return;
        }

        if (pharmacyData == null) {
            return;
        }

        Account2 account = pharmacyData.getConfig();
        if (account == null) {
            return;
        }

        OrderHistoryRequest2 request = new OrderHistoryRequest2(
                this,
                account,
                new JsonRequest.ResponseListener<Void>() {
                    @Override
                    public void onSuccess(Void response)
                    {
                    }

                    @Override
                    public void onError(VolleyError error)
                    {
                    }
                });

        RequestQueueManager.getInstance()
                .addRequest(getApplicationContext(), request);
    }

    private void loadPharmacyRecord()
    {
        // Loader id 7 keeps this loader separate from the profile loader with id 0.
        getSupportLoaderManager().initLoader(
                7,
                null,
                new LoaderManager.LoaderCallbacks<PharmacyHolder>() {
            @Override
            public Loader<PharmacyHolder> onCreateLoader(
                    int unused,
                    Bundle unusedBundle)
            {
                return new PharmacyHolderLoader(appContext);
            }

            @Override
            public void onLoaderReset(Loader<PharmacyHolder> loader)
            {
            }

            @Override
            public void onLoadFinished(
                    Loader<PharmacyHolder> loader,
                    PharmacyHolder holder)
            {
                if (holder == null) {
                    return;
                }

                PharmacyRecord record = holder.getRecord();
                if (record == null) {
                    return;
                }

                // An empty or missing value leaves couponUrl unchanged.
                String couponUrlValue = record.getCouponUrl();
                if (TextUtils.isEmpty(couponUrlValue)) {
                    return;
                }

                couponUrl = couponUrlValue;
            }
        });
    }

    private void loadPharmacyInfo()
    {
        if (pharmacyRetries >= 5) {
            return;
        }

        // The id comes from the pharmacy_id resource first, then the stored pharmacy, then the
        // Branch id. When stored data exists but has no pharmacy, the Branch id is not consulted.
        String pharmacyId = getResources().getString(R.string.pharmacy_id);
        if (TextUtils.isEmpty(pharmacyId)) {
            if (pharmacyData != null) {
                Pharmacy pharmacy = pharmacyData.getPharmacy();
                pharmacyId = pharmacy != null ? pharmacy.getPharmacyId() : null;
            }
            else if (TextUtils.isEmpty(branchPharmacyId) == false) {
                pharmacyId = branchPharmacyId;
                // Using the Branch id also records that pharmacy id and a branch selection event.
                AnalyticsTracker.getInstance().setPharmacyId(branchPharmacyId);
                AnalyticsTracker.getInstance().trackStructuredEvent(
                        AppEvent.branchLinkSelectPharmacy);
            }
        }

        // Without any id nothing can be requested, so the overlay is dropped and the empty state
        // is shown.
        if (TextUtils.isEmpty(pharmacyId)) {
            onPharmacyLoadFailed();
            return;
        }

        PharmacyInfoRequest request = new PharmacyInfoRequest(
                getApplicationContext(),
                pharmacyId,
                new JsonRequest.ResponseListener<Boolean>() {
                    @Override
                    public void onError(VolleyError error)
                    {
                        onPharmacyLoadFailed();
                    }

                    @Override
                    public void onSuccess(Boolean needsUpdate)
                    {
                        // A true response means the installed version must be updated; that dialog
                        // ends the activity.
                        if (needsUpdate) {
                            showForcedUpdateDialog();
                        }
                    }
                });

        RequestQueueManager.getInstance()
                .addRequest(getApplicationContext(), request);
    }

    private void onPharmacyLoadFailed()
    {
        // Ends loading without fresh data; refreshEmptyState shows the empty view when no
        // locations are known.
        hideLoading();
        refreshEmptyState();
    }

    private void handleBranchNavigation(JSONObject json)
            throws JSONException
    {
        // Example: a nav_to object with activity "inbox" becomes an InboxProfileNavData. Any other
        // activity value leaves pendingNavigation as it was, which may be a target from the launch
        // intent.
        JSONObject destination = json.optJSONObject("nav_to");
        if (destination == null) {
            return;
        }

        String activity = JsonUtils.getStringOrEmpty(destination, "activity");
        if (TextUtils.isEmpty(activity)) {
            return;
        }

        switch (activity) {
        case "inbox":
            pendingNavigation = new InboxProfileNavData(destination);
            AnalyticsTracker.getInstance().setCookiesEnabled(true);
            break;
        case "survey":
            pendingNavigation = new SurveyNavData(destination);
            break;
        }

        if (pendingNavigation == null) {
            return;
        }

        // With stored data the link can run at once; without it, continueAfterLoad in the loader
        // callback takes it later.
        if (pharmacyData != null) {
            PharmacyRecord record = pharmacyData.getDrugSummary();
            if (record != null && record.isPharmacyCancelled()) {
                pendingNavigation = null;
                return;
            }

            Pharmacy pharmacy = pharmacyData.getPharmacy();
            if (pharmacy != null) {
                // Inbox links also need a registered account; otherwise they wait, just as when
                // terms are not accepted.
                boolean termsAccepted = pharmacy.isAcceptedTermsOfService();

                if (pendingNavigation instanceof InboxProfileNavData) {
                    boolean registered = AppUtils.isActiveItem(pharmacyData.getConfig());
                    if (termsAccepted == false || registered == false) {
                        termsAccepted = false;
                    }
                }

                if (termsAccepted) {
                    pendingNavigation.navigate(this, pharmacyData);
                    pendingNavigation = null;
                }
            }
        }

        // If the loader has already run, an inbox link that could not run now is checked and, when
        // not allowed, sent to its web page.
        if (dataLoaded) {
            cancelInboxNavIfNotAllowed();
        }
    }

    private void addInboxBadge()
    {
        if (bottomNav == null) {
            return;
        }

        // The inbox item is shown while the badge is inflated into it, then hidden until
        // refreshInboxMenu enables it.
        setInboxMenuVisible(true);

        BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottomNav.getChildAt(0);
        // Takes the fourth item view as the inbox entry; the badge layout is attached as its child
        // so setInboxBadgeVisible can find it by id.
        BottomNavigationItemView inboxItem = (BottomNavigationItemView) menuView.getChildAt(3);

        LayoutInflater.from(this).inflate(
                R.layout.inbox_badge,
                inboxItem,
                true);

        setInboxMenuVisible(false);
    }

    private void continueAfterLoad()
    {
        if (pharmacyData == null) {
            return;
        }

        Pharmacy pharmacy = pharmacyData.getPharmacy();
        if (pharmacy == null) {
            return;
        }

        boolean registered = AppUtils.isActiveItem(pharmacyData.getConfig());

        boolean requiresAnalyticsConsent =
                AnalyticsManager.getInstance().isRegistrationRequired();

        // Outside legacy builds, when analytics requires registration and the account is not
        // active, registration starts and nothing else in this method runs, including the theme
        // and empty-state updates.
        if (BuildUtils.isLegacyFlag() == false
            && requiresAnalyticsConsent
            && registered == false) {
            RegistrationActivity.start(this);
            return;
        }

        // At most one of the terms dialog, the pending navigation or the encryption notice runs
        // per call, so a pending navigation waits for a later continueAfterLoad call once terms
        // are accepted.
        if (pharmacy.isAcceptedTermsOfService() == false) {
            showTermsDialog();
        }
        else if (pendingNavigation != null) {
            pendingNavigation.navigate(this, pharmacyData);
            pendingNavigation = null;
        }
        else {
            showEncryptionNotice();
        }

        // The theme is applied after the choice above, on every path except registration.
        applyPharmacyTheme(pharmacy);
        refreshEmptyState();
    }

    private void trackPharmacyEvents()
    {
        // The install event check runs first, whatever the exception flag says.
        trackInstallWhenReady();

        if (AnalyticsTracker.getInstance().isExceptionTracking() == false) {
            return;
        }

        if (pharmacyData == null) {
            return;
        }

        Pharmacy pharmacy = pharmacyData.getPharmacy();
        if (pharmacy == null) {
            return;
        }

        String pharmacyId = pharmacy.getPharmacyId();
        if (TextUtils.isEmpty(pharmacyId)) {
            return;
        }

        // isExceptionTracking acts as a pending flag here. It is cleared before sending, so
        // repeated calls from the splash fallback and the loader send only once, and onError sets
        // it back so a later call retries.
        AnalyticsTracker.getInstance().setExceptionTracking(false);

        // The notice carries the pharmacy id as title, the default location id as link URL, the
        // location name as body and the screen tracking flag as its enabled state.
        NoticeContent content = new NoticeContent();
        content.setTitle(pharmacyId);
        content.setLinkUrl(pharmacy.getDefaultLocationId());

        PharmacyLocation location = pharmacyData.getPharmacyLocation();
        content.setBody(location != null ? location.getLocationName() : null);
        content.setEnabled(AnalyticsTracker.getInstance().isScreenTracking());

        EventRequest request = new EventRequest(
                getApplicationContext(),
                content,
                new JsonRequest.ResponseListener<Void>() {
                    @Override
                    public void onSuccess(Void response)
                    {
                        // A successful send clears the stored install event record.
                        InstallationManager.getInstance().clearRxInstallEvent(appContext);
                    }

                    @Override
                    public void onError(VolleyError error)
                    {
                        AnalyticsTracker.getInstance().setExceptionTracking(true);
                    }
                });

        RequestQueueManager.getInstance().addRequest(getApplicationContext(), request);
    }

    private void sendAppOpenEvent()
    {
        // App open is sent only while lifecycle tracking is set, and the flag is cleared right
        // after, so a second call sends nothing unless something sets it again.
        if (AnalyticsTracker.getInstance().isLifecycleTracking()) {
            EventData eventData = new EventData()
                    .setReferrer(AnalyticsTracker.getInstance().getReferrer());

            AnalyticsTracker.getInstance().trackStructuredEventWithContexts(
                    AppEvent.appOpen,
                    eventData);
        }

        AnalyticsTracker.getInstance().setLifecycleTracking(false);
        // The Branch side is now marked as received, so the install event may go out from here.
        trackInstallWhenReady();
    }

    // Toggles the fullscreen window flag while the loading screen is shown.
    private void setWindowSecure(boolean secure)
    {
        android.view.WindowManager.LayoutParams params = getWindow().getAttributes();

        if (secure) {
            params.flags |= android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        else {
            params.flags &= ~android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }

        getWindow().setAttributes(params);
    }

    private void showEncryptionNotice()
    {
        if (pharmacyData == null) {
            return;
        }

        // Only registered accounts see the notice.
        if (AppUtils.isActiveItem(pharmacyData.getConfig()) == false) {
            return;
        }

        if (encryptionDialog != null && encryptionDialog.isShowing()) {
            return;
        }

        // The stored preference decides whether the notice is still due. Accepting dismisses it
        // for good through dismissHomeEncryptDialog, while declining only clears the reference.
        if (AppSettingsPrefs.shouldShowHomeEncryptDialog(appContext) == false) {
            return;
        }

        encryptionDialog = EncryptionNoticeDialog.createEncryptionNoticeDialog(
                this,
                new EncryptionNoticeDialog.EncryptionNoticeListener() {
                    @Override
                    public void onAccept()
                    {
                        encryptionDialog = null;
                        AppSettingsPrefs.dismissHomeEncryptDialog(appContext);
                        AnalyticsTracker.getInstance().trackUnstructuredEvent(UserEvent.userEncryptionNoticeOkayPharmacyClick);
                    }

                    @Override
                    public void onDecline()
                    {
                        encryptionDialog = null;
                        AnalyticsTracker.getInstance().trackUnstructuredEvent(UserEvent.userEncryptionNoticeCancelPharmacyClick);
                    }
                });

        if (encryptionDialog == null) {
            return;
        }

        encryptionDialog.show();
        AppSettingsPrefs.markHomeEncryptShown(appContext);

        AnalyticsTracker.getInstance().trackStructuredEvent(AppEvent.encryptionNoticeDialogShownPharmacy);
    }

    private String getClosedPhoneText()
    {
        // Returns an empty string when no location or phone number is known, so the closed
        // messages get an empty phone part.
        if (pharmacyData == null || pharmacyData.getPharmacyLocation() == null) {
            return "";
        }

        PharmacyLocation location = pharmacyData.getPharmacyLocation();
        if (TextUtils.isEmpty(location.getPhoneNumber())) {
            return "";
        }

        return getString(
                R.string.pharmacy_closed_at_phone_number,
                location.getPhoneNumber());
    }

    private void showForcedUpdateDialog()
    {
        // Skipped while finishing or while an update dialog is already showing, since several
        // pharmacy info responses can arrive.
        if (isFinishing()) {
            return;
        }

        if (forcedUpdateDialog != null && forcedUpdateDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder =
                new AlertDialog.Builder(
                        this,
                        android.R.style.Theme_Material_Light_Dialog);

        builder.setTitle(R.string.forced_update_dialog_title)
                .setMessage(R.string.forced_update_dialog_message);

        builder.setPositiveButton(
                R.string.dialog_play_store_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.example.pharmacyapp"));

                        // Opens the store listing and finishes. The cancel button and backing out
                        // of the dialog also finish, so the activity cannot be used without
                        // updating.
                        startActivity(intent);
                        forcedUpdateDialog = null;
                        finish();
                    }
                });

        builder.setNegativeButton(
                android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dismissForcedUpdateAndFinish();
                    }
                });

        forcedUpdateDialog = builder.create();
        forcedUpdateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        forcedUpdateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                dismissForcedUpdateAndFinish();
            }
        });

        forcedUpdateDialog.show();
    }

    private void dismissForcedUpdateAndFinish()
    {
        forcedUpdateDialog = null;
        finish();
    }

    private void showPharmacyClosedDialog()
    {
        if (isFinishing() || pharmacyData == null) {
            return;
        }

        if (closedDialog != null && closedDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder =
                new AlertDialog.Builder(
                        this,
                        R.style.PharmacyCancelledDialog);

        builder.setTitle(R.string.pharmacy_closed_title)
                .setMessage(getString(
                        R.string.pharmacy_closed_message,
                        getClosedPhoneText()));

        // Both answers record that feedback was given and show the thank-you dialog; they differ
        // only in the event tracked.
        builder.setPositiveButton(
                R.string.liked_app_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        AnalyticsTracker.getInstance().trackUnstructuredEvent(UserEvent.userPharmacyCancelledLikedAppClick);
                        AppSettingsPrefs.setCancelFeedbackProvided(appContext);
                        // Nulled before showPharmacyClosedThanks so its already-showing check
                        // passes. It also makes the dismiss listener below, which then sees a
                        // different closedDialog, return early.
                        closedDialog = null;
                        showPharmacyClosedThanks();
                    }
                });

        builder.setNegativeButton(
                R.string.disliked_app_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        AnalyticsTracker.getInstance().trackUnstructuredEvent(UserEvent.userPharmacyCancelledDislikedAppClick);
                        AppSettingsPrefs.setCancelFeedbackProvided(appContext);
                        closedDialog = null;
                        showPharmacyClosedThanks();
                    }
                });

        closedDialog = builder.create();
        closedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Trace: after a button click, closedDialog already points at the thank-you
                // dialog, so this returns. When the dialog is dismissed any other way,
                // closedDialog still points at it, and the activity finishes unless feedback was
                // stored.
                if (closedDialog != dialog) {
                    return;
                }

                closedDialog = null;

                if (AppSettingsPrefs.hasProvidedCancelFeedback(appContext)) {
                    showPharmacyClosedThanks();
                }
                else {
                    finish();
                }
            }
        });

        closedDialog.show();
    }

    private void showPharmacyClosedThanks()
    {
        if (isFinishing() || pharmacyData == null) {
            return;
        }

        if (closedDialog != null && closedDialog.isShowing()) {
            return;
        }

        // The formatted message is parsed as HTML, with the phone text and the thank-you label
        // filled in.
        Spanned message = Html.fromHtml(
                getString(
                        R.string.pharmacy_closed_message_with_thank_you,
                        getClosedPhoneText(),
                        getString(R.string.thanks_for_feedback_button)));

        AlertDialog.Builder builder =
                new AlertDialog.Builder(
                        this,
                        R.style.PharmacyCancelledDialog);

        builder.setTitle(R.string.pharmacy_closed_title)
                .setMessage(message);

        closedDialog = builder.create();
        // The thank-you dialog has no buttons; any dismissal finishes the activity.
        closedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                closedDialog = null;
                finish();
            }
        });

        closedDialog.show();
    }

    private void openSearch()
    {
        cancelInboxNavIfNotAllowed();

        // If an inbox link was just sent to the web, search is skipped once and the flag is reset.
        if (navigationDeferred) {
            navigationDeferred = false;
            return;
        }

        // The pending page view is dropped because search is shown instead.
        pendingPage = null;
        startActivity(new Intent(this, SearchActivity.class));
        // Set after starting search so the overlay fades when hideLoading runs.
        animateSplashOut = true;
    }

    private void onSplashTimeout()
    {
        if (searchPending) {
            openSearch();
        }

        // Cleared on every call, so each pending request opens search at most once.
        searchPending = false;
        trackPendingPage();
    }

    private void trackPendingPage()
    {
        if (pendingPage != null) {
            AnalyticsTracker.getInstance().trackPageView(pendingPage);
        }

        pendingPage = null;
        // Later tab selections are tracked normally.
        skipFirstTabTrack = true;
    }

    private void showTermsDialog()
    {
        if (isFinishing() || pharmacyData == null) {
            return;
        }

        if (termsDialog != null && termsDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder =
                new AlertDialog.Builder(
                        this,
                        android.R.style.Theme_Material_Light_Dialog);

        View content = getLayoutInflater().inflate(
                R.layout.html_dialog,
                null);

        TextView titleView = (TextView) content.findViewById(R.id.title);
        TextView bodyView = (TextView) content.findViewById(R.id.body);

        titleView.setText(R.string.terms_of_service_dialog_title);
        bodyView.setText(
                Html.fromHtml(
                        content.getContext()
                                .getApplicationContext()
                                .getString(R.string.terms_of_service_html)));

        builder.setView(content);

        builder.setPositiveButton(
                R.string.agree,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Accepting stores the flag on the loaded pharmacy and saves it in the
                        // background through PharmacySaveTask; nothing here runs the pending
                        // navigation.
                        Pharmacy pharmacy = pharmacyData.getPharmacy();
                        pharmacy.setAcceptedTermsOfService(true);
                        new PharmacySaveTask(appContext)
                                .execute(pharmacy);
                        termsDialog = null;
                    }
                });

        builder.setNegativeButton(
                android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dismissTermsAndFinish();
                    }
                });

        termsDialog = builder.create();
        termsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        termsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                dismissTermsAndFinish();
            }
        });

        termsDialog.show();

        AnalyticsTracker.getInstance().trackPageView(
                Page.PAGE_MY_PHARMACY_TERMS_OF_SERVICE);
    }

    private void dismissTermsAndFinish()
    {
        termsDialog = null;
        finish();
    }

    private void handleLaunchIntent()
    {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        // A missing action is logged as "Unknown".
        String eventLabel = TextUtils.isEmpty(action) ? "Unknown" : action;

        InboxProfileNavData inboxNav =
                InboxProfileNavData.fromIntent(intent);
        SurveyNavData surveyNav =
                SurveyNavData.fromIntent(intent);
        RefillNavigationTarget refillNav =
                RefillNavigationTarget.fromIntent2(intent);

        // Priority order: inbox, then survey, then refill targets, then the generic
        // NavigationTarget parse.
        if (inboxNav != null) {
            pendingNavigation = inboxNav;
        }
        else if (surveyNav != null) {
            pendingNavigation = surveyNav;
        }
        else if (refillNav != null) {
            pendingNavigation = refillNav;
        }
        else {
            pendingNavigation = NavigationTarget.fromIntent(intent);
        }

        // The notification click is tracked only when some target was found or the action is
        // "generic".
        if (pendingNavigation == null && "generic".equals(action) == false) {
            return;
        }

        EventPayload payload = new EventPayload()
                .setLabel(eventLabel);

        AnalyticsTracker.getInstance().trackUnstructuredEventWithContexts(
                UserEvent.userNotificationClick,
                payload);

        if ("inbox_message".equals(action)) {
            AnalyticsTracker.getInstance().setSessionTracking(true);
        }
    }

    private void trackInstallWhenReady()
    {
        if (AnalyticsTracker.getInstance().isGeoTracking() == false) {
            return;
        }

        if (pharmacyData == null) {
            return;
        }

        Pharmacy pharmacy = pharmacyData.getPharmacy();
        if (pharmacy == null) {
            return;
        }

        if (TextUtils.isEmpty(pharmacy.getPharmacyId())) {
            return;
        }

        // Both halves of startup must be done: the Branch callback sets branchLinkReceived and the
        // loader sets pharmacyLoaded. Each side calls this method, so whichever finishes later
        // sends the event.
        if (branchLinkReceived && pharmacyLoaded) {
            EventData eventData = new EventData()
                    .setInstallId(InstallationManager.getInstance().getDeviceId());

            ProfileValueField field = new ProfileValueField();

            PharmacyLocation location = pharmacyData.getPharmacyLocation();
            if (location != null) {
                field.setLocationId(location.getLocationId());
            }

            // The stored install record is cleared before the event is tracked.
            InstallationManager.getInstance().clearSnowplowInstallEvent(appContext);

            AnalyticsTracker.getInstance().trackStructuredEventWithContexts(
                    AppEvent.appInstall,
                    eventData,
                    field);
        }
    }

    private void logPharmacyContext(Pharmacy pharmacy, Account2 account)
    {
        String pharmacyId = pharmacy == null ? null : pharmacy.getPharmacyId();
        String accountId = account == null ? null : account.getAccountId();
        String locationId = pharmacy != null ? pharmacy.getDefaultLocationId() : null;

        // Missing values are written as null.
        CrashKeys.set("PharmacyId", pharmacyId);
        CrashKeys.set("AccountId", accountId);
        CrashKeys.set("AppLocationId", locationId);
    }
}
