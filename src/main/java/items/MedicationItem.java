package items;

import app.model.Prescription;

/**
 * One medication row: the prescription and whether it is picked for the refill.
 */
public class MedicationItem {
    private final Prescription prescription;
    private boolean selected;

    public MedicationItem(Prescription prescription, boolean selected) {
        this.prescription = prescription;
        this.selected = selected;
    }

    public Prescription getPrescription() {
        return prescription;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
