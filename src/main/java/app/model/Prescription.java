package app.model;

import android.content.ContentValues;
import android.database.Cursor;

import app.db.CursorValues;

import java.util.Objects;

/**
 * An object containing prescription data for a specific profile
 */
public class Prescription {

    ////////////

    private String accountId;

    private Integer numberOfRefillsLeft;

    private String medicationId;

    private String profileId;

    private Long lastRefilledMillis;

    private String rxName;

    private String rxNumber;

    ////////////
    private Profile pharmacy;

    public Prescription() {
        super();
    }

    public Prescription(Cursor p_cursor) {
        this.accountId = CursorValues.getString(p_cursor, "AccountId");
        this.profileId = CursorValues.getString(p_cursor, "ProfileId");
        this.medicationId = CursorValues.getString(p_cursor, "MedicationId");
        this.rxNumber = CursorValues.getString(p_cursor, "RxNumber");
        this.rxName = CursorValues.getString(p_cursor, "RxName");
        this.lastRefilledMillis = CursorValues.getLong(p_cursor, "LastRefilledMillis");
        this.numberOfRefillsLeft = CursorValues.getIntOrNull(p_cursor, "NumberOfRefillsLeft");
    }

    /**
     * Only the account id is set. Every other field, including the medication id used by equals,
     * starts null.
     */
    public Prescription(String p_accountId) {
        this.accountId = p_accountId;
    }


    /////////////

    /**
     * Returns the date this Prescription was last refilled - in milliseconds
     */
    public Long getLastRefilledMillis() {
        return lastRefilledMillis;
    }

    /**
     * Returns a unique id used to identify this Prescription
     */
    public String getMedicationId() {
        return medicationId;
    }

    /**
     * Returns the number of refills left for this Prescription
     */
    public Integer getNumberOfRefillsLeft() {
        return numberOfRefillsLeft;
    }

    /**
     * Returns the pharmacy that this Prescription is from
     */
    public Profile getPharmacy() {
        return pharmacy;
    }

    /**
     * Returns the profile id that this Prescription is for
     */
    public String getProfileId() {
        return profileId;
    }

    /**
     * Two prescriptions are equal when their medication ids match
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null || getClass() != obj.getClass())
            return false;

        Prescription prescription = (Prescription) obj;
        // Identity is the medication id alone; account, profile and rx number are ignored. Two
        // prescriptions whose ids are both null are equal. Because getClass is compared, a
        // subclass instance never equals a plain Prescription.
        return Objects.equals(medicationId, prescription.medicationId);
    }

    /**
     * Returns the user-friendly name for this prescription
     */
    public String getRxName() {
        return rxName;
    }

    /**
     * Returns the prescription number id
     */
    public String getRxNumber() {
        return rxNumber;
    }

    /**
     * Sets the date this Prescription was last refilled - in milliseconds
     */
    public void setLastRefilledMillis(Long p_value) {
        this.lastRefilledMillis = p_value;
    }

    /**
     * Hash based on the medication id, consistent with equals
     */
    @Override
    public int hashCode() {
        // Must use the same field as equals. With a single value, Objects.hash gives 31 plus its
        // hash, so a null id hashes to 31.
        return Objects.hash(medicationId);
    }

    /**
     * Sets unique id for this Prescription
     */
    public void setMedicationId(String p_id) {
        medicationId = p_id;
    }

    /**
     * Sets the number of fills left for this Prescription
     */
    public void setNumberOfRefillsLeft(Integer p_value) {
        this.numberOfRefillsLeft = p_value;
    }

    /**
     * Sets the pharmacy relationship for this prescription
     */
    public void setPharmacy(Profile p_pharmacy) {
        this.pharmacy = p_pharmacy;
    }

    public void setProfileId(String p_profileId) {
        this.profileId = p_profileId;
    }

    /**
     * Sets the user-friendly name for this prescription
     */
    public void setRxName(String p_name) {
        this.rxName = p_name;
    }

    /**
     * Sets the prescription number (id)
     */
    public void setRxNumber(String p_number) {
        this.rxNumber = p_number;
    }

    /**
     * The pharmacy is not written. A Prescription rebuilt from this row has getPharmacy() null
     * until setPharmacy is called.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("AccountId", accountId);
        values.put("ProfileId", profileId);
        values.put("MedicationId", medicationId);
        values.put("RxNumber", rxNumber);
        values.put("RxName", rxName);
        CursorValues.putLong(values, "LastRefilledMillis", lastRefilledMillis);
        // The refill count stays nullable through the round trip, because the Cursor constructor
        // reads it with getIntOrNull.
        CursorValues.putInteger(values, "NumberOfRefillsLeft", numberOfRefillsLeft);

        return values;
    }

}
