package refill;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;

import java.util.ArrayList;

import com.android.volley.VolleyError;
import com.android.volley.Request;

import api.JsonRequest;
import api.RequestQueueManager;
import api.ResponseWrapper;

import app.model.Alert;
import app.model.DeliveryTypes;
import app.model.ListState;
import app.model.OrderRequest;
import app.model.PharmacyLocation;
import app.model.Prescription;
import app.model.Profile;

import app.telemetry.ConsentReminder;

import app.ui.AppUtils;
import app.ui.BaseToolbarActivity;
import app.ui.DialogUtils;
import app.ui.ThemeColors;

import tracking.MessageTracker;
import tracking.ProfileValueField;
import tracking.RefillTracking;

/**
 * Abstract base class for refill confirmation activities. Handles common logic like result processing.
 */
public abstract class RefillConfirmationActivity extends BaseToolbarActivity {
    /**
     * When true, a reminder is shown before the activity is closed.
     */
    private boolean showExitWarning = false;

    /**
     * When true, the user may submit a refill request again if some medications failed.
     */
    private boolean allowEditing;

    /**
     * Idle visibility for the spinner, set by setButtonsVisible. It is INVISIBLE while the
     * resubmit bar is shown so the spinner keeps its space, and GONE otherwise.
     */
    private int loadingVisibility = View.GONE;
    protected ListState refillResult;
    private ItemHolderFactory medicationAdapter;

    // Views
    private TextView titleView;
    private TextView messageView;
    private RecyclerView medicationList;
    private View doneButton;
    private View resubmitButton;
    private View donePadding;
    private View loadingSpinner;
    protected View signUpMessageView;
    protected View signUpButton;

    /**
     * Called when the user clicks the Done button at the bottom of the screen.
     * Closes the activity; when the exit warning is enabled, a reminder is shown first.
     */
    private void onDoneClicked() {
        // The exit warning is only enabled by showRefillResult for a result that was not partial.
        // Otherwise the activity closes at once.
        if (!showExitWarning) {
            finish();
        } else {
            // finish() runs from the reminder callback, so the activity stays open until the
            // reminder is complete.
            ConsentReminder.showIfDue(this, new ConsentReminder.ReminderCallback() {
                @Override
                public void onComplete() {
                    finish();
                }
            });
        }
    }

    /**
     * Called when the user has elected to resubmit a partially successful refill request.
     */
    private void resubmitRefill() {
        // Determine which events to retry from the original refill request.
        OrderRequest refillRequest = getRefillRequest();
        // The method does nothing unless both the loaded result and the original request are
        // present.
        if (refillResult == null || refillRequest == null) {
            return;
        }

        final ArrayList<Alert> events = refillResult.getEntries();
        final ArrayList<Prescription> requestedRefills = refillRequest.getSelections();
        if (AppUtils.isEmptyCollection(events) || AppUtils.isEmptyCollection(requestedRefills)) {
            return;
        }

        // Submit a refill request which contains only the medications that failed.
        if (loadingSpinner.getVisibility() == View.VISIBLE) {
            return; // Avoid duplicate presses.
        }
        loadingSpinner.setVisibility(View.VISIBLE);
        ArrayList<Prescription> failedRefills = new ArrayList<>();
        // An urgent event's message holds a medication ID. Each prescription with that ID is added
        // once per matching event, so repeated IDs add duplicates.
        for (Alert event : events) {
            // Only retry urgent events.
            if (!event.isUrgent()) {
                continue;
            }

            // Find the prescription which is associated with the event.
            String medicationId = event.getMessage();
            // Events without an ID cannot be matched to a prescription and are skipped.
            if (TextUtils.isEmpty(medicationId)) {
                continue;
            }
            for (Prescription prescription : requestedRefills) {
                if (medicationId.equals(prescription.getMedicationId())) {
                    failedRefills.add(prescription);
                }
            }
        }

        // Create refill request with the failed refills.
        if (AppUtils.isEmptyCollection(failedRefills)) {
            // Abort if no failed refills were found.
            updateLoadingVisibility();
            return;
        }
        // The request from getRefillRequest is narrowed in place to only the failed prescriptions
        // before it is submitted.
        refillRequest.setSelections(failedRefills);
        final ArrayList<Prescription> failedRequestedRefills = refillRequest.getSelections();
        // The count is read back after narrowing; a null list counts as 0.
        final int numFailedMedications = failedRequestedRefills == null ? 0 : failedRequestedRefills.size();
        final MessageTracker messageTracker = new MessageTracker();
        final ProfileValueField locationField = new ProfileValueField();
        final RefillTracking refillState = new RefillTracking()
                .setDeliveryType(DeliveryTypes.toDeliveryTypeName(refillRequest.getDeliveryMethodId()))
                .setHasComments(!TextUtils.isEmpty(refillRequest.getComment()))
                .setMedicationCount(numFailedMedications);

        // Fill in the profile and location fields.
        Profile profile = refillRequest.getPayment();
        if (profile != null) {
            messageTracker.setProfileId(profile.getProfileId());
        }
        PharmacyLocation location = refillRequest.getDestination();
        if (location != null) {
            locationField.setLocationId(location.getLocationId());
        }

        // Submit refill.
        Request request = submitRefill(refillRequest, new JsonRequest.ResponseListener<String>() {
            @Override
            public void onError(VolleyError error) {
                onRefillFailure(messageTracker, locationField, refillState);
                updateLoadingVisibility();
                // Show an error only if the request did not go through.
                if (!(error instanceof ResponseWrapper)) {
                    DialogUtils.showMessage(RefillConfirmationActivity.this, doneButton, R.string.refill_network_error);
                }
            }

            @Override
            public void onResponse(String response) {
                onRefillSuccess(messageTracker, locationField, refillState);
                updateLoadingVisibility();
            }
        });

        // No request was made, so the spinner is reset and editing stays allowed for another try.
        if (request == null) {
            updateLoadingVisibility();
            return;
        }

        // Editing is no longer allowed once the request is resubmitted.
        allowEditing = false;
        RequestQueueManager.getInstance().addRequest(appContext, request);
    }

