/*
 * Edits an existing prescription. launch puts the medication id and a profile-switch flag in the
 * intent, and onViewsReady reads them back. onLoaderResult picks the matching prescription out of
 * all loaded doses and finishes the screen when there is no id, no doses or no match.
 * onMedicationDataLoaded fills the form and records its values, and hasUnsavedChanges compares the
 * form against those recorded values. Saving sends a MedicationIdentifierRequest, and the delete
 * button opens a MedicationDialog.
 */
package com.teltarel.rxpharmacy.medication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.pocketrx.family_drug20160922095111.R;

import api.JsonRequest;
import api.MedicationIdentifierRequest;
import api.MedicationRequest;

import app.analytics.events.NetworkEvent;
import app.analytics.events.Page;
import app.model.Account2;
import app.model.Prescription;
import app.model.Profile;
import app.telemetry.AnalyticsTracker;
import app.ui.AppUtils;

import medications.MedicationDialog;

import tracking.MessageTracker;
import tracking.ProfileValueField;

import java.util.ArrayList;

/** Modifies data related to a specific prescription. */
public class UpdateMedicationActivity extends MedicationEditActivity {

  /**
   * The prescription matched by medicationId among the loaded doses; it stays null until a match
   * is found.
   */
  private Prescription medication;
  /**
   * Rx number text recorded by captureInputs right after the form is filled.
   */
  private String originalName;
  /**
   * Medication name text recorded at the same moment as originalName.
   */
  private String originalMedicationName;
  /**
   * Read from the intent in onViewsReady; onLoaderResult finishes the screen when it is null or
   * empty.
   */
  private String medicationId;

  /////////////////////////////////////////////////////////////////////////////////////////
  // Static accessors
  /////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Launches an {@linkplain UpdateMedicationActivity} for the specified medication.
   *
   * @param caller The activity to launch from
   * @param medication The medication which is to be edited
   * @param allowSwitchingProfiles {@code true} if the screen should allow a different profile to
   *     be selected; {@code false} otherwise
   */
  public static void launch(Activity caller,
      Prescription medication, boolean allowSwitchingProfiles) {
    // A null caller or medication starts nothing.
    if (medication == null || caller == null) {
      return;
    }
    Intent intent = new Intent(caller, UpdateMedicationActivity.class);
    // These extra keys must match the keys read in onViewsReady.
    intent.putExtra(
        "rxpharmacy.medication.EXTRA_MEDICATION_ID",
        medication.getMedicationId());
    intent.putExtra(
        "rxpharmacy.medication.EXTRA_ALLOW_PROFILE_SWITCH",
        allowSwitchingProfiles);
    caller.startActivity(intent);
  }

  /////////////////////////////////////////////////////////////////////////////////////////
  // Data manipulation
  /////////////////////////////////////////////////////////////////////////////////////////

  @Override
  protected void onLoaderResult() {
    super.onLoaderResult();
    if (loadedData == null) {
      medication = null;
      return;
    }
    ArrayList<Prescription> allData = loadedData.getAllDoses();
    // With no id to match, or no doses loaded, there is nothing to edit, so the screen closes.
    if (TextUtils.isEmpty(medicationId)
        || AppUtils.isEmptyCollection(allData)) {
      finish();
      return;
    }
    // Try to find the medication object.
    for (Prescription item : allData) {
      if (medicationId.equals(item.getMedicationId())) {
        medication = item;
        break;
      }
    }

    // An id that matches no loaded dose also closes the screen.
    if (medication == null) {
      finish();
    }
  }

  @Override
  protected void onViewsReady() {
    super.onViewsReady();
    Intent data = getIntent();
    if (data == null) {
      return;
    }
    // A missing extra yields null, which later makes onLoaderResult finish the screen.
    medicationId = data.getStringExtra("rxpharmacy.medication.EXTRA_MEDICATION_ID");

    boolean allowSwitchingProfiles =
        data.getBooleanExtra("rxpharmacy.medication.EXTRA_ALLOW_PROFILE_SWITCH", true);
    // Exactly one of the spinner and the fixed profile name is visible.
    profileSpinner.setVisibility(allowSwitchingProfiles ? View.VISIBLE : View.GONE);
    profileName.setVisibility(allowSwitchingProfiles ? View.GONE : View.VISIBLE);
  }

  @Override
  protected MedicationRequest createSaveRequest(
      Context context,
      Account2 account,
      Prescription medicationData,
      JsonRequest.ResponseListener<Void> callback) {
    return new MedicationIdentifierRequest(this, account, medicationData, callback);
  }

