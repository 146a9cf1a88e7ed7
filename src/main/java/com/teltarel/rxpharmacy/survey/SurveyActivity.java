/*
 * Shows a survey landing screen and then loads the survey HTML into a WebView once there is an
 * account, verified consent and a chosen profile. Launch data from the intent supplies the content
 * id, title, summary, login prompt and an optional profile id. A loader delivers PharmacyData,
 * which fills the profile spinner and is passed to updateAccountState. That method shows or
 * dismisses the login dialog, sends account refreshes while validation is pending, and starts the
 * survey when a load is still pending. The flags loadPending, validationPending, autoSelectPending
 * and retryCount carry this progress across repeated loader deliveries.
 */
package com.teltarel.rxpharmacy.survey;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;

import androidx.loader.content.Loader;

import app.analytics.events.Page;
import app.model.Account2;
import app.model.Pharmacy;
import app.model.PharmacyData;
import app.model.Profile;
import app.model.SurveyNavData;
import app.telemetry.AnalyticsTracker;
import app.ui.AddProfileItem;
import app.ui.AppUtils;
import app.ui.BaseToolbarActivity;
import app.ui.DialogUtils;
import app.ui.InstallationManager;
import app.ui.TelLinkWebViewClient;
import app.ui.ThemeColors;

import api.JsonRequest;
import api.ProfilesRefreshRequest;
import api.RequestQueueManager;

import com.teltarel.rxpharmacy.profile.AddProfileActivity;
import com.teltarel.rxpharmacy.profile.ProfileActivity;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;
import com.pocketrx.family_drug20160922095111.R;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;

import adapters.ProfileAdapter;

public class SurveyActivity extends BaseToolbarActivity {
    private View welcomeState;
    private WebView webView;
    private TextView headerView;
    private TextView messageView;
    private View validateAccountMessage;
    private View loadingSpinner;
    private View signInButton;
    private View startSurveyButton;
    private View skipSurveyButton;
    private View profileContainer;
    private Spinner profileSpinner;
    private TextView manageProfilesButton;
    private ProfileAdapter profileAdapter;
    /**
     * Parsed from the launch intent in onCreate; when it is null the activity finishes at once, so
     * later methods still check it defensively.
     */
    private SurveyNavData launchParams;
    /**
     * Replaced on every loader delivery, including with null, which makes loadSurvey and
     * validateAccount return early until data arrives again.
     */
    private PharmacyData profileData;
    /**
     * Profile id taken from the launch extras; loadSurvey prefers it over the spinner's selection
     * when it matches a member.
     */
    private String selectedProfileId;
    private AlertDialog loginDialog;
    /**
     * True from onCreate until loadSurvey actually starts a page load; while it stays true, each
     * account update with a non-empty selectedProfileId tries the load again.
     */
    private boolean loadPending;
    /**
     * Set once any account arrives and never reset here, so onLoginCancelled stays quiet when the
     * dialog is cancelled after sign-in.
     */
    private boolean loggedIn;
    private boolean validationPending;
    /**
     * Counts refreshes sent from updateAccountState; validateAccount stops sending once it reaches
     * 5, so after five deliveries with validation still pending no further refresh goes out.
     */
    private int retryCount;
    /**
     * Cleared after the single profile is auto-selected, so later loader deliveries do not
     * override the user's choice.
     */
    private boolean autoSelectPending;

    private void openSignIn() {
        RegistrationActivity.start(this);
    }

