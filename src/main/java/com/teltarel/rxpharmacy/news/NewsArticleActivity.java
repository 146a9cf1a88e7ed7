/*
 * Shows one news article in a WebView. onCreate reads a path from the launching intent, appends it
 * and a hideBanner query to the configured news base URL, and loads the result with JavaScript
 * enabled while a spinner shows. The inner client sends PDF links to an external viewer. After
 * each other page finishes, it injects script that removes parts of the site and then hides the
 * spinner.
 */
package com.teltarel.rxpharmacy.news;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.analytics.events.Page;
import app.telemetry.AnalyticsTracker;
import app.ui.BaseToolbarActivity;

import com.pocketrx.family_drug20160922095111.R;

public class NewsArticleActivity extends BaseToolbarActivity {

	/**
	 * Intent extra holding the article path relative to the news base URL; a missing or empty
	 * value leaves the web view blank.
	 */
	public static final String EXTRA_URL_PATH = "rxpharmacy.news.EXTRA_URL_PATH";

	private View loadingSpinner;
	private WebView webView;
	private String articleUrlPath;

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_news_article;
	}

	/**
	 * ACTION_VIEW hands the URL to whichever app handles it; used here for PDF links.
	 */
	private void openExternal(Uri articleUrl) {
		Intent intent = new Intent(Intent.ACTION_VIEW, articleUrl);
		startActivity(intent);
	}

	private void readArticleUrl() {
		Intent intent = getIntent();
		// With no intent, articleUrlPath stays null and onCreate loads nothing.
		if(intent == null) {
			return;
		}
		articleUrlPath = intent.getStringExtra(EXTRA_URL_PATH);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.news_article_title);

		webView = (WebView) findViewById(R.id.webview);
		loadingSpinner = findViewById(R.id.loading_spinner);

		readArticleUrl();

		webView.setWebViewClient(new NewsArticleWebViewClient());
		// Needed for the script injected in onPageFinished.
		webView.getSettings().setJavaScriptEnabled(true);
		// With an empty path the spinner stays hidden and no page is requested.
		if(!TextUtils.isEmpty(articleUrlPath)) {
			Context context = getApplicationContext();

			// For example, path a/b gives base/a/b?hideBanner=true. The path is appended as given,
			// so each slash in it starts a new segment.
			Uri.Builder articleUrl = Uri.parse(context.getString(R.string.rx_news_url)).buildUpon()
				.appendEncodedPath(articleUrlPath)
				.appendQueryParameter("hideBanner", "true");

			String articleUrlString = articleUrl.build().toString();
			loadingSpinner.setVisibility(View.VISIBLE);
			webView.loadUrl(articleUrlString);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsTracker.getInstance().trackPageView(Page.PAGE_NEWS_ARTICLE);
	}

	private class NewsArticleWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
			Uri url = request.getUrl();
			if (url == null) {
				return false;
			} else if (url.toString().endsWith(".pdf")) {
				openExternal(url);
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// A PDF page that loaded in the view anyway is opened externally, and this returns
			// before the script and spinner steps.
			if (url.endsWith(".pdf")) {
				openExternal(Uri.parse(url));
				return;
			}

			// hide the site's header, footer and banner inside the web view
			StringBuilder javaScript = new StringBuilder();
			// The javascript: prefix makes loadUrl run the script in the current page instead of
			// navigating. Each step checks that its element exists, so pages without it are left
			// alone.
			javaScript.append("javascript:");
			javaScript.append("var el = document.getElementById('header'); if (el) el.parentNode.removeChild(el); ");
			javaScript.append("var el1 = document.getElementById('footer-wrap'); if (el1) el1.parentNode.removeChild(el1); ");
			javaScript.append("var el2 = document.getElementById('content'); if (el2) el2.setAttribute('style', 'margin-top:-60px;'); ");
			javaScript.append("var style = document.createElement('style'); style.type = 'text/css'; style.innerHTML = 'body div.swoop-container { display: none !important; }'; ");
			javaScript.append("document.getElementsByTagName('head')[0].appendChild(style);");
			webView.loadUrl(javaScript.toString());

			super.onPageFinished(view, url);
			// The spinner is hidden after every finished non-PDF load, including later navigations
			// inside the view.
			loadingSpinner.setVisibility(View.GONE);
		}
	}

}
