package loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.PharmacyDao;
import app.db.RxDatabaseHelper;
import app.model.Pharmacy;
import app.model.PharmacyLocationSet;
import loaders.DataLoader;

/**
 * Loads the saved pharmacy's locations, each with its hours, and its primary location.
 */
public class LocationLoader extends DataLoader<PharmacyLocationSet> {

    public LocationLoader(Context context) {
        super(context);
    }

    @Override
    public PharmacyLocationSet loadInBackground() {
        // Writable: finding the primary location may store the default the pharmacy lacked.
        SQLiteDatabase db = RxDatabaseHelper.getInstance(getContext()).getWritableDatabase();
        Pharmacy pharmacy = PharmacyDao.getPharmacy(db);
        PharmacyLocationSet locations = new PharmacyLocationSet();
        locations.setLocations(PharmacyDao.getLocations(db, pharmacy));
        locations.setSelectedLocation(PharmacyDao.getPrimaryLocation(db, pharmacy));
        return locations;
    }
}
