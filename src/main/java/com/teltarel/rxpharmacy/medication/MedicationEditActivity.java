/*
 * Base screen for adding or editing one medication. Subclasses supply the title, change detection,
 * the prescription object, the save request and its messages. This class wires the shared form
 * views, the profile spinner, the scan menu item and the save flow. onCreate finds the views,
 * tints the buttons, then starts a loader whose PharmacyData fills the profile spinner and is kept
 * in loadedData for saving and for the scan lookup. Choosing a profile decides whether scanning is
 * offered, and the scanner or profile-creation result is written into the Rx number field. Saving
 * validates the form, shows the spinner, queues a request and finishes the screen on success.
 */
package com.teltarel.rxpharmacy.medication;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;
import com.teltarel.rxpharmacy.barcode.BarcodeCaptureActivity;
import com.teltarel.rxpharmacy.profile.AddProfileActivity;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pocketrx.family_drug20160922095111.R;

import api.JsonRequest;
import api.MedicationRequest;
import api.RequestQueueManager;
import api.ResponseWrapper;

import app.model.Account2;
import app.model.PharmacyData;
import app.model.PharmacyLocation2;
import app.model.Prescription;
import app.model.Profile;

import app.ui.AddProfileItem;
import app.ui.BaseToolbarActivity;
import app.ui.DialogUtils;
import app.ui.KeyboardUtil;
import app.ui.ThemeColors;

import loaders.ProfileLoader;

import autocomplete.MedicationNameAdapter;

import adapters.ProfileAdapter;

import refill.RefillSession;

import tracking.MessageTracker;
import tracking.ProfileValueField;

public abstract class MedicationEditActivity extends BaseToolbarActivity {

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
	 * scanner results apart from profile-creation results.
	 */
	private static final int REQUEST_SCAN_BARCODE = 44;
	private static final int REQUEST_CREATE_PROFILE = 9999;
	/**
	 * Visible while a save is pending; saveMedication reads its visibility to refuse a second save
	 * started before the first one answers.
	 */
	protected View loadingSpinner;
	protected RelativeLayout addMedicationActionLayout;
	protected Button addMedicationButton;
	protected RelativeLayout editMedicationActionLayout;
	protected Button deleteButton;
	protected Button saveChangesButton;
	protected TextInputEditText lastRefillDateInput;
	protected TextInputLayout lastRefillDateLayout;
	protected TextInputLayout refillsRemainingLayout;
	protected TextInputEditText refillsRemainingInput;
	protected AutoCompleteTextView medicationNameInput;
	protected TextInputEditText rxNumberInput;
	protected TextView profileName;
	protected Spinner profileSpinner;
	/**
	 * The discard-changes dialog while it is shown; set back to null when the user saves or
	 * cancels it.
	 */
	protected AlertDialog dialog;
	protected ProfileAdapter profileAdapter;
	/**
	 * Loader result, null until the loader finishes. saveMedication and onProfileSelected return
	 * early while it is null.
	 */
	protected PharmacyData loadedData;
	/**
	 * Captured in createExtraMenu and null before then, which is why setScanVisible checks it.
	 */
	protected Menu menu;
	/**
	 * Last non-empty barcode returned by the scanner, kept for subclasses; the same text is also
	 * placed in the Rx number field.
	 */
	protected String scannedBarcode;
	/**
	 * Scan map and location id of the selected profile's default location, forwarded to the
	 * scanner as extras and cleared together by resetScanState.
	 */
	private String scanMap;
	private String locationId;
	/**
	 * Does nothing until the menu exists, so a profile selection that arrives before the menu is
	 * created does not change the scan item.
	 */
	private void setScanVisible(boolean isVisible) {
		if (menu != null) {
			menu.findItem(R.id.action_scan).setVisible(isVisible);
		}
	}

	/**
	 * Turns scanning off and drops the stored settings, so a later scan cannot reuse the map or
	 * location of a previously selected profile.
	 */
	private void resetScanState() {
		setScanVisible(false);
		scanMap = null;
		locationId = null;
	}

