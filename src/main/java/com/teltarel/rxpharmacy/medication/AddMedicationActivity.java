/*
 * Adds a new prescription on top of the shared medication edit screen. onCreate marks
 * RefillSession as changed; the next medication data load then preselects a profile in
 * profileSpinner and clears the flag. That profile is the one whose id the session holds, or the
 * first profile when no id is set. Saving sends an AddMedicationRequest, and the save outcome is
 * reported to analytics under NetworkEvent.addMedication. The form counts as unsaved when either
 * text field holds text.
 */
package com.teltarel.rxpharmacy.medication;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.pocketrx.family_drug20160922095111.R;

import api.AddMedicationRequest;
import api.JsonRequest;
import api.MedicationRequest;

import app.analytics.events.NetworkEvent;
import app.analytics.events.Page;
import app.model.Account2;
import app.model.Prescription;
import app.model.Profile;
import app.telemetry.AnalyticsTracker;
import app.ui.AppUtils;

import refill.RefillSession;

import tracking.MessageTracker;
import tracking.ProfileValueField;

import java.util.ArrayList;

/** Creates a new prescription. */
public class AddMedicationActivity extends MedicationEditActivity {

  @Override
  protected void onMedicationDataLoaded() {
    super.onMedicationDataLoaded();
    // No data yet means there are no profiles to choose from.
    if (loadedData == null) {
      return;
    }
    ArrayList<Profile> allData = loadedData.getRefills();
    // Preselection runs only while the session is flagged as changed and at least one profile
    // exists, so later reloads keep the user's own choice.
    if (!RefillSession.getInstance().isChanged() || AppUtils.isEmptyCollection(allData)
        || allData.size() < 1) {
      return;
    }
    String profileId = RefillSession.getInstance().getProfileId();
    Profile selectedItem = null;
    // For example, session id "p2" with profiles p1 and p2 selects p2; if no profile matches,
    // selectedItem stays null and nothing is selected.
    if (!TextUtils.isEmpty(profileId)) {
      // Attempt to select the specified profile.
      for (Profile item : allData) {
        if (profileId.equals(item.getProfileId())) {
          selectedItem = item;
          break;
        }
      }
    } else {
      // No selection specified; select the first item.
      selectedItem = allData.get(0);
    }
    selectItem(selectedItem);
    // The flag is cleared only when a profile was found, so an unmatched id is retried on the next
    // data load.
    if (selectedItem != null) {
      RefillSession.getInstance().setChanged(false);
    }
  }

  @Override
  protected MedicationRequest createSaveRequest(
      Context context,
      Account2 account,
      Prescription medicationData,
      JsonRequest.ResponseListener<Void> callback) {
    return new AddMedicationRequest(this, account, medicationData, callback);
  }

  @Override
  protected int getSaveErrorMessageId() {
    return R.string.add_medication_network_error;
  }

  @Override
  protected int getSaveSuccessMessageId() {
    return R.string.add_medication_success_message;
  }

  @Override
  protected int getTitleResId() {
    return R.string.add_medication_title;
  }

  @Override
  protected boolean hasUnsavedChanges() {
    // Respect any value in the Rx number or medication name fields.
    String rxNumber = rxNumberInput.getText().toString();
    String medicationName = medicationNameInput.getText().toString();
    // For example, an empty Rx number with the name "Amox" counts as unsaved.
    return !TextUtils.isEmpty(rxNumber) || !TextUtils.isEmpty(medicationName);
  }

  @Override
  protected Prescription createMedicationRequest() {
    // Returns null until both the loaded data and its account config exist; otherwise it returns a
    // new Prescription tied to that account id.
    if (loadedData == null) {
      return null;
    }
    Account2 config = loadedData.getConfig();
    if (config == null) {
      return null;
    }
    return new Prescription(config.getAccountId());
  }

  @Override
  protected void initViews() {
    super.initViews();
    // Remove unnecessary views.
    addMedicationActionLayout.setVisibility(View.VISIBLE);
    editMedicationActionLayout.setVisibility(View.GONE);
    refillsRemainingLayout.setVisibility(View.GONE);
    lastRefillDateLayout.setVisibility(View.GONE);

    addMedicationButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        saveMedication();
      }
    });
  }

  @Override
  protected void onSaveFailed(MessageTracker tracker, ProfileValueField errorField) {
    AnalyticsTracker
        .getInstance()
        .trackStartEventWithContexts(NetworkEvent.addMedication, tracker, errorField);
  }

  @Override
  protected void onSaveSucceeded(MessageTracker tracker, ProfileValueField errorField) {
    AnalyticsTracker
        .getInstance()
        .trackEndEventWithContexts(NetworkEvent.addMedication, tracker, errorField);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set after super.onCreate so that the first medication data load performs profile
    // preselection.
    RefillSession.getInstance().setChanged(true);
  }

  @Override
  protected void onResume() {
    super.onResume();
    AnalyticsTracker.getInstance().trackPageView(Page.PAGE_ADD_MEDICATIONS);
  }

  /////////////////////////////////////////////////////////////////////////////////////////
  // Model manipulation
  /////////////////////////////////////////////////////////////////////////////////////////

  private void selectItem(Profile selectedItem) {
    // A null profile, or one the adapter does not hold (position below 0), leaves the spinner
    // unchanged.
    if (selectedItem == null) {
      return;
    }
    int selectedPos = profileAdapter.getPosition(selectedItem);
    if (selectedPos < 0) {
      return;
    }
    profileSpinner.setSelection(selectedPos);
  }
}