    /**
     * Each missing input (launch data, profile data, content id, pharmacy id, account, user token)
     * ends the call silently and leaves loadPending true, so a later account update can retry.
     */
    private void loadSurvey() {
        if (launchParams == null || profileData == null) {
            return;
        }

        String contentId = launchParams.getContentId();

        if (TextUtils.isEmpty(contentId)) {
            return;
        }

        Pharmacy rxPharmacy = profileData.getPharmacy();

        if (rxPharmacy == null) {
            return;
        }

        String pharmacyId = rxPharmacy.getPharmacyId();

        if (TextUtils.isEmpty(pharmacyId)) {
            return;
        }

        Account2 account = profileData.getConfig();

        if (account == null) {
            return;
        }

        // The survey loads only when isVerifiedWithConsent() returns true; any other result
        // shows the needs-validation message and stops here, leaving loadPending set.
        if (!account.isVerifiedWithConsent()) {
            DialogUtils.showMessage(this, headerView, R.string.survey_account_needs_validation);
            return;
        }

        String userToken = account.getUserToken();

        if (TextUtils.isEmpty(userToken)) {
            return;
        }

        // A launch profile id that matches no member falls back to whatever the spinner currently
        // shows.
        Object profileObj = AppUtils.findMemberById(profileData, selectedProfileId);

        if (profileObj == null) {
            profileObj = profileSpinner.getSelectedItem();
        }

        // This local shadows the field, so the field keeps the launch id even when the spinner's
        // profile is used.
        String selectedProfileId = null;
        String defaultLocationId = null;

        // Any selected item that is not a Profile leaves the id null and ends in the
        // profile_missing error instead of a request.
        if (profileObj instanceof Profile) {
            Profile profile = (Profile) profileObj;
            selectedProfileId = profile.getProfileId();
            defaultLocationId = profile.getDefaultLocationId();
        }

        if (TextUtils.isEmpty(selectedProfileId)) {
            DialogUtils.showError(this, profileSpinner, R.string.profile_missing);
            return;
        }

        // Builds base/version/content/contentId with two query parameters; for content "abc",
        // profile "p1" and location "L2" the path ends in
        // content/abc?patientProfileIdentifier=p1&locationIdentifier=L2.
        String url = Uri.parse(appContext.getString(R.string.rx_webservice_url))
                .buildUpon()
                .appendPath(appContext.getString(R.string.rx_api_version))
                .appendPath("content")
                .appendPath(contentId)
                .appendQueryParameter("patientProfileIdentifier", selectedProfileId)
                .appendQueryParameter("locationIdentifier", defaultLocationId)
                .build()
                .toString();

        // Authorization joins the app token, pharmacy id and user token as comma-separated
        // key=value pairs, and Accept asks for HTML because the WebView renders the response
        // directly.
        HashMap<String, String> customHeaders = new HashMap<>();
        String authorizationHeaderValue = "AppToken=" + appContext.getString(R.string.default_app_token);
        authorizationHeaderValue += ",PharmacyId=" + pharmacyId;
        authorizationHeaderValue += ",UserToken=" + userToken;
        customHeaders.put("Authorization", authorizationHeaderValue);
        customHeaders.put("Accept", "text/html");
        // ClientData sends the app version and build, the installation's device id, the OS name
        // and the SDK level in the same comma-separated key=value form.
        String clientHeaderValue = "VersionName=4.0.1,"
                + "BuildNumber=20250212,"
                + "DeviceId=" + InstallationManager.getInstance().getDeviceId() + ","
                + "OsName=" + "Android" + ","
                + "OsVersion=" + Build.VERSION.SDK_INT;
        customHeaders.put("ClientData", clientHeaderValue);

        // Cancelling runs the dialog's cancel listener, which clears loginDialog and shows an
        // error only when loggedIn is still false.
        if (null != loginDialog) {
            loginDialog.cancel();
        }

        // The spinner stays visible until SurveyWebClient.onPageFinished hides it.
        loadingSpinner.setVisibility(View.VISIBLE);
        webView.loadUrl(url, customHeaders);
        webView.setVisibility(View.VISIBLE);
        welcomeState.setVisibility(View.GONE);
        loadPending = false;
    }

    /**
     * Clearing the reference lets showLoginDialog build a fresh dialog next time.
     */
    private void onLoginCancelled() {
        loginDialog = null;

        if (loggedIn) {
            return;
        }

        DialogUtils.showError(this, headerView, R.string.survey_login_cancelled);
    }