	/**
	 * Each extra is added only when it is non-empty, so the scanner receives neither key when no
	 * profile location supplied one.
	 */
	private void launchBarcodeScanner() {
		Intent intent = new Intent(this, BarcodeCaptureActivity.class);
		if(!TextUtils.isEmpty(scanMap)) {
			intent.putExtra("rxpharmacy.barcode.extra.EXTRA_SCAN_MAP", scanMap);
		}
		if(!TextUtils.isEmpty(locationId)) {
			intent.putExtra("rxpharmacy.barcode.extra.EXTRA_LOCATION_ID", locationId);
		}
		startActivityForResult(intent, REQUEST_SCAN_BARCODE);
	}

	/**
	 * Runs after initViews, because it uses the button fields. When the theme has no primary
	 * color, the buttons keep the tint from the layout.
	 */
	private void applyButtonTint() {
		ThemeColors themeColors = ThemeColors.getInstance();
		Integer primaryColor = themeColors.getPrimaryColor();
		if (primaryColor == null) {
			return;
		}
		ColorStateList buttonTintSelector = ColorStateList.valueOf(primaryColor);
		addMedicationButton.setBackgroundTintList(buttonTintSelector);
		saveChangesButton.setBackgroundTintList(buttonTintSelector);
	}

	/**
	 * Scanning is turned off when no data is loaded or the profile's default location is not found
	 * in it. Otherwise the scan map is stored, the scan item is shown or hidden, and the profile
	 * id is recorded in the RefillSession singleton. The session id is not updated in the
	 * early-return cases.
	 */
	private void onProfileSelected(Profile selectedProfile) {
		if (loadedData == null) {
			resetScanState();
			return;
		}
		// Stored before the lookup; if no location matches, resetScanState clears it again.
		locationId = selectedProfile.getDefaultLocationId();
		PharmacyLocation2 location = loadedData.getPrescription(locationId);
		if (location == null) {
			resetScanState();
			return;
		}
		scanMap = location.getBarcodeScanMap();
		// scanning is offered only when the location allows it and provides a scan map
		boolean scanningEnabled = location.isScanningEnabled(appContext);
		boolean canScan = !TextUtils.isEmpty(scanMap);
		setScanVisible(scanningEnabled && canScan);
		RefillSession.getInstance().setProfileId(selectedProfile.getProfileId());
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_edit_medication;
	}

	protected abstract int getTitleResId();

	/**
	 * Consulted by both the back button and the toolbar navigation; true shows the discard dialog
	 * instead of closing the screen.
	 */
	protected abstract boolean hasUnsavedChanges();

	/**
	 * Called only after the loaded data has a config and the profile adapter has been filled.
	 */
	protected void onMedicationDataLoaded() {}

	/**
	 * Called in onCreate after views are found and tinted but before the loader is started, so
	 * loadedData is still null here.
	 */
	protected void onViewsReady() {}

	@Override
	protected boolean createExtraMenu(Menu menu) {
		super.createExtraMenu(menu);
		getMenuInflater().inflate(R.menu.update_medication_menu, menu);//responsible for scan button
		this.menu = menu;
		return true;
	}

	/**
	 * Returning null aborts the save without any message. The profile id, Rx number and name on
	 * the result are then overwritten with the form values.
	 */
	protected abstract Prescription createMedicationRequest();

	protected abstract MedicationRequest createSaveRequest(Context context, Account2 account, Prescription prescription, JsonRequest.ResponseListener<Void> listener);

	protected abstract int getSaveSuccessMessageId();

	protected abstract int getSaveErrorMessageId();

	/**
	 * Both outcome hooks run before the spinner is hidden. The tracker carries the profile id and
	 * the value field carries the location id.
	 */
	protected abstract void onSaveSucceeded(MessageTracker tracker, ProfileValueField valueField);

	protected abstract void onSaveFailed(MessageTracker tracker, ProfileValueField valueField);
	