    /**
     * Puts the spinner back to its idle visibility, which marks the resubmit as finished.
     */
    protected void updateLoadingVisibility() {
        loadingSpinner.setVisibility(loadingVisibility);
    }

    /**
     * Override to submit the refill request.
     *
     * @param request  Refill request containing the failed medications.
     * @param listener Invoked when the request completes.
     * @return Can return null if the request could not be submitted.
     */
    protected abstract Request submitRefill(OrderRequest request, JsonRequest.ResponseListener<String> listener);

    /**
     * Called when the resubmitted refill request fails.
     */
    protected abstract void onRefillFailure(MessageTracker request, ProfileValueField pharmacyField, RefillTracking refillState);

    /**
     * Called when the resubmitted refill request succeeds.
     */
    protected abstract void onRefillSuccess(MessageTracker request, ProfileValueField pharmacyField, RefillTracking refillState);

    /**
     * Override to get the refill request associated with the result.
     */
    protected abstract OrderRequest getRefillRequest();

    /**
     * Override to create the appropriate {@link ItemHolderFactory} for displaying the medications.
     */
    protected abstract ItemHolderFactory createAdapter();

    /**
     * Called before the loader initializes.
     */
    protected void onBeforeLoad() {
    }

    /**
     * No-op by default; subclasses override this to handle the sign-up button.
     */
    protected void onSignUpClicked() {
    }

    /**
     * Override to create a loader containing the ListState of refill results.
     */
    protected abstract Loader<ListState> createLoader();

    /**
     * Toggle between showing the Done button or the resubmit/done button bar.
     *
     * @param resubmit True if the resubmit/done button should be shown, false to show only the Done button.
     */
    protected void setButtonsVisible(boolean resubmit) {
        // INVISIBLE keeps the padding's space in the two-button bar; GONE collapses it for the
        // Done-only layout.
        donePadding.setVisibility(resubmit ? View.INVISIBLE : View.GONE);
        resubmitButton.setVisibility(resubmit ? View.VISIBLE : View.GONE);
        loadingVisibility = resubmit ? View.INVISIBLE : View.GONE;
        loadingSpinner.setVisibility(loadingVisibility);
    }

