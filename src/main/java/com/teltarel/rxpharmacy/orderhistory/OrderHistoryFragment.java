/*
 * Lists the user's past orders on top of EmptyStateListFragment, which supplies the recycler view,
 * shared fields and empty-state layout. After the activity is created, a cursor loader fills the
 * OrderHistoryAdapter made in createAdapter and then asks the base class to refresh its state.
 * When the base class reports loaded pharmacy data, the account config is sent in an order-history
 * request while a progress snackbar runs. The remaining overrides give the base class its text,
 * icon, add-button and target-activity settings.
 */
package com.teltarel.rxpharmacy.orderhistory;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.rxpharmacy.refill.RefillActivity;
import com.google.android.material.snackbar.Snackbar;
import com.pocketrx.family_drug20160922095111.R;

import api.JsonRequest;
import api.OrderHistoryRequest2;
import api.RequestQueueManager;

import app.analytics.events.Page;
import app.model.Account2;
import app.model.PharmacyData;
import app.orders.OrderHistoryAdapter;
import app.telemetry.AnalyticsTracker;
import app.ui.DialogUtils;
import app.ui.EmptyStateListFragment;

import loaders.OrderHistoryCursorLoader;

import com.android.volley.VolleyError;

public class OrderHistoryFragment extends EmptyStateListFragment {

  /**
   * Kept so that the loader callback can swap cursors into the same adapter that createAdapter
   * handed to the base class.
   */
  private OrderHistoryAdapter orderAdapter;
  private Snackbar snackbar;

  @Override
  protected Class<?> getTargetActivityClass() {
    return RefillActivity.class;
  }

  @Override
  protected void onDataLoaded(PharmacyData data) {
    // Reads the config from the base class's loadedData field rather than from the data argument.
    reorder(loadedData.getConfig());
  }

  /**
   * Same guards as the details screen: no config, no activity, or a progress snackbar that is
   * already shown or queued means no request is sent.
   */
  private void reorder(Account2 config) {
    if (config == null) {
      return;
    }

    final Activity activity = getActivity();
    if (activity == null) {
      return;
    }

    if (snackbar != null && snackbar.isShownOrQueued()) {
      return;
    }

    showProgress(true);

    JsonRequest.ResponseListener<Void> listener = new JsonRequest.ResponseListener<Void>() {
      @Override
      public void onError(VolleyError error) {
        showProgress(false);
        // A failure hides the progress and shows a server-error dialog; success only hides the
        // progress.
        DialogUtils.showMessage(activity, R.string.order_history_server_error);
      }

      @Override
      public void onResponse(Void response) {
        showProgress(false);
      }
    };

    OrderHistoryRequest2 request =
        new OrderHistoryRequest2(activity, config, listener);
    RequestQueueManager.getInstance().addRequest(appContext, request);
  }

  protected void showProgress(boolean show) {
    // Stores the returned snackbar so the guard in reorder can check it on the next call.
    snackbar =
        DialogUtils.updateProgressSnackbar(getActivity(), recyclerView, R.string.updating, snackbar, show);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    loadOrders();
  }

  private void loadOrders() {
    LoaderManager lm = getLoaderManager();
    // Loader id 14 is reused by initLoader across configuration changes, so the cursor may be
    // redelivered without a new query.
    lm.initLoader(14, null,
        new LoaderManager.LoaderCallbacks<Cursor>() {
          @Override
          public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new OrderHistoryCursorLoader(appContext);
          }

          @Override
          public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor cursor) {
            // The new cursor goes to the adapter first, then updateUi gets the base model so the
            // empty state matches what was loaded.
            orderAdapter.swapCursor(cursor);
            updateUi(model);
          }

          @Override
          public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
          }
        });
  }

  @Override
  public void onResume() {
    super.onResume();
    AnalyticsTracker.getInstance().trackPageView(Page.PAGE_ORDER_HISTORY_LIST);
  }

  @Override
  protected boolean shouldShowAddButton() {
    // This list has no add button, because orders are not created from here.
    return false;
  }

  @Override
  protected RecyclerView.Adapter createAdapter() {
    // Created on request from the base class; the field is what the loader callback uses.
    orderAdapter = new OrderHistoryAdapter();
    return orderAdapter;
  }

  @Override
  protected int getDefaultTitleRes() {
    return R.string.order_status_empty_message;
  }

  @Override
  protected int getTitleRes() {
    return R.string.order_history_guest_state_message;
  }

  @Override
  protected int getIconResId() {
    return R.drawable.vector_icon_list_black;
  }

  @Override
  protected String getSubtitle() {
    return getString(R.string.order_history_title);
  }

  @Override
  protected int getHeaderTextRes() {
    return R.string.order_status_empty_header;
  }

  @Override
  protected int getActionTextRes() {
    return R.string.order_status_empty_button_message;
  }
}
