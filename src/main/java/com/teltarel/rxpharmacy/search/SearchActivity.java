/*
 * Lets the user search pharmacy locations by free text and shows the matches in a vertical list,
 * with a spinner, an empty-state message and keyboard handling around each request. A tap on the
 * search button or the keyboard's enter key runs performSearch, which queues a
 * PharmacyLocationsRequest. Its callbacks fill the adapter, and then updateResultsVisibility picks
 * between the list and the empty-state text from the adapter's item count. A profile loader also
 * runs from onCreate and closes this screen as soon as the loaded data carries a pharmacy with an
 * id.
 */
package com.teltarel.rxpharmacy.search;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;

import loaders.ProfileLoader;

import app.analytics.events.NetworkEvent;
import app.analytics.events.Page;
import app.model.Pharmacy;
import app.model.PharmacyData;
import app.model.PharmacySelection;
import app.search.SearchQuery;
import app.search.ui.SearchResultsAdapter;
import app.telemetry.AnalyticsTracker;
import app.ui.BuildUtils;
import app.ui.KeyboardUtil;

import api.JsonRequest;
import api.PharmacyLocationsRequest;
import api.RequestQueueManager;

import com.android.volley.VolleyError;

import java.util.ArrayList;

public class SearchActivity extends AppCompatActivity {

    private RecyclerView resultsList;
    private TextView emptyStateView;
    private View loadingSpinner;
    private View logoView;
    private View greetingLabel;
    private View resultsTitle;
    private EditText searchInput;
    private View searchButton;

    /**
     * Holds the results of the last successful search; updateResultsVisibility reads its item
     * count, so onCreate creates it before any listener can start a search.
     */
    private SearchResultsAdapter adapter;

    /**
     * Puts the screen into a loading state, then either clears the results for an empty query or
     * starts an asynchronous location request. Both the button and the enter key call it, and each
     * call with text queues a new request.
     */
    private void performSearch() {
        emptyStateView.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.VISIBLE);
        resultsList.setVisibility(View.GONE);
        // The keyboard is hidden first so the spinner and the results it would cover can be seen
        // while the request runs.
        KeyboardUtil.hideKeyboard(this, searchInput);

        String query = searchInput.getText().toString();
        // An empty query sends no request: the spinner is hidden, the adapter is given null, and
        // updateResultsVisibility chooses what to show from the adapter's count with the
        // no-results text.
        if (TextUtils.isEmpty(query)) {
            loadingSpinner.setVisibility(View.GONE);
            adapter.setResults(null);
            updateResultsVisibility(false);
            return;
        }

        // Wraps the query text as the analytics context sent with the network events in both
        // callbacks; it is final so the anonymous listener can capture it.
        final SearchQuery searchQuery = new SearchQuery().setQuery(query);

        PharmacyLocationsRequest request = new PharmacyLocationsRequest(
                getApplicationContext(),
                query,
                new JsonRequest.ResponseListener<ArrayList<PharmacySelection>>() {
                    // The adapter is left untouched on error, so results from an earlier search
                    // become visible again; with no earlier results the empty view shows the
                    // network-error text.
                    @Override
                    public void onError(final VolleyError error) {
                        AnalyticsTracker
                                .getInstance()
                                .trackStartEventWithContexts(NetworkEvent.searchLocations, searchQuery);
                        loadingSpinner.setVisibility(View.GONE);
                        updateResultsVisibility(true);
                    }

                    // A successful response replaces the adapter contents and swaps the logo and
                    // greeting for the results title; later searches never restore the logo or
                    // greeting.
                    @Override
                    public void onSuccess(ArrayList<PharmacySelection> data) {
                        AnalyticsTracker
                                .getInstance()
                                .trackEndEventWithContexts(NetworkEvent.searchLocations, searchQuery);
                        loadingSpinner.setVisibility(View.GONE);
                        adapter.setResults(data);
                        updateResultsVisibility(false);
                        // update views
                        logoView.setVisibility(View.GONE);
                        greetingLabel.setVisibility(View.GONE);
                        resultsTitle.setVisibility(View.VISIBLE);
                    }
                });

