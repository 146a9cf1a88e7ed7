package refill;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.teltarel.rxpharmacy.medication.UpdateMedicationActivity;
import com.pocketrx.family_drug20160922095111.R;

import app.model.Prescription;

/**
 * Shows the medication's name and allows the user to edit it.
 */
public class EditableMedicationViewHolder extends BaseMedicationViewHolder {
    /**
     * Click listener which allows the user to edit the medication assigned to the alert.
     */
    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The editor opens only for a bound alert with a prescription, from a live Activity
            // context.
            if (alert == null) {
                return;
            }
            Prescription prescription = alert.getAction();
            if (prescription == null) {
                return;
            }
            Context context = view.getContext();
            if (!(context instanceof Activity)) {
                return;
            }
            Activity activity = (Activity) context;
            if (activity.isFinishing()) {
                return;
            }
            UpdateMedicationActivity.launch(activity, prescription, false);
        }
    };

    // Views
    private View editMessageView;

    public EditableMedicationViewHolder(View itemView) {
        super(itemView);

        // Find views.
        editMessageView = itemView.findViewById(R.id.edit_message);
    }

    @Override
    protected void setEditable(boolean editable) {
        // Configure the UI to represent the medication's editable status.
        contentView.setOnClickListener(editable ? editClickListener : null);
        // Setting a null listener does not reset clickability on its own, so the state is set
        // explicitly.
        contentView.setClickable(editable);
        editMessageView.setVisibility(editable ? View.VISIBLE : View.GONE);
    }
}
