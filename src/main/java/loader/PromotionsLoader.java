package loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.db.PharmacyDao;
import app.db.RxDatabaseHelper;
import app.model.Announcement;
import loaders.DataLoader;

/**
 * Loads the saved pharmacy's current promotions: started, not expired and active.
 */
public class PromotionsLoader extends DataLoader<ArrayList<Announcement>> {

    public PromotionsLoader(Context context) {
        super(context);
    }

    @Override
    public ArrayList<Announcement> loadInBackground() {
        // Writable: reading promotions also deletes the expired ones.
        SQLiteDatabase db = RxDatabaseHelper.getInstance(getContext()).getWritableDatabase();
        return PharmacyDao.getPromotions(db, PharmacyDao.getPharmacy(db));
    }
}
