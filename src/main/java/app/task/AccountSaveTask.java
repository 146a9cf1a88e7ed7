/*
 * Saves a chosen pharmacy and its location on a background thread, then refreshes configuration
 * and reloads the profile so later readers see the new choice. Only the first PharmacySelection
 * passed to execute is used, and a null or missing one makes the task do nothing.
 */
package app.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import app.db.PharmacyDao;
import app.db.RxDatabaseHelper;

import loaders.ProfileLoader;
import acceptConsent.ConfigLoader;

import app.model.Pharmacy;
import app.model.PharmacySelection;
import app.model.PharmacyLocation;

public class AccountSaveTask extends AsyncTask<PharmacySelection, Void, Void> {
    protected Context context;

    public AccountSaveTask(Context aContext)
    {
        // Keeps the application context so the running task does not hold on to a caller's
        // Activity.
        context = aContext.getApplicationContext();
    }

    @Override
    protected Void doInBackground(PharmacySelection... aParams)
    {
        if (aParams == null || aParams.length <= 0)
        {
            return null;
        }

        PharmacySelection pharmacySelection = aParams[0];
        if (pharmacySelection == null)
        {
            return null;
        }
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        Pharmacy pharmacy = pharmacySelection.getPharmacy();
        PharmacyLocation pharmacyLocation = pharmacySelection.getPharmacyLocation();
        // The pharmacy row is written before its location update, and both come before the refresh
        // and reload so those read the saved data.
        PharmacyDao.savePharmacy(context, db, pharmacy);
        PharmacyDao.updateLocation(db, pharmacyLocation);

        ConfigLoader.refresh(context);
        ProfileLoader.load(context);

        return null;
    }
}
