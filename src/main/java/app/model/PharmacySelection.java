/*
 * Holds a pharmacy and a pharmacy location side by side; each is set and read on its own, and
 * nothing ties one to the other.
 */
package app.model;

public class PharmacySelection {
    private PharmacyLocation pharmacyLocation;
    private Pharmacy pharmacy;

    public PharmacyLocation getPharmacyLocation() {
        return pharmacyLocation;
    }

    public Pharmacy getPharmacy() {
        return pharmacy;
    }

    public void setPharmacyLocation(PharmacyLocation pharmacyLocation) {
        this.pharmacyLocation = pharmacyLocation;
    }

    public void setPharmacy(Pharmacy pharmacy) {
        this.pharmacy = pharmacy;
    }
}
