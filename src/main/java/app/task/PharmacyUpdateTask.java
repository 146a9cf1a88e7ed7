/*
 * Switches the stored pharmacy to a new location id in the background, then reloads the profile
 * and refreshes configuration. Only the first string argument is read, as the location id.
 */
package app.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.db.PharmacyDao;
import app.db.RxDatabaseHelper;

import loaders.ProfileLoader;
import acceptConsent.ConfigLoader;

import app.model.Pharmacy;

public class PharmacyUpdateTask extends AsyncTask<String, Void, Void> {
    private Context context;

    public PharmacyUpdateTask(Context aContext)
    {
        context = aContext.getApplicationContext();
    }

    @Override
    protected Void doInBackground(String... aParams)
    {
        if (aParams == null || aParams.length <= 0)
        {
            return null;
        }

        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        // The update needs an existing pharmacy row; with none stored, or with an empty location
        // id, the task returns and neither loader runs.
        Pharmacy pharmacy = PharmacyDao.getPharmacy(db);
        if (pharmacy == null)
        {
            return null;
        }

        String locationId = aParams[0];
        if (TextUtils.isEmpty(locationId))
        {
            return null;
        }

        PharmacyDao.updatePharmacyLocation(db, pharmacy, locationId);
        ProfileLoader.load(context);
        ConfigLoader.refresh(context);

        return null;
    }
}
