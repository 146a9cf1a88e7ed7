package refill;

import android.view.View;
import android.widget.TextView;

import com.pocketrx.family_drug20160922095111.R;

import app.model.Alert;
import app.model.Prescription;
import items.MedicationItem;

/**
 * One row of a refill result: the alert the server returned and the medication it concerns.
 * Subclasses decide what editing a failed medication means.
 */
public class BaseMedicationViewHolder extends MedicationViewHolder {
    protected Alert alert;
    protected MedicationItem item;
    protected View contentView;

    private TextView statusView;

    public BaseMedicationViewHolder(View itemView) {
        super(itemView);
        contentView = itemView.findViewById(R.id.medication_container);
        statusView = (TextView) itemView.findViewById(R.id.refill_message);
    }

    /**
     * Shows the alert. Only a failed medication that may be sent again can be edited.
     */
    public void bind(Alert alert, boolean editable) {
        this.alert = alert;
        Prescription prescription = alert.getAction();
        item = new MedicationItem(prescription, false);
        bind(prescription);
        if (prescription != null) {
            setRxNumberAndName(prescription.getRxNumber(), prescription.getRxName());
        }
        statusView.setText(alert.isActionRequired() ? R.string.refill_item_failed : R.string.refill_item_requested);
        boolean canEdit = editable && alert.isUrgent();
        setEditing(canEdit);
        setEditable(canEdit);
    }

    /**
     * Called with the medication's values when the row is bound.
     */
    protected void setRxNumberAndName(String rxNumber, String rxName) {
    }

    /**
     * Called with true when the row's values may be changed in place.
     */
    protected void setEditing(boolean editing) {
    }

    /**
     * Called with true when the row may open the medication for editing.
     */
    protected void setEditable(boolean editable) {
    }
}
