/*
 * Builds the settings screen: rows that open other screens, dialogs or system settings, plus HIPAA
 * and sign-out rows that appear only when an account is loaded. A ProfileLoader fills pharmacyData
 * and account, and the click handlers read these fields later. openInbox chooses between the inbox
 * screens and ContactPharmacyActivity from pharmacyData, and loadHipaaPolicy fetches the HIPAA
 * text for the account and caches it. The terms and HIPAA dialogs share the html_dialog layout.
 * Each dialog is held in a field that its done button or a cancel clears, so a tap while one is
 * showing is ignored.
 */
package com.teltarel.rxpharmacy.settings;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.teltarel.rxpharmacy.faq.FAQActivity;
import com.teltarel.rxpharmacy.inbox.InboxActivity;
import com.teltarel.rxpharmacy.inbox.InboxProfileListActivity;
import com.teltarel.rxpharmacy.location.LocationActivity;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;
import com.google.android.material.snackbar.Snackbar;
import com.pocketrx.family_drug20160922095111.R;

import loaders.ProfileLoader;

import api.HipaaConsentRequest2;
import api.JsonRequest;
import api.RequestQueueManager;
import api.ResponseWrapper;

import app.analytics.events.Page;
import app.analytics.events.UserEvent;
import app.model.Account2;
import app.model.HipaaConsent;
import app.model.PharmacyData;
import app.model.PharmacyLocation;
import app.model.PharmacyLocation2;
import app.model.PharmacyRecord;
import app.model.Profile;
import app.task.SignOutHelper;
import app.telemetry.AnalyticsTracker;
import app.ui.AppUtils;
import app.ui.BaseToolbarActivity;
import app.ui.DialogUtils;

import com.android.volley.VolleyError;

import java.util.ArrayList;

public class SettingsActivity extends BaseToolbarActivity {

    private View signOutRow;
    private View hipaaRow;
    private View notificationsRow;
    private TextView notificationsSubtitle;

    /**
     * Non-null while a dialog exists; the done and cancel handlers set them back to null so the
     * next tap can build a new one.
     */
    private AlertDialog termsDialog;
    private AlertDialog hipaaDialog;
    /**
     * The loading snackbar; while it is shown or queued, loadHipaaPolicy treats a HIPAA request as
     * already in flight.
     */
    private Snackbar hipaaSnackbar;

    /**
     * Taken from the loaded data's config; null hides the HIPAA and sign-out rows and makes
     * loadHipaaPolicy return at once.
     */
    private Account2 account;
    private PharmacyData pharmacyData;
    /**
     * Set on the first sign-out tap and never cleared, so any later tap returns early.
     */
    private SignOutHelper signOutHelper;
    /**
     * Holds the last successful HIPAA response; once set, later taps show it without another
     * request.
     */
    private HipaaConsent hipaaPolicy;

    /**
     * Passes the current snackbar to DialogUtils and stores what comes back, so one field tracks
     * the loading snackbar across both the show and the hide calls.
     */
    private void setHipaaLoading(boolean isLoading) {
        hipaaSnackbar =
                DialogUtils.showLoadingSnackbar(
                        this,
                        hipaaRow,
                        R.string.loading_hipaa_policy,
                        hipaaSnackbar,
                        isLoading);
    }

    /**
     * Opens the app's store listing through a VIEW intent on a market URI.
     */
    private void openAppStore()  {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String appStorePageUrl = "market://details?id=com.example.pharmacyapp";
        intent.setData(Uri.parse(appStorePageUrl));
        startActivity(intent);
    }

    /**
     * Opens the contact pharmacy screen.
     */
    private void openContactPharmacy() {
        Intent intent = new Intent(this, ContactPharmacyActivity.class);
        startActivity(intent);
    }

    /**
     * Launches native device notification settings for this app.
     */
    @SuppressLint("InlinedApi")
    private void openNotificationSettings() {
        // The row is already hidden below Android O; this check also stops direct calls there,
        // since the app notification settings action exists only from that level.
        if(!supportsNotificationSettings()) {
            return;
        }

        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // NEW_TASK starts the system settings screen in its own task instead of stacking it on
        // this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tells the system screen which package's notification settings to show.
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(intent);
    }

