package refill;

import app.model.Prescription;

/**
 * Receives notices about medications being selected or deselected.
 */
public interface MedicationSelectionListener {
    /**
     * Called with the medication whose selection changed.
     */
    void onMedicationSelected(Prescription medication);

    void onMedicationDeselected(Prescription medication);
}
