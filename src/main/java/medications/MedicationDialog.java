/*
 * Shows a confirmation dialog that, in delete mode, removes one medication on the server and then
 * closes the calling activity. setMode fills in the title, message and buttons, so it must be
 * called before the dialog is shown. The Delete button runs deleteMedication, which shows the
 * shared loading spinner, queues a DeleteMedicationRequest and records the removal with profile
 * and location contexts. The response listener hides the spinner again, shows a snackbar only for
 * errors that are not a ResponseWrapper, and on success shows a toast and finishes the activity.
 */
package medications;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.pocketrx.family_drug20160922095111.R;

import api.DeleteMedicationRequest;
import api.JsonRequest;
import api.RequestQueueManager;
import api.ResponseWrapper;
import app.analytics.events.NetworkEvent;
import app.model.Account2;
import app.model.Prescription;
import app.model.Profile;
import app.telemetry.AnalyticsTracker;
import app.ui.DialogUtils;
import tracking.MessageTracker;
import tracking.ProfileValueField;

/**
 * Asks before acting on a medication. In {@link #MODE_DELETE} it deletes the medication on the
 * server and, once that succeeds, closes the screen that opened it.
 */
public class MedicationDialog extends AlertDialog {
    public static final int MODE_DELETE = 4;

    private final Activity activity;
    private final Account2 account;
    private final Prescription medication;
    private final Profile profile;
    private final View loadingSpinner;

    public MedicationDialog(Activity activity, Account2 account, Prescription medication, Profile profile,
                            View loadingSpinner) {
        super(activity);
        this.activity = activity;
        this.account = account;
        this.medication = medication;
        this.profile = profile;
        this.loadingSpinner = loadingSpinner;
    }

    /**
     * Any mode other than MODE_DELETE returns at once and leaves the dialog without title, message
     * or buttons.
     */
    public void setMode(int mode) {
        if (mode != MODE_DELETE) {
            return;
        }
        setTitle(R.string.delete_medication_title);
        setMessage(activity.getString(R.string.delete_medication_message));
        setButton(BUTTON_POSITIVE, activity.getString(R.string.delete), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteMedication();
            }
        });
        // A null listener still closes the dialog, because AlertDialog dismisses itself after any
        // button click.
        setButton(BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), (OnClickListener) null);
    }

    private void deleteMedication() {
        // A visible spinner marks a request already in flight.
        if (medication == null || loadingSpinner.getVisibility() == View.VISIBLE) {
            return;
        }
        // The spinner is shown before the request is queued, so a second tap that arrives while
        // the request is running hits the guard above.
        loadingSpinner.setVisibility(View.VISIBLE);
        final MessageTracker tracker = new MessageTracker().setProfileId(medication.getProfileId());
        final ProfileValueField valueField = new ProfileValueField()
                .setLocationId(profile != null ? profile.getDefaultLocationId() : null);
        DeleteMedicationRequest request = new DeleteMedicationRequest(activity, account, medication,
                new JsonRequest.ResponseListener<Void>() {
                    @Override
                    public void onError(VolleyError error) {
                        AnalyticsTracker.getInstance().trackStartEventWithContexts(NetworkEvent.removeMedication, tracker, valueField);
                        loadingSpinner.setVisibility(View.INVISIBLE);
                        // A ResponseWrapper error gets no snackbar here; only other Volley errors
                        // show the network error message.
                        if (!(error instanceof ResponseWrapper)) {
                            DialogUtils.showSnackbar(activity, loadingSpinner, R.string.delete_medication_network_error);
                        }
                    }

                    @Override
                    public void onSuccess(Void response) {
                        AnalyticsTracker.getInstance().trackEndEventWithContexts(NetworkEvent.removeMedication, tracker, valueField);
                        loadingSpinner.setVisibility(View.INVISIBLE);
                        DialogUtils.showToast(activity, R.string.delete_medication_success_message);
                        // Finishing the activity closes the screen that showed the deleted
                        // medication, so it is not left on screen.
                        activity.finish();
                    }
                });
        // Queued on the application context rather than the activity, since the activity may
        // finish before the response arrives.
        RequestQueueManager.getInstance().addRequest(activity.getApplicationContext(), request);
    }
}
