package loaders;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.PharmacyDao;
import app.db.RxDatabaseHelper;
import app.model.PharmacyHolder;

/**
 * Loads the stored pharmacy's config record (coupon url and flags) and loads it again when the
 * config is saved.
 */
public class PharmacyHolderLoader extends DataLoader<PharmacyHolder> {

    public PharmacyHolderLoader(Context context) {
        super(context);
    }

    public static void reload(Context context) {
        DataLoader.notifyChanged(context, PharmacyHolderLoader.class);
    }

    @Override
    public PharmacyHolder loadInBackground() {
        SQLiteDatabase db = RxDatabaseHelper.getInstance(getContext()).getReadableDatabase();
        PharmacyHolder holder = new PharmacyHolder();
        holder.setRecord(PharmacyDao.getPharmacyProperties(db, PharmacyDao.getPharmacy(db)));
        return holder;
    }
}
