/*
 * Lists all of the user's medications inside an empty-state list screen. When the base class
 * reports loaded PharmacyData, AsyncRunner runs a task that builds the list items with
 * MedicationItemFactory. A result consumer then gives those items to the adapter and refreshes the
 * UI. The remaining overrides supply the empty-state strings and icon, plus AddMedicationActivity
 * as the target of the add action.
 */
package com.teltarel.rxpharmacy.medication;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;

import app.analytics.events.Page;
import app.model.Account2;
import app.model.PharmacyData;
import app.telemetry.AnalyticsTracker;
import app.ui.EmptyStateListFragment;

import app.async.AsyncRunner;

import app.function.ResultConsumer;

import items.MedicationListItem;

import medications.MedicationAdapter;
import medications.MedicationItemFactory;

import java.util.List;
import java.util.concurrent.Callable;

/** Shows a list of all prescriptions for a user. */
public class HealthFragment extends EmptyStateListFragment {
  private MedicationAdapter adapter;

  /////////////////////////////////////////////////////////////////////////////////////////
  // Fragment implementation
  /////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Lets this fragment take part in the host's options menu.
    setHasOptionsMenu(true);
  }

  @Override
  public void onResume() {
    super.onResume();
    AnalyticsTracker.getInstance().trackPageView(Page.PAGE_MEDICATIONS);
  }

  /////////////////////////////////////////////////////////////////////////////////////////
  // ListFragment implementation
  /////////////////////////////////////////////////////////////////////////////////////////

  @Override
  protected RecyclerView.Adapter createAdapter() {
    // Kept in a field so the result consumer can fill the same adapter that the base class
    // attached.
    adapter = new MedicationAdapter();
    return adapter;
  }

  @Override
  protected void onDataLoaded(final PharmacyData model) {
    startLoading(model);
  }

  @Override
  protected int getHeaderTextRes() {
    return R.string.health_empty_state_title;
  }

  @Override
  protected int getDefaultTitleRes() {
    return R.string.health_empty_state_subtitle;
  }

  @Override
  protected Class<?> getTargetActivityClass() {
    return AddMedicationActivity.class;
  }

  @Override
  protected int getActionTextRes() {
    return R.string.health_empty_state_add_button_text;
  }

  @Override
  protected int getTitleRes() {
    return R.string.health_guest_state_message;
  }

  @Override
  protected int getIconResId() {
    return R.drawable.vector_icon_pills_black;
  }

  /////////////////////////////////////////////////////////////////////////////////////////
  // Data manipulation
  /////////////////////////////////////////////////////////////////////////////////////////

  private void startLoading(final PharmacyData model) {
    // The consumer receives this fragment's model field, typed as Account2 by
    // createResultCallback, not the PharmacyData argument; the field is read here, when loading
    // starts.
    AsyncRunner.execute(createLoadTask(model), createResultCallback(this.model));
  }

  private Callable<List<MedicationListItem>> createLoadTask(final PharmacyData model) {
    return new Callable<List<MedicationListItem>>() {
      // The task only builds items; the adapter is touched only later, in the result consumer.
      @Override
      public List<MedicationListItem> call() {
        return loadMedications(model);
      }
    };
  }

  private ResultConsumer<List<MedicationListItem>> createResultCallback(final Account2 account) {
    return new ResultConsumer<List<MedicationListItem>>() {
      @Override
      public void accept(List<MedicationListItem> listItems) {
        // The account captured when loading started is the one passed to updateUi, even if the
        // field has changed since then.
        adapter.setItems(listItems);
        updateUi(account);
      }
    };
  }

  private List<MedicationListItem> loadMedications(final PharmacyData model) {
    // latestOnly false asks the factory for every medication, not only the latest ones.
    return MedicationItemFactory.build(appContext, model, /* latestOnly= */ false);
  }
}
