/*
 * Marks the stored pharmacy for a forced update in the background, rather than deleting it, and
 * then reloads the profile.
 */
package app.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.db.PharmacyDao;
import app.db.RxDatabaseHelper;

import loaders.ProfileLoader;

import app.model.Pharmacy;

public class ClearPharmacyTask extends AsyncTask<Void, Void, Void> {
    protected Context context;

    public ClearPharmacyTask(Context aContext)
    {
        context = aContext.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... aParams)
    {
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        Pharmacy pharmacy = PharmacyDao.getPharmacy(db);
        // With no stored pharmacy, or with an empty pharmacy id, there is nothing to flag, so the
        // task ends without reloading the profile.
        if (pharmacy == null)
        {
            return null;
        }

        String pharmacyId = pharmacy.getPharmacyId();
        if (TextUtils.isEmpty(pharmacyId))
        {
            return null;
        }

        PharmacyDao.setForceUpdate(db, pharmacyId, true);
        ProfileLoader.load(context);

        return null;
    }
}