  @Override
  protected void onMedicationDataLoaded() {
    super.onMedicationDataLoaded();
    if (loadedData == null || medication == null) {
      return;
    }
    // If a barcode was scanned, it is prioritized over any value for the medication.
    rxNumberInput.setText(
        TextUtils.isEmpty(scannedBarcode) ? medication.getRxNumber() : scannedBarcode);
    medicationNameInput.setText(medication.getRxName());
    // Recorded after the fields are set, so hasUnsavedChanges returns false right after loading.
    captureInputs();
    updateRefillsView();
    updateExpiryView();

    Profile pharmacy = medication.getPharmacy();
    showPharmacy(pharmacy);
  }

  @Override
  protected int getSaveErrorMessageId() {
    return R.string.update_medication_network_error;
  }

  @Override
  protected int getSaveSuccessMessageId() {
    return R.string.update_medication_success_message;
  }

  @Override
  protected Prescription createMedicationRequest() {
    // Returns the loaded prescription itself, or null if none matched.
    return medication;
  }

  @Override
  protected int getTitleResId() {
    return R.string.update_medication_title;
  }

  @Override
  protected boolean hasUnsavedChanges() {
    // Changed if either the Rx number or medication name fields differ from the captured values.
    String rxNumber = rxNumberInput.getText().toString();
    String medicationName = medicationNameInput.getText().toString();
    // Until captureInputs runs, both originals are null, and TextUtils.equals("", null) is false,
    // so even empty fields count as changed.
    return !TextUtils.equals(rxNumber, originalName)
        || !TextUtils.equals(medicationName, originalMedicationName);
  }

  @Override
  protected void initViews() {
    super.initViews();
    // Remove unnecessary views.
    addMedicationActionLayout.setVisibility(View.GONE);
    editMedicationActionLayout.setVisibility(View.VISIBLE);

    deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showEditDialog();
      }
    });
    saveChangesButton.setOnClickListener(new View.OnClickListener() {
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
        .trackStartEventWithContexts(NetworkEvent.editMedication, tracker, errorField);
  }

  @Override
  protected void onSaveSucceeded(MessageTracker tracker, ProfileValueField errorField) {
    AnalyticsTracker
        .getInstance()
        .trackEndEventWithContexts(NetworkEvent.editMedication, tracker, errorField);
  }

  @Override
  protected void onResume() {
    super.onResume();
    AnalyticsTracker.getInstance().trackPageView(Page.PAGE_EDIT_MEDICATIONS);
  }

  /////////////////////////////////////////////////////////////////////////////////////////
  // Model manipulation
  /////////////////////////////////////////////////////////////////////////////////////////

  private void showEditDialog() {
    if (loadedData == null) {
      return;
    }
    Account2 account = loadedData.getConfig();
    if (account == null) {
      return;
    }
    // The profile is looked up by the medication's profile id; it is null when there is no
    // medication.
    Profile pharmacy = medication != null
        ? AppUtils.findMemberById(loadedData, medication.getProfileId()) : null;
    MedicationDialog dialog =
        new MedicationDialog(this, account, medication, pharmacy, loadingSpinner);
    dialog.setMode(4);
    dialog.setCancelable(true);
    dialog.show();
  }

  private void captureInputs() {
    originalName = rxNumberInput.getText().toString();
    originalMedicationName = medicationNameInput.getText().toString();
  }

  private void updateRefillsView() {
    // For example, 3 refills shows "3"; null hides the section and leaves its text as it was.
    Integer refillsAvailable = medication.getNumberOfRefillsLeft();
    boolean hasRefills = refillsAvailable != null;
    // Hide the section if the number of refills is unknown.
    refillsRemainingLayout.setVisibility(hasRefills ? View.VISIBLE : View.GONE);
    if (hasRefills) {
      refillsRemainingInput.setText(refillsAvailable.toString());
    }
  }

  private void updateExpiryView() {
    Context context = getApplicationContext();
    Long lastRefillDate = medication.getLastRefilledMillis();
    // Hide the section if the date is unknown or not positive.
    lastRefillDateLayout.setVisibility(
        lastRefillDate != null && lastRefillDate > 0 ? View.VISIBLE : View.GONE);
    lastRefillDateInput.setText(AppUtils.formatLastRefillDate(context, lastRefillDate, false));
  }

  private void showPharmacy(Profile pharmacy) {
    if (pharmacy == null) {
      return;
    }
    // The name label is filled even when the adapter lacks this profile; the spinner moves only
    // when a position of 0 or more is found.
    profileName.setText(pharmacy.getFullName());
    int selectedPos = profileAdapter.getPosition(pharmacy);
    if (selectedPos < 0) {
      return;
    }
    profileSpinner.setSelection(selectedPos);
  }

}
