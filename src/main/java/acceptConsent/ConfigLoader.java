/*
 * Copies the stored pharmacy's primary and title colours into the shared ThemeColors instance
 * during a background load. reload and refresh each tell DataLoader that ConfigLoader's data
 * changed, so the load runs again.
 */
package acceptConsent;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.PharmacyDao;
import app.db.RxDatabaseHelper;
import app.model.Pharmacy;
import app.ui.ThemeColors;
import loaders.DataLoader;

/**
 * Reads the stored pharmacy's colours into ThemeColors, so screens can theme their toolbar; loads
 * again when the pharmacy is saved.
 */
public class ConfigLoader extends DataLoader<Void> {

    public ConfigLoader(Context context) {
        super(context);
    }

    public static void reload(Context context) {
        DataLoader.notifyChanged(context, ConfigLoader.class);
    }

    public static void refresh(Context context) {
        DataLoader.notifyChanged(context, ConfigLoader.class);
    }

    @Override
    public Void loadInBackground() {
        SQLiteDatabase db = RxDatabaseHelper.getInstance(getContext()).getReadableDatabase();
        Pharmacy pharmacy = PharmacyDao.getPharmacy(db);
        // With no stored pharmacy, ThemeColors keeps the colours it already had.
        if (pharmacy != null) {
            ThemeColors.getInstance().setPrimaryColor(pharmacy.getPrimaryColor());
            ThemeColors.getInstance().setTitleTextColor(pharmacy.getTitleColor());
        }
        // The result is the change to ThemeColors, so listeners receive null.
        return null;
    }
}
