/*
 * Wraps a single PharmacyRecord, which is null until setRecord is called.
 */
package app.model;

public class PharmacyHolder {
    private PharmacyRecord record;

    public PharmacyRecord getRecord() {
        return record;
    }

    public void setRecord(PharmacyRecord record) {
        this.record = record;
    }
}