    private void showLoginDialog() {
        // Without launch data or prompt text there is nothing to ask, so this is handled as a
        // cancel and the error shows at once.
        if (launchParams == null) {
            onLoginCancelled();
            return;
        }

        String loginPromptText = launchParams.getAccountMessage();

        if (TextUtils.isEmpty(loginPromptText)) {
            onLoginCancelled();
            return;
        }

        // Every loader delivery without an account reaches here, so an existing dialog that is
        // still showing is kept instead of stacking a second one.
        if (loginDialog == null || !loginDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
            builder.setTitle(R.string.welcome);
            builder.setMessage(loginPromptText);
            builder.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openSignIn();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onLoginCancelled();
                }
            });
            loginDialog = builder.create();

            // Hide the dialog title
            loginDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

            // Back presses, outside touches and the cancel() calls in loadSurvey and
            // updateAccountState all route through onLoginCancelled.
            loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onLoginCancelled();
                }
            });

            loginDialog.show();
        }
    }

    /**
     * Only the confirm button finishes the activity; "not now" and cancelling just dismiss the
     * dialog and leave the survey screen as it was.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
        builder.setTitle(R.string.exit_survey_dialog_title);
        builder.setMessage(R.string.exit_survey_dialog_message);
        builder.setPositiveButton(R.string.exit_confirmed, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alertDialog = builder.create();

        // Hide the dialog title
        alertDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });

        alertDialog.show();
    }

    /**
     * hasAccount only needs a non-null account while isValidated depends on AppUtils.isActiveItem,
     * so three layouts result: no account shows just sign-in, an inactive account shows sign-in
     * plus the validate message, an active account shows the profile picker and start button.
     */
    private void updateAccountState(Account2 account) {
        boolean hasAccount = account != null;
        boolean isValidated = AppUtils.isActiveItem(account);

        if (hasAccount) {
            loggedIn = true;

            if (loginDialog != null) {
                loginDialog.cancel();
            }

            // The counter rises after the call, so validateAccount sees 0 through 4 and sends at
            // most five refreshes.
            if (validationPending) {
                validateAccount();
                retryCount++;
            }

            // Auto-loading needs a launch profile id; without one the user must press start.
            if (loadPending && !TextUtils.isEmpty(selectedProfileId)) {
                loadSurvey();
            }
        } else {
            showLoginDialog();
        }

        int signInButtonVisibility = isValidated ? View.GONE : View.VISIBLE;
        int profileContainerVisibility = isValidated ? View.VISIBLE : View.GONE;
        int startSurveyButtonVisibility = isValidated ? View.VISIBLE : View.GONE;
        int validateAccountMessageVisibility = !hasAccount || isValidated ? View.GONE : View.VISIBLE;

        signInButton.setVisibility(signInButtonVisibility);
        profileContainer.setVisibility(profileContainerVisibility);
        startSurveyButton.setVisibility(startSurveyButtonVisibility);
        validateAccountMessage.setVisibility(validateAccountMessageVisibility);
    }

    /**
     * A null primary colour leaves the layout's button colours; this runs in onCreate and again on
     * each non-null loader delivery.
     */
    private void applyThemeColor() {
        Integer themeColor = ThemeColors.getInstance().getPrimaryColor();

        if (themeColor == null) {
            return;
        }

        signInButton.setBackgroundColor(themeColor);
        skipSurveyButton.setBackgroundColor(themeColor);
        startSurveyButton.setBackgroundColor(themeColor);
    }

    private void selectProfile(Profile profile) {
        if (profile == null) {
            return;
        }

        // A negative position means the profile is not in the adapter, and the selection is left
        // unchanged.
        int index = profileAdapter.getPosition(profile);

        if (index < 0) {
            return;
        }

        profileSpinner.setSelection(index);
    }

    /**
     * The listener ignores both success and failure, so nothing in this class reacts to the
     * refresh response directly.
     */
    private void validateAccount() {
        if (retryCount >= 5) {
            return;
        }

        if (profileData == null) {
            return;
        }

        Account2 account = profileData.getConfig();

        if (account == null) {
            return;
        }

        // The flag clears only when isVerifiedWithConsent() is true, yet the refresh below
        // is still sent on this call.
        if (account.isVerifiedWithConsent()) {
            validationPending = false;
        }

        ProfilesRefreshRequest validateRequest = new ProfilesRefreshRequest(this, account, new JsonRequest.ResponseListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Do nothing
            }

            @Override
            public void onError(VolleyError error) {
                // Do nothing
            }
        });

        RequestQueueManager.getInstance().addRequest(appContext, validateRequest);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_survey;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views must be looked up before applyThemeColor and the listeners below use them.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.survey_title);

        welcomeState = findViewById(R.id.welcome_state);
        webView = (WebView) findViewById(R.id.webview);
        headerView = (TextView) findViewById(R.id.header);
        messageView = (TextView) findViewById(R.id.message);
        validateAccountMessage = findViewById(R.id.validate_account_message);
        signInButton = findViewById(R.id.sign_in_button);
        startSurveyButton = findViewById(R.id.start_survey_button);
        skipSurveyButton = findViewById(R.id.skip_survey_button);
        loadingSpinner = findViewById(R.id.loading_spinner);
        profileContainer = findViewById(R.id.profile_container);
        profileSpinner = (Spinner) findViewById(R.id.profile_spinner);
        manageProfilesButton = (TextView) findViewById(R.id.manage_profiles_button);

        applyThemeColor();

        // Flags are set before the launch-data check, so they hold defined values even on the
        // early-finish path.
        validationPending = true;
        retryCount = 0;
        autoSelectPending = true;
        launchParams = SurveyNavData.fromIntent(getIntent());

        if (launchParams == null) {
            // Close activity if there is no data
            finish();
            return;
        }

        selectedProfileId = launchParams.getExtra();
        loadPending = true;
        profileAdapter = new ProfileAdapter(appContext);
        profileSpinner.setAdapter(profileAdapter);

        webView.setWebViewClient(new SurveyWebClient());
        // JavaScript is enabled so the survey page can run its scripts inside the WebView.
        webView.getSettings().setJavaScriptEnabled(true);

        headerView.setText(launchParams.getContentTitle());
        messageView.setText(launchParams.getContentSummary());

        loggedIn = false;
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSignIn();
            }
        });

        startSurveyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadSurvey();
            }
        });

        skipSurveyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });

        manageProfilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SurveyActivity.this, ProfileActivity.class);
                startActivity(intent);
            }
        });

        // Choosing the add-profile row opens AddProfileActivity and moves the spinner back to
        // position 0, so that row never stays selected.
        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);

                if (item instanceof AddProfileItem) {
                    Intent intent = new Intent(SurveyActivity.this, AddProfileActivity.class);
                    startActivity(intent);

                    // Reset to default selection
                    profileSpinner.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Loader 0 can deliver more than once; each delivery refreshes the profiles, reapplies the
        // theme and reruns updateAccountState, which is why the state flags exist.
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<PharmacyData>() {
            @Override
            public Loader<PharmacyData> onCreateLoader(int id, Bundle args) {
                return new loaders.ProfileLoader(appContext);
            }

            @Override
            public void onLoadFinished(Loader<PharmacyData> loader, PharmacyData data) {
                profileData = data;

                if (profileData == null) {
                    return; // Return early if data is not available
                }

                applyThemeColor();

                ArrayList<Profile> profiles = profileData.getRefills();
                profileAdapter.setProfiles(profiles);

                Account2 account = profileData.getConfig();
                updateAccountState(account);

                // Auto-selection happens only when there is exactly one profile; with several the
                // user must choose.
                if (autoSelectPending
                        && !AppUtils.isEmptyCollection(profiles)
                        && profiles.size() == 1) {
                    // Select first profile by default if it is the only one
                    Profile defaultProfile = profiles.get(0);
                    selectProfile(defaultProfile);

                    // The flag is cleared only for a non-null profile, so a null entry lets a
                    // later delivery try again.
                    if (defaultProfile != null) {
                        autoSelectPending = false;
                    }
                }
            }

            @Override
            public void onLoaderReset(Loader<PharmacyData> loader) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logged on every resume, including returns from sign-in or profile screens.
        AnalyticsTracker.getInstance().trackPageView(Page.PAGE_SURVEY);
    }

    /**
     * Hides the loading spinner when a page finishes and closes the activity once a tel link
     * starts a call.
     */
    private class SurveyWebClient extends TelLinkWebViewClient {
        @Override
        protected Activity getActivity() {
            return SurveyActivity.this;
        }

        @Override
        protected void onTelCallStarted() {
            finish();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            loadingSpinner.setVisibility(View.GONE);
        }
    }
}
