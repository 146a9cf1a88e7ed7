/*
 * Shows a server-hosted message page in a WebView, requested with authentication and
 * client-description headers. Callers open it through start with a URL, which onCreate reads back
 * from the intent before starting a ProfileLoader. Each PharmacyData the loader delivers is stored
 * and passed to loadMessage, which builds the Authorization, Accept and ClientData headers from
 * the account token, pharmacy id and device data and issues the request once. The spinner shown in
 * onCreate is hidden when SpinnerWebViewClient reports a finished page.
 */
package com.teltarel.rxpharmacy.inbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.pocketrx.family_drug20160922095111.R;

import loaders.ProfileLoader;

import app.model.Account2;
import app.model.Pharmacy;
import app.model.PharmacyData;

import app.ui.DialogUtils;
import app.ui.InstallationManager;
import app.ui.TelLinkWebViewClient;
import app.ui.ThemeColors;

import java.util.HashMap;

public class MessageWebActivity extends AppCompatActivity {

    private static final String EXTRA_URL_PATH = "rxpharmacy.inbox.EXTRA_URL_PATH";

    /**
     * Does nothing when the caller is null or the path is empty, so this entry point never opens
     * the activity without a URL to load.
     */
    public static void start(Activity callingActivity, String urlPath) {
        if (callingActivity == null || TextUtils.isEmpty(urlPath)) {
            return;
        }

        Intent intent = new Intent(callingActivity, MessageWebActivity.class);
        intent.putExtra(EXTRA_URL_PATH, urlPath);
        callingActivity.startActivity(intent);
    }

    private WebView webView;
    private View loadingSpinner;

    private PharmacyData sessionResult;
    private String urlPath;
    /**
     * Set in onCreate and cleared only after loadUrl is issued; while it is true, a later loader
     * delivery can still start the load.
     */
    private boolean pendingLoad;
    private Context appContext;

    /**
     * Every guard below returns before pendingLoad is cleared, so a delivery missing the session,
     * account, token or pharmacy id leaves the load pending for the next delivery. The
     * Authorization value is a comma-joined list of key=value pairs, in the form AppToken=<app
     * token>,PharmacyId=<pharmacy id>,UserToken=<user token>.
     */
    private void loadMessage() {
        // Load the page only once.
        if (!pendingLoad) {
            return;
        }

        if (sessionResult == null || TextUtils.isEmpty(urlPath)) {
            return;
        }

        Account2 account = sessionResult.getConfig();
        if (account == null) {
            return;
        }

        // An account without verified consent gets a snackbar instead of the page; the spinner
        // stays shown because no page load starts, so onPageFinished never runs.
        if (!account.isVerifiedWithConsent()) {
            DialogUtils.showSnackbar(this, loadingSpinner, R.string.survey_account_needs_validation);
            return;
        }

        // Include user authentication headers
        String accountToken = account.getUserToken();
        if (TextUtils.isEmpty(accountToken)) {
            return;
        }

        Pharmacy pharmacy = sessionResult.getPharmacy();
        if (pharmacy == null) {
            return;
        }

        String pharmacyId = pharmacy.getPharmacyId();
        if (TextUtils.isEmpty(pharmacyId)) {
            return;
        }

        HashMap<String, String> extraHeaders = new HashMap<>();

        // APP TOKEN
        StringBuilder headerStringBuilder = new StringBuilder();
        headerStringBuilder.append("AppToken");
        headerStringBuilder.append("=");
        headerStringBuilder.append(appContext.getString(R.string.default_app_token));

        // PHARMACY ID
        headerStringBuilder.append(",");
        headerStringBuilder.append("PharmacyId");
        headerStringBuilder.append("=");
        headerStringBuilder.append(pharmacyId);

        // USER TOKEN
        headerStringBuilder.append(",");
        headerStringBuilder.append("UserToken");
        headerStringBuilder.append("=");
        headerStringBuilder.append(accountToken);

        // Add all authorization params
        extraHeaders.put("Authorization", headerStringBuilder.toString());

        extraHeaders.put("Accept", "text/html");

        String clientVersionName = "4.0.1";
        String clientBuildNumber = "20250212";
        String installationId = InstallationManager.getInstance().getDeviceId();
        String osName = "Android";
        String osVersion = String.valueOf(Build.VERSION.SDK_INT);

        // ClientData uses the same comma-joined key=value layout as Authorization, ending with
        // OsName=Android,OsVersion=<API level>, where the API level is the number from SDK_INT,
        // such as 34.
        StringBuilder clientData = new StringBuilder();
        clientData.append("VersionName");
        clientData.append('=');
        clientData.append(clientVersionName);

        clientData.append(',');
        clientData.append("BuildNumber");
        clientData.append('=');
        clientData.append(clientBuildNumber);

        clientData.append(',');
        clientData.append("DeviceId");
        clientData.append('=');
        clientData.append(installationId);

        clientData.append(',');
        clientData.append("OsName");
        clientData.append('=');
        clientData.append(osName);

        clientData.append(',');
        clientData.append("OsVersion");
        clientData.append('=');
        clientData.append(osVersion);

        extraHeaders.put("ClientData", clientData.toString());

        webView.loadUrl(urlPath, extraHeaders);
        // Cleared only after the request is issued, so later onLoadFinished calls do not reload
        // the page.
        pendingLoad = false;
    }

    private void readUrlExtra() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        urlPath = intent.getStringExtra(EXTRA_URL_PATH);
    }

    /**
     * Falls back to the darker_gray resource when the theme defines no status bar color.
     */
    protected void applyStatusBarColor() {
        Integer statusBarColor = ThemeColors.getInstance().getStatusBarColor();
        if (null == statusBarColor) {
            statusBarColor = getResources().getColor(R.color.darker_gray);
        }
        Window window = MessageWebActivity.this.getWindow();
        window.setStatusBarColor(statusBarColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();

        setContentView(R.layout.activity_web_message);

        webView = findViewById(R.id.webview);
        loadingSpinner = findViewById(R.id.loading_spinner);

        readUrlExtra();

        // Armed before initLoader so the first data the loader delivers can trigger the load.
        pendingLoad = true;

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new SpinnerWebViewClient());
        applyStatusBarColor();

        loadingSpinner.setVisibility(View.VISIBLE);

        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<PharmacyData>() {
            @Override
            public Loader<PharmacyData> onCreateLoader(int id, Bundle bundle) {
                return new ProfileLoader(appContext);
            }

            @Override
            public void onLoaderReset(Loader<PharmacyData> loader) {

            }

            @Override
            public void onLoadFinished(Loader<PharmacyData> loader, PharmacyData session) {
                sessionResult = session;
                loadMessage();
            }
        });
    }

    private class SpinnerWebViewClient extends TelLinkWebViewClient {

        @Override
        protected Activity getActivity() {
            return MessageWebActivity.this;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the spinner for each finished page, including pages reached by following links
            // inside the message.
            loadingSpinner.setVisibility(View.GONE);
        }
    }
}
