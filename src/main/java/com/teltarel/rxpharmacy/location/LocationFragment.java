/*
 * Lists the pharmacy's locations. onAttach keeps the application context, and onCreateView
 * inflates the layout and attaches a LocationAdapter with stable ids. onActivityCreated then
 * starts loader 9 through LocationLoader and passes each finished PharmacyLocationSet to the
 * adapter. The callbacks rely on the fragment order onAttach, onCreateView, onActivityCreated, so
 * the context and adapter are set before any load result arrives.
 */
package com.teltarel.rxpharmacy.location;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;

import app.analytics.events.Page;
import app.model.PharmacyLocationSet;
import app.telemetry.AnalyticsTracker;
import app.transition.BaseFragment;

import loader.LocationLoader;

import locations.LocationAdapter;

/** Displays information about the pharmacy's location. */
public class LocationFragment extends BaseFragment {

  private RecyclerView recyclerView;
  private LocationAdapter adapter;
  /**
   * Holds the application context, not the activity, so the loader built from it does not keep a
   * destroyed activity alive.
   */
  private Context context;

  /////////////////////////////////////////////////////////////////////////////////////////
  // Fragment implementation
  /////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Id 9 names this loader within the fragment's LoaderManager; a recreated fragment reattaches
    // to the same loader and gets its last result.
    getLoaderManager().initLoader(
        9,
        null,
        new LoaderManager.LoaderCallbacks<PharmacyLocationSet>() {

          @Override
          public Loader<PharmacyLocationSet> onCreateLoader(int id,
              Bundle args) {
            return new LocationLoader(context);
          }

          @Override
          public void onLoaderReset(Loader<PharmacyLocationSet> loader) {
            // No action.
          }

          @Override
          public void onLoadFinished(Loader<PharmacyLocationSet> loader,
              PharmacyLocationSet locations) {
            // The adapter already exists here because onCreateView runs before onActivityCreated.
            adapter.setLocations(locations);
          }
        });
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context.getApplicationContext();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View root = inflater
        .inflate(R.layout.fragment_location, container, /* attachToRoot= */ false);
    recyclerView = (RecyclerView) root.findViewById(R.id.location_list);
    adapter = new LocationAdapter();
    // Stable ids must be set before setAdapter; RecyclerView rejects this change once the adapter
    // has registered observers.
    adapter.setHasStableIds(true);
    recyclerView.setAdapter(adapter);
    return root;
  }

  @Override
  public void onResume() {
    super.onResume();
    AnalyticsTracker.getInstance().trackPageView(Page.PAGE_LOCATIONS);
  }
}
