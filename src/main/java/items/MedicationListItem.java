package items;

import app.model.Prescription;

/**
 * One row of the medications screen: either a header naming a person, or one of their medications.
 */
public class MedicationListItem {
    private final String title;
    private final Prescription prescription;

    private MedicationListItem(String title, Prescription prescription) {
        this.title = title;
        this.prescription = prescription;
    }

    public static MedicationListItem header(String personName) {
        return new MedicationListItem(personName, null);
    }

    public static MedicationListItem medication(Prescription prescription) {
        return new MedicationListItem(prescription.getRxName(), prescription);
    }

    public boolean isHeader() {
        return prescription == null;
    }

    public String getTitle() {
        return title;
    }

    public Prescription getPrescription() {
        return prescription;
    }

    /**
     * Stays the same for the same person or medication across reloads.
     */
    public long getId() {
        return isHeader() ? ("person:" + title).hashCode() : ("medication:" + prescription.getMedicationId()).hashCode();
    }
}
