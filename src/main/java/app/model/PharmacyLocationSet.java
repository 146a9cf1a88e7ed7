/*
 * Pairs a list of pharmacy locations with one selected location. The setters store the references
 * they are given, and nothing checks that the selection is in the list.
 */
package app.model;

import java.util.ArrayList;

public class PharmacyLocationSet {
    private ArrayList<PharmacyLocation> locations;
    private PharmacyLocation selectedLocation;

    public PharmacyLocation getSelectedLocation() {
        return selectedLocation;
    }

    public ArrayList<PharmacyLocation> getLocations() {
        return locations;
    }

    public void setSelectedLocation(PharmacyLocation selectedLocation) {
        this.selectedLocation = selectedLocation;
    }

    public void setLocations(ArrayList<PharmacyLocation> locations) {
        this.locations = locations;
    }
}