    /**
     * Any failed check falls back to the contact pharmacy screen. The inbox opens only when the
     * pharmacy record allows the inbox, locations and refills are non-empty, and every refill's
     * address maps through getPrescription to a pharmacy that both shows the inbox and allows new
     * conversations. Example: with two refills whose second pharmacy has new conversations
     * disabled, the contact screen opens even though the first refill passes.
     */
    private void openInbox() {
        if(pharmacyData == null) {
            openContactPharmacy();
            return;
        }

        PharmacyRecord record = pharmacyData.getDrugSummary();

        if(record == null) {
            openContactPharmacy();
            return;
        }

        if(!record.isShowInbox()) { // ensure pharmacy supports inbox
            openContactPharmacy();
            return;
        }

        if(AppUtils.isEmptyCollection(pharmacyData.getPharmacyLocations())) {
            openContactPharmacy();
            return;
        }

        ArrayList<Profile> refills = pharmacyData.getRefills();

        if(AppUtils.isEmptyCollection(refills)) {
            openContactPharmacy();
            return;
        }

        for(Profile refill : refills) {
            PharmacyLocation location = refill.getAddress();
            if(location == null) {
                openContactPharmacy();
                return;
            }

            PharmacyLocation2 pharmacy =
                    pharmacyData.getPrescription(location.getLocationId());

            if(pharmacy == null) {
                openContactPharmacy();
                return;
            }

            if(!pharmacy.isShowInbox()) {
                openContactPharmacy();
                return;
            }

            if(!pharmacy.isInboxCreateConversationEnabled()) {
                openContactPharmacy();
                return;
            }
        }

        // Once every check passes, an empty member id opens InboxProfileListActivity to pick a
        // profile, and any other id opens InboxActivity directly for that member.
        String memberId = AppUtils.getOnlyMemberId(pharmacyData);
        if(TextUtils.isEmpty(memberId)) {
            Intent intent = new Intent(this, InboxProfileListActivity.class);
            startActivity(intent);
            return;
        }

        InboxActivity.start(this, memberId);
    }

    /**
     * Loads HIPAA policy text from server,
     * then shows to user using a dialog.
     */
    private void loadHipaaPolicy() {
        // The guards run in order: account, dialog already open, cached policy, request in flight.
        // A cached policy is therefore shown even while a snackbar from an earlier request is
        // still up.
        if(account == null) { // ensure user is logged in
            return;
        }

        if(hipaaDialog != null
                && hipaaDialog.isShowing()) {
            return; // dialog is already showing
        }

        if(hipaaPolicy != null) { // has cached policy
            showHipaaPolicy(hipaaPolicy);
            return; // done
        }

        if(hipaaSnackbar != null
                && hipaaSnackbar.isShownOrQueued()) {
            return; // request is already running
        }

        // The snackbar is shown before the request is queued, so a second tap during the request
        // sees it and returns.
        setHipaaLoading(true);

        HipaaConsentRequest2 request =
                new HipaaConsentRequest2(this, account, new JsonRequest.ResponseListener<HipaaConsent>() {
                    @Override
                    public void onError(VolleyError error) {
                        setHipaaLoading(false); // remove loading indicator

                        // ResponseWrapper errors return after hiding the loading snackbar and show
                        // no message here; every other VolleyError shows the network-error
                        // snackbar on the HIPAA row.
                        if(error instanceof ResponseWrapper) {
                            return;
                        }

                        DialogUtils.showErrorSnackbar(
                                SettingsActivity.this,
                                hipaaRow,
                                R.string.show_hippa_network_error);
                    }

                    @Override
                    public void onSuccess(HipaaConsent data) {
                        setHipaaLoading(false); // remove loading indicator
                        // The policy is cached before showing, so a later tap skips the request
                        // even when this show returns early because the activity is finishing.
                        hipaaPolicy = data;
                        showHipaaPolicy(data);
                    }
                });

        // The callbacks run after this method returns, possibly after the user leaves, which is
        // why showHipaaPolicy checks isFinishing.
        RequestQueueManager.getInstance().addRequest(appContext, request);
    }

