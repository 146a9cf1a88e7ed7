/*
 * Shows promotion announcements as a vertical list. onCreate binds a RecyclerView to a
 * PromotionsAdapter, then starts loader 0, which is backed by PromotionsLoader; each finished
 * result replaces the adapter's items. A page view is recorded on every resume.
 */
package com.teltarel.rxpharmacy.landing;

import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;

import app.analytics.events.Page;
import landing.PromotionsAdapter;
import app.model.Announcement;
import app.telemetry.AnalyticsTracker;
import app.ui.BaseToolbarActivity;

import loader.PromotionsLoader;

import java.util.ArrayList;

public class PromotionsActivity extends BaseToolbarActivity {

  private RecyclerView recyclerView;
  private PromotionsAdapter adapter;

  /////////////////////////////////////////////////////////////////////////////////////////
  // BaseToolbarActivity implementation
  /////////////////////////////////////////////////////////////////////////////////////////

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_promotions;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    recyclerView = (RecyclerView) findViewById(R.id.promotion_recycler_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(),
        LinearLayoutManager.VERTICAL, false));

    // The adapter is created before initLoader because onLoadFinished can arrive right away with a
    // cached result, and it writes to this field.
    adapter = new PromotionsAdapter();
    recyclerView.setAdapter(adapter);
    setToolbarTitle(R.string.promotions_title);

    // With id 0, LoaderManager keeps an existing loader across configuration changes and
    // redelivers its last list instead of creating a new PromotionsLoader.
    getSupportLoaderManager().initLoader(/* id= */ 0, /* args= */ null, new LoaderManager.LoaderCallbacks<ArrayList<Announcement>>() {
      @Override
      public Loader<ArrayList<Announcement>> onCreateLoader(int id, Bundle args) {
        // The loader gets the application context, so it does not hold the activity, which it can
        // outlive.
        return new PromotionsLoader(getApplicationContext());
      }

      @Override
      public void onLoaderReset(Loader<ArrayList<Announcement>> loader) {
        // No action.
      }

      @Override
      public void onLoadFinished(Loader<ArrayList<Announcement>> loader,
          ArrayList<Announcement> promotions) {
        adapter.setItems(promotions);
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    AnalyticsTracker.getInstance().trackPageView(Page.PAGE_PROMOTIONS);
  }
}