	/**
	 * INVISIBLE keeps the view's layout space. Hiding it also lets saveMedication proceed again,
	 * because it only checks for VISIBLE.
	 */
	protected void hideLoading(){
		loadingSpinner.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Skipped while finishing so no window is shown over a closing activity. Save calls
	 * saveMedication and dismisses the dialog, but the screen stays open unless the request later
	 * succeeds or validation fails with a snackbar. Discard closes without saving, and cancelling
	 * just dismisses.
	 */
	protected void showDiscardChangesDialog() {
		if(isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog);
		builder.setTitle(R.string.discard_changes_dialog_title)
				.setMessage(R.string.discard_changes_dialog_message);
		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				saveMedication();
				MedicationEditActivity.this.dialog.dismiss();
				MedicationEditActivity.this.dialog = null;
			}
		});
		builder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		dialog = builder.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				MedicationEditActivity.this.dialog.dismiss();
				MedicationEditActivity.this.dialog = null;
			}
		});
		dialog.show();
	}

	protected void onLoaderResult() {}

	/**
	 * Checks run in this order: loaded data, config, a selected profile with an id, a non-empty Rx
	 * number, the subclass prescription, then the pending-save guard. For example, a valid profile
	 * with an empty Rx number shows the rx_number_missing snackbar and queues nothing. An empty
	 * medication name is accepted.
	 */
	protected void saveMedication() {
		if (loadedData == null) {
			return;
		}
		final Account2 account = loadedData.getConfig();
		if (account == null) {
			return;
		}
		String rxNumber = rxNumberInput.getText().toString();
		String updatedRxName = medicationNameInput.getText().toString();
		Object selectedItem = profileSpinner.getSelectedItem();
		String profileId = null;
		String locationId = null;
		if (selectedItem instanceof Profile) {
			Profile profile = (Profile) selectedItem;
			profileId = profile.getProfileId();
			locationId = profile.getDefaultLocationId();
		}

		// This also catches a spinner item that is not a Profile, since profileId then stays null.
		if (TextUtils.isEmpty(profileId)) {
			DialogUtils.showSnackbar(this, profileSpinner, R.string.profile_missing);
			return;
		}

		if (TextUtils.isEmpty(rxNumber)) {
			DialogUtils.showSnackbar(this, profileSpinner, R.string.rx_number_missing);
			return;
		}

		final Prescription prescription = createMedicationRequest();
		if (prescription == null) {
			return;
		}
		prescription.setProfileId(profileId);
		prescription.setRxNumber(rxNumber);
		prescription.setRxName(updatedRxName);

		// Prevents a second request when one is already pending. The prescription has already been
		// built and filled by this point either way.
		if (loadingSpinner.getVisibility() == View.VISIBLE) {
			return;
		}

		loadingSpinner.setVisibility(View.VISIBLE);

		final MessageTracker tracker = new MessageTracker().setProfileId(profileId);
		final ProfileValueField valueField = new ProfileValueField().setLocationId(locationId);
		MedicationRequest request = createSaveRequest(appContext, account, prescription, new JsonRequest.ResponseListener<Void>() {
			@Override
			public void onError(VolleyError error) {
				onSaveFailed(tracker, valueField);
				hideLoading();
				// Errors that are ResponseWrapper instances get no snackbar from this listener;
				// only other errors show the subclass error message.
				if (!(error instanceof ResponseWrapper)) {
					DialogUtils.showSnackbar(
						MedicationEditActivity.this,
						profileSpinner,
						getSaveErrorMessageId());
				}
			}

			@Override
			public void onSuccess(Void value) {
				onSaveSucceeded(tracker, valueField);
				hideLoading();
				DialogUtils.showToast(MedicationEditActivity.this, getSaveSuccessMessageId());
				// The screen closes only after the server reports success; on error the form stays
				// as entered.
				finish();
			}
		});
		RequestQueueManager.getInstance().addRequest(appContext, request);
	}
	
	/**
	 * Finds every field used elsewhere, so it must run before applyButtonTint and onViewsReady.
	 * The profile adapter stays empty until the loader supplies profiles.
	 */
	protected void initViews(){
		setToolbarTitle(getTitleResId());
		toolbar.setNavigationIcon(R.drawable.vector_icon_back_arrow_white);
		
		profileSpinner = (Spinner) findViewById(R.id.profileSpinner);
		profileName = (TextView) findViewById(R.id.profileName);
		rxNumberInput = (TextInputEditText) findViewById(R.id.rxNumberTextInput);
		medicationNameInput = (AutoCompleteTextView) findViewById(R.id.medicationNameSearchInput);
		refillsRemainingLayout = (TextInputLayout) findViewById(R.id.refillsRemainingTitleContainer);
		refillsRemainingInput = (TextInputEditText) findViewById(R.id.refillsRemainingTextInput);
		lastRefillDateLayout = (TextInputLayout) findViewById(R.id.lastRefillDateContainer);
		lastRefillDateInput = (TextInputEditText) findViewById(R.id.lastRefillDateTextInput);
		addMedicationActionLayout = (RelativeLayout) findViewById(R.id.addMedicationActionLayout);
		addMedicationButton = (Button) findViewById(R.id.addMedicationButton);
		editMedicationActionLayout = (RelativeLayout) findViewById(R.id.editMedicationActionLayout);
		deleteButton = (Button) findViewById(R.id.deleteMedicationButton);
		saveChangesButton = (Button) findViewById(R.id.saveChangesMedicationButton);
		loadingSpinner = findViewById(R.id.loadingSpinner);

		profileAdapter = new ProfileAdapter(appContext);
		profileSpinner.setAdapter(profileAdapter);

		medicationNameInput.setAdapter(new MedicationNameAdapter(appContext));

		// Pressing enter in the name field only hides the keyboard; it does not save.
		KeyboardUtil.setOnEnterListener(medicationNameInput, new KeyboardUtil.KeyboardListener() {
			@Override public void onEnter() {
				KeyboardUtil.hideKeyboard(MedicationEditActivity.this, medicationNameInput);
			}
		});

		profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
				// A Profile updates the scan settings. The add-profile entry opens profile
				// creation for a result and moves the selection back to the first entry, so the
				// add entry never stays selected. Any other item turns scanning off.
				Object item = parent.getItemAtPosition(index);
				if (item instanceof Profile) {
					onProfileSelected((Profile) item);
				}
				else if (item instanceof AddProfileItem) {
					Intent intent = new Intent(MedicationEditActivity.this, AddProfileActivity.class);
					startActivityForResult(intent, REQUEST_CREATE_PROFILE);
					profileSpinner.setSelection(0);
				} else {
					resetScanState();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results, and results with no data, are ignored for both request codes.
		if (data == null || resultCode != RESULT_OK) {
			return;
		}

		String scannedData;
		switch (requestCode) {
			case REQUEST_SCAN_BARCODE:
				// An empty scan leaves the field unchanged. A non-empty one is also kept in
				// scannedBarcode, which the profile-creation branch does not touch.
				scannedData = data.getStringExtra("rxpharmacy.barcode.extra.EXTRA_BARCODE");
				if (TextUtils.isEmpty(scannedData)) {
					return;
				}
				scannedBarcode = scannedData;
				break;

			case REQUEST_CREATE_PROFILE:
				String rxNumber = data.getStringExtra("INTENT_RX_NUMBER_FOR_SEEDED_PROFILE");
				if (TextUtils.isEmpty(rxNumber)) {
					return;
				}
				scannedData = rxNumber;
				break;

			default:
				return;
		}

		// Both accepted cases end by replacing the Rx number text with the returned value.
		rxNumberInput.setText(scannedData);
	}

	@Override
	public void onBackPressed() {
		if(hasUnsavedChanges()) {
			showDiscardChangesDialog();
		} else {
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		applyButtonTint();
		onViewsReady();

		// initLoader reuses an existing loader with the same id, so across recreation the kept
		// data is delivered again instead of reloading.
		LoaderManager.LoaderCallbacks<PharmacyData> loaderCallbacks = new LoaderManager.LoaderCallbacks<PharmacyData>() {
			@Override
			public Loader<PharmacyData> onCreateLoader(int id, Bundle args) {
				return new ProfileLoader(appContext);
			}

			@Override
			public void onLoadFinished(Loader<PharmacyData> loader, PharmacyData data) {
				loadedData = data;
				onLoaderResult();
				// Null data leaves the spinner empty and the screen open, while data without a
				// config closes the screen.
				if (data == null) {
					return;
				}
				Account2 config = data.getConfig();
				if (config == null) {
					// without a config there is nothing to edit, so close the screen
					finish();
					return;
				}
				// The spinner's profiles come from getRefills on the loaded data.
				profileAdapter.setProfiles(data.getRefills());

				onMedicationDataLoaded();
			}

			@Override
			public void onLoaderReset(Loader<PharmacyData> loader) {
			}
		};
		getSupportLoaderManager().initLoader(0, null, loaderCallbacks);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(hasUnsavedChanges()) {
					showDiscardChangesDialog();
				} else {
					finish();
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the scan item is handled here; all other items go to the base class.
		switch (item.getItemId()) {

			case R.id.action_scan:
				launchBarcodeScanner();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
