/*
 * Spinner adapter listing the given pharmacy locations by location name; setLocations replaces all
 * rows, and a null list leaves it empty.
 */
package adapters;

import android.content.Context;

import java.util.ArrayList;

import app.model.PharmacyLocation;

/**
 * Picks one of the pharmacy's locations.
 */
public class LocationAdapter extends LabelAdapter<PharmacyLocation> {

    public LocationAdapter(Context context) {
        super(context);
    }

    public void setLocations(ArrayList<PharmacyLocation> locations) {
        setRows(locations);
    }

    @Override
    protected CharSequence getLabel(PharmacyLocation location) {
        return location.getLocationName();
    }
}