    /**
     * If the refill request was partially successful, shows details about the failed refill.
     */
    private void showRefillResult(ListState refillResult) {
        // Display a generic message if the refill result is not available.
        if (refillResult == null) {
            setResultVisible(false);
            return;
        }

        // Display a generic message if the result contains no entries.
        final ArrayList<Alert> failedRefills = refillResult.getEntries();
        if (AppUtils.isEmptyCollection(failedRefills)) {
            setResultVisible(false);
            return;
        }

        // Display a warning which contains details about the failed medication order.
        final boolean resubmitted = refillResult.isHasMore();
        final boolean partial = refillResult.isLoading();
        final int numSuccessful = refillResult.getPage();
        final int numFailed = failedRefills.size();

        // Create a title/message for a successful refill request.
        int titleStringId = R.string.refill_confirmation_title;
        int messageStringId = R.string.refill_confirmation_header_success;
        boolean partiallyComplete = false;

        // Only a fully successful result turns on the exit warning; a partial one turns it off.
        if (!partial) {
            titleStringId = R.string.congratulations;
            messageStringId = R.string.refill_confirmation_header_success;
            showExitWarning = true;
        } else {
            titleStringId = R.string.refill_unsuccessful;
            messageStringId = R.string.refill_partially_complete;
            partiallyComplete = true;
            showExitWarning = false;
        }

        // Replace the message with a message about partial completion or about fixing a refill, if editing of the medications is enabled.
        int toolbarTitleId = R.string.refill_confirmation_title;
        // A resubmittable result overrides the message even when it is not partial, and always
        // uses the formatted message.
        if (resubmitted) {
            if (allowEditing) {
                toolbarTitleId = R.string.fix_refill_title;
                messageStringId = R.string.refill_partially_complete_please_correct;
            } else {
                messageStringId = R.string.resubmitted_refill_partially_complete;
            }
            partiallyComplete = true;
        }

        // Display the title and message and configure the toolbar.
        titleView.setText(titleStringId);
        if (partiallyComplete) {
            // The message is formatted with the successful count first and then the failed count.
            // For example, 3 successful and 2 failed gives the arguments (3, 2).
            String message = appContext.getString(messageStringId, numSuccessful, numFailed);
            messageView.setText(message);
        } else {
            // The success message has no placeholders, so it is set straight from the resource.
            messageView.setText(messageStringId);
        }
        setResultVisible(true);
        setToolbarTitle(toolbarTitleId);
    }

    /**
     * Configures the layout to show or hide the refill result.
     *
     * @param visible True to show the refill result, false to show a generic message.
     */
    private void setResultVisible(boolean visible) {
        titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
        messageView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the theme colors based on the active theme.
     */
    private void applyThemeColor() {
        Integer primaryColor = ThemeColors.getInstance().getPrimaryColor();

        // Without a primary color, the buttons keep the colors from the layout.
        if (primaryColor == null) {
            return;
        }

        ThemeColors.getInstance().getLightColor();
        doneButton.setBackgroundColor(primaryColor);
        resubmitButton.setBackgroundColor(primaryColor);
        signUpButton.setBackgroundColor(primaryColor);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_refill_confirmation;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up first because applyThemeColor, onBeforeLoad and the adapter setup
        // all use them.
        super.onCreate(savedInstanceState);

        // Always show the 'Refill Confirmation' title.
        setToolbarTitle(R.string.refill_confirmation_title);

        // Fill in the attributes.
        titleView = (TextView) findViewById(R.id.title);
        messageView = (TextView) findViewById(R.id.message);
        medicationList = (RecyclerView) findViewById(R.id.medication_list);
        doneButton = findViewById(R.id.done_button);
        resubmitButton = findViewById(R.id.resubmit_button);
        donePadding = findViewById(R.id.done_padding);
        loadingSpinner = findViewById(R.id.loading_spinner);
        signUpMessageView = findViewById(R.id.sign_up_message);
        signUpButton = findViewById(R.id.sign_up_button);

        // Load any theme specific colors.
        applyThemeColor();

        // Pre-load configuration steps.
        onBeforeLoad();

        // Populate and configure medications list for fix refill.
        medicationAdapter = createAdapter();
        medicationList.setLayoutManager(new LinearLayoutManager(appContext, LinearLayoutManager.VERTICAL, false));
        medicationList.setAdapter(medicationAdapter);
        medicationList.setNestedScrollingEnabled(false);
        medicationList.setFocusable(false);

        // Editing is allowed unless the saved instance state disables it.
        allowEditing = savedInstanceState == null || savedInstanceState.getBoolean("rxpharmacy.refill.EXTRA_ALLOW_EDITING", true);
        // This stays off until a loaded result is shown.
        showExitWarning = false;

        // Configure buttons.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDoneClicked();
            }
        });
        resubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resubmitRefill();
            }
        });
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignUpClicked();
            }
        });

        // Initialize loader.
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<ListState>() {
            @Override
            public Loader<ListState> onCreateLoader(int id, Bundle args) {
                return createLoader();
            }

            @Override
            public void onLoadFinished(Loader<ListState> loader, ListState result) {
                // The result is stored even when null, so resubmitRefill sees that no result is
                // available and returns.
                refillResult = result;

                // Display the result.
                showRefillResult(result);

                // Show the resubmit button and the medications when a result is available.
                if (result == null) {
                    return;
                }
                // The resubmit bar appears only while editing is allowed. After a resubmit, a
                // reload shows only the Done button.
                setButtonsVisible(allowEditing && result.isHasMore());
                medicationAdapter.setItems(result.getEntries(), allowEditing);
            }

            @Override
            public void onLoaderReset(Loader<ListState> loader) {
            }
        });
    }

    /**
     * Saves the 'allow editing' flag.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onCreate, or restored instances fall back to allowing
        // editing.
        outState.putBoolean("rxpharmacy.refill.EXTRA_ALLOW_EDITING", allowEditing);
    }
}