        // Nothing above sends data; the request only starts once it is added to the shared queue
        // here.
        RequestQueueManager.getInstance().addRequest(getApplicationContext(), request);
    }

    /**
     * If data size is zero then shows empty state view.
     */
    private void updateResultsVisibility(boolean networkError) {
        // Visibility depends only on the item count; networkError only picks which message the
        // empty view holds. Example: an error after an earlier search left 3 items gives itemCount
        // 3, so the list shows and the error text is set but stays hidden.
        int itemCount = adapter.getItemCount();
        int emptyVisibility;
        int resultsVisibility;

        if(itemCount > 0) {
            emptyVisibility = View.GONE;
            resultsVisibility = View.VISIBLE;
        } else {
            emptyVisibility = View.VISIBLE;
            resultsVisibility = View.GONE;
        }

        int emptyStringId = networkError
                ? R.string.search_network_error
                : R.string.search_no_results;

        emptyStateView.setText(emptyStringId);
        emptyStateView.setVisibility(emptyVisibility);
        resultsList.setVisibility(resultsVisibility);
    }

    /**
     * Moves the task to the background without finishing the activity.
     */
    @Override
    public void onBackPressed() {
        // Passing true moves the whole task to the background even when this is not its root
        // activity, so back never returns to an earlier screen or destroys this one.
        moveTaskToBack(true);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Only debug builds reset the orientation to unspecified so the device may rotate freely;
        // other builds keep the orientation set elsewhere.
        if (BuildUtils.isDebugBuild(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        resultsList = (RecyclerView) findViewById(R.id.location_list);
        emptyStateView = (TextView) findViewById(R.id.empty_state);
        loadingSpinner = findViewById(R.id.loading_spinner);
        logoView = findViewById(R.id.logo);
        greetingLabel = findViewById(R.id.greeting_label);
        resultsTitle = findViewById(R.id.results_title);
        searchInput = (EditText) findViewById(R.id.input);
        searchButton = findViewById(R.id.search_button);

        // Vertical, non-reversed layout, so the first result is at the top.
        LinearLayoutManager layoutManager = new LinearLayoutManager(
                getApplicationContext(),
                LinearLayoutManager.VERTICAL,
                false);
        resultsList.setLayoutManager(layoutManager);

        adapter = new SearchResultsAdapter();
        resultsList.setAdapter(adapter);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();
            }
        });

        KeyboardUtil.setOnEnterListener(searchInput, new KeyboardUtil.KeyboardListener() {
            @Override
            public void onEnter() {
                performSearch();
            }
        });

        // Any touch on the list hides the keyboard; returning false leaves the event to the
        // RecyclerView so scrolling and item taps still work.
        resultsList.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        KeyboardUtil.hideKeyboard(SearchActivity.this, searchInput);
                        return false;
                    }
                });

        // Loader id 0 in this activity's loader manager; onLoadFinished runs for each result the
        // ProfileLoader delivers, and each run checks again for a chosen pharmacy.
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<PharmacyData>() {
            @Override
            public Loader<PharmacyData> onCreateLoader(int id, Bundle args) {
                return new ProfileLoader(getApplicationContext());
            }

            @Override
            public void onLoadFinished(Loader<PharmacyData> loader, PharmacyData data) {
                if(data == null) {
                    return;
                }

                Pharmacy pharmacy = data.getPharmacy();
                if(pharmacy == null) {
                    return;
                }

                // The screen closes only when a pharmacy id is present; null data, a null pharmacy
                // or a null id all keep the search open.
                if(pharmacy.getPharmacyId() != null) {
                    finish();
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

        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        if(!tracker.isTrackingEnabled()) {
            tracker.trackPageView(Page.PAGE_SEARCH);
        }
    }
}
