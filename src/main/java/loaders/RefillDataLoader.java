package loaders;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.PharmacyDao;
import app.db.RxDatabaseHelper;
import app.guest.form.RefillCart;
import app.model.HomeConfig;
import app.model.Pharmacy;

/**
 * Loads what the guest refill pages need: the pharmacy, its locations and their settings, and the
 * order in the refill cart as the header.
 */
public class RefillDataLoader extends DataLoader<HomeConfig> {

    public RefillDataLoader(Context context) {
        super(context);
    }

    /**
     * The guest pages and the guest refill result both show the cart.
     */
    public static void notifyCartChanged(Context context) {
        DataLoader.notifyChanged(context, RefillDataLoader.class);
        DataLoader.notifyChanged(context, ConfirmationLoader.class);
    }

    @Override
    public HomeConfig loadInBackground() {
        SQLiteDatabase db = RxDatabaseHelper.getInstance(getContext()).getWritableDatabase();
        HomeConfig config = new HomeConfig();
        Pharmacy pharmacy = PharmacyDao.getPharmacy(db);
        config.setDetails(pharmacy);
        if (pharmacy != null) {
            config.setAddresses(PharmacyDao.getLocations(db, pharmacy));
            config.setAddress(PharmacyDao.getPrimaryLocation(db, pharmacy));
            config.setSettings(PharmacyDao.getLocationProperties(db, pharmacy));
        }
        config.setHeader(RefillCart.getInstance().getOrder());
        return config;
    }
}
