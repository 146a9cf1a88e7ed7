package refill;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;

import app.model.Prescription;

/**
 * Shows a single medication in the list.
 */
public class MedicationViewHolder extends RecyclerView.ViewHolder {
    // Data
    protected Prescription medication;

    // Views
    private TextView labelView;

    /**
     * Initializes the medication list view component.
     */
    public MedicationViewHolder(View itemView) {
        super(itemView);
        labelView = (TextView) itemView.findViewById(R.id.medication_label);
        // The delete button is optional; layouts without one get no listener.
        View deleteButton = itemView.findViewById(R.id.delete_button);
        if (deleteButton != null) {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onDeleteClicked(view);
                }
            });
        }
    }

    /**
     * Displays the medication in the list item.
     */
    public void bind(Prescription medication) {
        this.medication = medication;

        // Set the item's label.
        String label = "";
        if (medication != null) {
            String rxName = medication.getRxName();
            String rxNumber = medication.getRxNumber();
            if (!TextUtils.isEmpty(rxName)) {
                label = rxName + " - ";
            }
            if (!TextUtils.isEmpty(rxNumber)) {
                label += rxNumber;
            }
        }
        // The label is always set, even to empty, so a recycled row does not show the previous
        // medication.
        labelView.setText(label);
    }

    /**
     * Called when the user taps the {@link R.id#delete_button} view.
     */
    protected void onDeleteClicked(View view) {
    }
}