    /**
     * Builds the HIPAA dialog from the consent's title and HTML body; both the cache path and the
     * request callback call it, so it repeats the already-showing guard.
     */
    private void showHipaaPolicy(HipaaConsent consent) {
        if(consent == null) { // nothing to show
            return;
        }

        if(isFinishing()) { // activity is closed
            // can not show dialog
            return;
        }

        if(hipaaDialog != null
                && hipaaDialog.isShowing()) {
            return; // dialog is already showing
        }

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                SettingsActivity.this,
                android.R.style.Theme_Material_Light_Dialog);

        View content = getLayoutInflater().inflate(R.layout.html_dialog, null);
        TextView title = (TextView) content.findViewById(R.id.title);
        TextView body = (TextView) content.findViewById(R.id.body);

        title.setText(consent.getTitle());
        // The body is HTML, so it is rendered as styled text; the title is set as plain text.
        body.setText(Html.fromHtml(consent.getBody()));

        dialogBuilder.setView(content);

        // listen for close button clicked
        dialogBuilder.setPositiveButton(R.string.done, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hipaaDialog = null;
            }
        });

        // create dialog
        hipaaDialog = dialogBuilder.create();

        // hide title bar
        hipaaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // listen for dialog cancelled
        hipaaDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                hipaaDialog = null;
            }
        });

        // display dialog
        hipaaDialog.show();

        // The page view is recorded only when a dialog is actually shown, not when a guard ignores
        // the tap.
        AnalyticsTracker
                .getInstance()
                .trackPageView(Page.PAGE_SETTINGS_HIPAA);
    }

    /**
     * API 26 (O) is the first level with the app notification settings screen; the result both
     * hides the row in onCreate and guards openNotificationSettings.
     */
    private boolean supportsNotificationSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Shows terms of service text in a dialog.
     */
    private void showTermsOfService() {
        // Unlike the HIPAA dialog, the terms text comes from a string resource, so there is no
        // loading state or cache; only the finishing and already-showing guards apply.
        if(isFinishing()) {
            // Activity is closing.
            // Can not show dialog.
            return;
        }

        if(termsDialog != null
                && termsDialog.isShowing()) {
            // already showing
            return;
        }

        // build dialog
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                SettingsActivity.this,
                android.R.style.Theme_Material_Light_Dialog);

        // inflate layout for dialog
        View content = getLayoutInflater().inflate(R.layout.html_dialog, null);
        // Reuses the html_dialog layout of the HIPAA dialog, so both dialogs depend on its title
        // and body ids.
        TextView title = (TextView) content.findViewById(R.id.title);
        TextView body = (TextView) content.findViewById(R.id.body);

        // populate layout
        title.setText(R.string.terms_of_service_dialog_title);
        body.setText(
                Html.fromHtml(
                        content
                                .getContext()
                                .getApplicationContext()
                                .getString(R.string.terms_of_service_html)));

        // add layout to dialog
        dialogBuilder.setView(content);

        // set button text
        dialogBuilder.setPositiveButton(R.string.done, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // close dialog
                termsDialog = null;
            }
        });

        // create dialog
        termsDialog = dialogBuilder.create();

        // hide title bar
        termsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // listen for dialog cancelled
        termsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                termsDialog = null;
            }
        });

        // display dialog
        termsDialog.show();

        // track
        AnalyticsTracker
                .getInstance()
                .trackPageView(Page.PAGE_SETTINGS_TERMS_OF_SERVICE);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.settings_title);

        // find views
        View accountInfoButton = (View) findViewById(R.id.account_info_row);
        View aboutButton = (View) findViewById(R.id.about_row);
        View tosButton = (View) findViewById(R.id.terms_of_service);
        View privacyButton = (View) findViewById(R.id.privacy);
        View locationButton = findViewById(R.id.locations_row);
        signOutRow = findViewById(R.id.sign_out_row);
        View techSupportRow = findViewById(R.id.tech_support_row);
        View contactPharmacyButton = findViewById(R.id.contact_pharmacy_row);
        View reviewRow = findViewById(R.id.app_review_row);
        hipaaRow = findViewById(R.id.hippa);
        notificationsRow = findViewById(R.id.notifications_row);
        notificationsSubtitle = (TextView) findViewById(R.id.notifications_subtitle);

        // update views
        notificationsRow.setVisibility(
                supportsNotificationSettings() ? View.VISIBLE : View.GONE);

        // The subtitle is filled and shown only when the app name resource is non-empty; otherwise
        // it keeps the state set in the layout.
        String appLabel = appContext.getString(R.string.app_name);
        if(!TextUtils.isEmpty(appLabel)) {
            String subtitleText = appContext.getString(
                    R.string.notification_settings_subtitle, appLabel);
            notificationsSubtitle.setText(subtitleText);
            notificationsSubtitle.setVisibility(View.VISIBLE);
        }

        // listen for clicks
        notificationsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNotificationSettings();
            }
        });

        accountInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes whatever account the loader last produced, which is null before loading
                // finishes or when there is no account.
                RegistrationActivity.startWithProfile(SettingsActivity.this, account);
            }
        });

        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        SettingsActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });

        tosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTermsOfService();
            }
        });

        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The privacy tap is tracked before the policy URL from resources is opened.
                AnalyticsTracker
                        .getInstance()
                        .trackUnstructuredEvent(UserEvent.userPrivacyPolicyClick);
                String url = getString(R.string.privacy_policy_url);
                AppUtils.openUrl(SettingsActivity.this, url);
            }
        });

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        SettingsActivity.this, LocationActivity.class);
                startActivity(intent);
            }
        });

        signOutRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker
                        .getInstance()
                        .trackUnstructuredEvent(UserEvent.userSignOutClick);

                if (signOutHelper != null) {// already running
                    return;
                }

                // The helper gets the application context; only the listener refers back to this
                // activity, closing it once sign-out completes.
                signOutHelper = new SignOutHelper(getApplicationContext(), new SignOutHelper.SignOutListener() {
                    @Override
                    public void onSignedOut() {
                        finish();
                    }
                });
                signOutHelper.signOut();
            }
        });

        hipaaRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadHipaaPolicy();
            }
        });

        techSupportRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        SettingsActivity.this, FAQActivity.class);
                startActivity(intent);
            }
        });

        contactPharmacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInbox();
            }
        });

        reviewRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppStore();
            }
        });

        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<PharmacyData>() {
            @Override
            public Loader<PharmacyData> onCreateLoader(int id, Bundle args) {
                return new ProfileLoader(getApplicationContext());
            }

            @Override
            public void onLoadFinished(Loader<PharmacyData> loader, PharmacyData data) {
                // Each delivered result replaces both fields; null data clears the account, which
                // hides the account rows and makes loadHipaaPolicy return early.
                pharmacyData = data;
                account = data == null
                        ? null
                        : data.getConfig();

                // HIPAA and sign-out rows are shown only for a loaded account, matching the
                // account guard in loadHipaaPolicy.
                hipaaRow.setVisibility(
                        account == null
                                ? View.GONE
                                : View.VISIBLE);

                signOutRow.setVisibility(
                        account == null
                                ? View.GONE
                                : View.VISIBLE);
            }

            @Override
            public void onLoaderReset(Loader<PharmacyData> loader) {

            }
        });

        // custom back button
        toolbar.setNavigationIcon(R.drawable.vector_icon_back_arrow_white);
        // The toolbar gets a white back arrow whose tap finishes this activity.
        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recorded on every resume, so coming back from a child screen or a dialog-launched screen
        // counts as another settings view.
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        tracker.trackPageView(Page.PAGE_SETTINGS);
    }
}
