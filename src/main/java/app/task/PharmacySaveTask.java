/*
 * Writes one Pharmacy to the database off the main thread and reloads the profile. Only the first
 * argument passed to execute is saved, and any extra ones are ignored.
 */
package app.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import app.db.PharmacyDao;
import app.db.RxDatabaseHelper;

import loaders.ProfileLoader;

import app.model.Pharmacy;

public class PharmacySaveTask extends AsyncTask<Pharmacy, Void, Void> {
    protected Context context;

    public PharmacySaveTask(Context aContext)
    {
        context = aContext.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Pharmacy... aParams)
    {
        if (aParams == null || aParams.length <= 0)
        {
            return null;
        }

        Pharmacy pharmacy = aParams[0];
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        // The profile reload follows the save so that it reads the new row.
        PharmacyDao.savePharmacy(context, db, pharmacy);
        ProfileLoader.load(context);

        return null;
    }
}
