/*
 * Shows a web inbox in a WebView whose URL comes from PayloadLoader. Two loaders run in the
 * support loader manager. ConfigLoader (id 5) returns nothing and only triggers a status-bar
 * recolor when it finishes. PayloadLoader (id 16) supplies the URL, and a null record or empty URL
 * closes the activity. The spinner is shown during setup and for each URL load, and
 * SpinnerWebViewClient hides it when a page finishes.
 */
package com.teltarel.rxpharmacy.inbox;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.pocketrx.family_drug20160922095111.R;

import app.model.PayloadRecord;
import app.ui.ThemeColors;
import app.ui.TelLinkWebViewClient;

import loaders.PayloadLoader;
import acceptConsent.ConfigLoader;

public class InboxWebActivity extends AppCompatActivity {

    /**
     * Application context passed to both loaders.
     */
    protected Context appContext;
    private WebView webView;
    private View loadingSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        setContentView(R.layout.activity_web_inbox);
        webView = (WebView) findViewById(R.id.webview);
        loadingSpinner = findViewById(R.id.loading_spinner);

        // JavaScript is enabled before any URL is loaded, so it applies to the inbox page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new SpinnerWebViewClient());

        // Applies the cached color, or the gray fallback, right away. It is applied again when
        // ConfigLoader finishes.
        applyStatusBarColor();
        loadingSpinner.setVisibility(View.VISIBLE);

        // The Void result carries no data; only completion matters, because that is when the
        // status bar color is refreshed.
        getSupportLoaderManager().initLoader(5, null, new LoaderManager.LoaderCallbacks<Void>() {
            @Override
            public Loader<Void> onCreateLoader(int i, Bundle args) {
                return new ConfigLoader(appContext);
            }

            @Override
            public void onLoaderReset(Loader<Void> loader) {

            }

            @Override
            public void onLoadFinished(Loader<Void> loader, Void data) {
                applyStatusBarColor();
            }
        });

        // A separate id from the config loader lets both loaders live in the same manager at once.
        getSupportLoaderManager().initLoader(16, null, new LoaderManager.LoaderCallbacks<PayloadRecord>() {
            @Override
            public Loader<PayloadRecord> onCreateLoader(int i, Bundle args) {
                return new PayloadLoader(appContext);
            }

            @Override
            public void onLoaderReset(Loader<PayloadRecord> loader) {

            }

            @Override
            public void onLoadFinished(Loader<PayloadRecord> loader, PayloadRecord data) {
                // A missing record or missing URL leaves nothing to show, so the activity closes
                // instead of keeping a blank WebView.
                if (null == data) {
                    finish();
                    return;
                }
                String url = data.getWebUrl();
                if (TextUtils.isEmpty(url)) {
                    finish();
                    return;
                }

                // An earlier onPageFinished may have hidden the spinner, so it is shown again for
                // every URL load.
                loadingSpinner.setVisibility(View.VISIBLE);
                webView.loadUrl(url);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * ThemeColors may have no status bar color yet; darker_gray is used until a later call finds
     * one.
     */
    protected void applyStatusBarColor() {
        Integer color = ThemeColors.getInstance().getStatusBarColor();
        if (null == color) {
            color = getResources().getColor(R.color.darker_gray);
        }

        getWindow().setStatusBarColor(color);
    }

    /**
     * Gives the base client this activity through getActivity and hides the spinner after calling
     * the base onPageFinished.
     */
    private class SpinnerWebViewClient extends TelLinkWebViewClient {

        @Override
        protected Activity getActivity() {
            return InboxWebActivity.this;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadingSpinner.setVisibility(View.GONE);
        }
    }
}
