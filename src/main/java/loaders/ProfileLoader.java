package loaders;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import acceptConsent.ReminderLoader;
import app.db.InboxDatabase;
import app.db.NewsReminderDao;
import app.db.PharmacyDao;
import app.db.RxDatabaseHelper;
import app.db.RxDatabaseQueries;
import app.model.Account2;
import app.model.Pharmacy;
import app.model.PharmacyData;

/**
 * Loads the saved pharmacy and account data that most screens show, and loads it again whenever
 * the data layer reports a change.
 */
public class ProfileLoader extends DataLoader<PharmacyData> {

    public ProfileLoader(Context context) {
        super(context);
    }

    public static void notifyChanged(Context context) {
        DataLoader.notifyChanged(context, ProfileLoader.class);
    }

    public static void reload(Context context) {
        notifyChanged(context);
    }

    public static void refresh(Context context) {
        notifyChanged(context);
    }

    public static void load(Context context) {
        notifyChanged(context);
        DataLoader.notifyChanged(context, ReminderLoader.class);
    }

    @Override
    public PharmacyData loadInBackground() {
        // Writable: reading the primary location may store the first location as the default.
        SQLiteDatabase db = RxDatabaseHelper.getInstance(getContext()).getWritableDatabase();
        PharmacyData data = new PharmacyData();

        Pharmacy pharmacy = PharmacyDao.getPharmacy(db);
        data.setPharmacy(pharmacy);
        data.setPharmacyLocation(PharmacyDao.getPrimaryLocation(db, pharmacy));
        data.setPharmacyLocations(PharmacyDao.getLocations(db, pharmacy));
        data.setPrescriptions(PharmacyDao.getLocationProperties(db, pharmacy));
        data.setDrugSummary(PharmacyDao.getPharmacyProperties(db, pharmacy));
        data.setAccount(PharmacyDao.getPromotion(db, pharmacy));
        data.setReminders(NewsReminderDao.getReminders(db));

        Account2 account = RxDatabaseQueries.loadAccount(db);
        data.setConfig(account);
        data.setRefills(RxDatabaseQueries.loadProfilesForAccount(db, account));
        data.setDosesByKey(RxDatabaseQueries.loadMedicationsByProfile(db, account));
        data.setAppointments(RxDatabaseQueries.loadAddresses(db, account));
        data.setPendingCounts(InboxDatabase.getUnreadCounts(db, account));
        return data;
    }
}
