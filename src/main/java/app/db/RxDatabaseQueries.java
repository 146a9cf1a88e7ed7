/*
 * Static helpers that read, write and clear the account, profile, medication and address tables of
 * a database the caller passes in. Each read opens a cursor, builds a model from each row through
 * the model's Cursor constructor, and closes the cursor in finally. Profile reads also attach an
 * inbox session from InboxDatabase and can add the default location. Each medication read looks up
 * its owning profile. Saves go through DbUpsert.upsert, matched on the table's unique id column.
 */
package app.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import app.model.Account2;
import app.model.Address;
import app.model.Prescription;
import app.model.Profile;

public class RxDatabaseQueries
{
    public static void deleteAllAccounts(SQLiteDatabase db)
    {
        db.delete("Account", null, null);
    }

    public static void deleteAllAddresses(SQLiteDatabase db)
    {
        db.delete("Address", null, null);
    }

    /**
     * A null account makes this a no-op. The per-account deletes match on AccountId only, so rows
     * of other accounts are left untouched.
     */
    public static void deleteAddressesForAccount(SQLiteDatabase db, Account2 account)
    {
        if (account == null)
        {
            return;
        }
        db.delete("Address", "AccountId = ?",
                new String[] { account.getAccountId() });
    }

    public static void deleteAllMedications(SQLiteDatabase db)
    {
        db.delete("Medication", null, null);
    }

    public static void deleteMedicationsForAccount(SQLiteDatabase db, Account2 account)
    {
        if (account == null)
        {
            return;
        }
        db.delete("Medication", "AccountId = ?",
                new String[] { account.getAccountId() });
    }

    public static void deleteAllProfiles(SQLiteDatabase db)
    {
        db.delete("Profile", null, null);
    }

    public static void deleteProfilesForAccount(SQLiteDatabase db, Account2 account)
    {
        if (account == null)
        {
            return;
        }
        db.delete("Profile", "AccountId = ?",
                new String[] { account.getAccountId() });
    }

    public static void deleteMedicationById(SQLiteDatabase db, String id)
    {
        // A null or empty id returns before any statement runs.
        if (TextUtils.isEmpty(id))
        {
            return;
        }

        db.delete("Medication", "MedicationId = ?",
                new String[] { id });
    }

    public static boolean deleteProfileById(SQLiteDatabase db, String id)
    {
        if (TextUtils.isEmpty(id))
        {
            return false;
        }

        int relevantRowsAffected;
        try
        {
            // ProfileId is UNIQUE, so at most one row goes. The inbox user is removed after the
            // row, so if that step throws, the Profile row is already deleted while the method
            // returns false.
            relevantRowsAffected  = db.delete("Profile",
                    "ProfileId = ?", new String[] { id });

            InboxDatabase.deleteInboxUserByProfileId(db, id);
        }
        catch (SQLException e)
        {
            return false;
        }

        // Returns true only when exactly one Profile row was deleted. An id with no matching row
        // gives 0 and false, even though the inbox cleanup still ran.
        return relevantRowsAffected == 1;
    }

    public static Account2 loadAccount(SQLiteDatabase db)
    {
        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery("SELECT * FROM Account", null);
            // Only the first row is read; an empty table gives null.
            return cursor.moveToNext() ? new Account2(cursor) : null;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Returns null when there is no account or its id is empty, and an empty list when the account
     * simply has no addresses, so callers can tell the two apart.
     */
    public static ArrayList<Address> loadAddresses(SQLiteDatabase db, Account2 account)
    {
        if (account == null)
        {
            return null;
        }

        String accountId = account.getAccountId();
        if (TextUtils.isEmpty(accountId))
        {
            return null;
        }

        ArrayList<Address> addresses = new ArrayList<>();
        Cursor cursor = null;
        try
        {
            String selection = "AccountId = ?";
            String[] selectionArgs = new String[] { accountId };
            cursor = db.query("Address", null, selection,
                    selectionArgs, null, null, null);

            while (cursor.moveToNext())
            {
                addresses.add(new Address(cursor));
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return addresses;
    }

    public static HashMap<String, ArrayList<Prescription>> loadMedicationsByProfile(SQLiteDatabase db, Account2 account)
    {
        if (account == null)
        {
            return null;
        }

        String accountId = account.getAccountId();
        if (TextUtils.isEmpty(accountId))
        {
            return null;
        }

        HashMap<String, ArrayList<Prescription>> medicationsByProfile = new HashMap<>();
        Cursor cursor = null;
        try // query order is LastRefilledMillis DESC
        {
            String selection = "AccountId = ?";
            String[] selectionArgs = new String[] { accountId };
            cursor = db.query("Medication", null, selection,
                    selectionArgs, null, null, "LastRefilledMillis DESC");

            while (cursor.moveToNext())
            {
                // Each row runs a nested Profile query through readMedication while this cursor is
                // still open, so the cost grows with the number of medications.
                Prescription med = readMedication(db, cursor);
                String profileId = med.getProfileId();
                if (TextUtils.isEmpty(profileId))
                {
                    // medications without a profile are skipped
                    continue;
                }
                ArrayList<Prescription> medications = medicationsByProfile.get(profileId);
                if (medications == null)
                {
                    medications = new ArrayList<>();
                }
                // Rows arrive with the newest refill first and are appended in that order, so each
                // list keeps it: rows (P1, 300), (P2, 200), (P1, 100) give P1 → [300, 100] and P2
                // → [200].
                medications.add(med);
                // For a list already in the map this stores the same object again, which changes
                // nothing.
                medicationsByProfile.put(profileId, medications);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return medicationsByProfile;
    }

    public static Profile loadProfileById(SQLiteDatabase db, String id, boolean getDetails)
    {
        if (TextUtils.isEmpty(id))
        {
            return null;
        }

        Cursor cursor = null;
        try
        {
            String selection = "ProfileId = ?";
            String[] selectionArgs = new String[] { id };
            cursor = db.query("Profile", null, selection,
                    selectionArgs, null, null, null);

            Profile profile = null;
            if (cursor.moveToNext())
            {
                // getDetails decides whether readProfile also loads the default location. Either
                // way the inbox session is attached next, and a row with an empty ProfileId makes
                // attachProfileDetails return null, so the method returns null.
                profile = getDetails ? readProfile(db, cursor) : new Profile(cursor);
                profile = attachProfileDetails(db, profile);
            }
            return profile;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    public static ArrayList<Profile> loadProfilesForAccount(SQLiteDatabase db, Account2 account)
    {
        if (account == null)
        {
            return null;
        }

        String accountId = account.getAccountId();
        if (TextUtils.isEmpty(accountId))
        {
            return null;
        }

        ArrayList<Profile> profiles = new ArrayList<>();
        Cursor cursor = null;
        try
        {
            String selection = "AccountId = ?";
            String[] selectionArgs = new String[] { accountId };
            cursor = db.query("Profile", null, selection,
                    selectionArgs, null, null, null);

            while (cursor.moveToNext())
            {
                // Rows whose ProfileId is empty come back null from attachProfileDetails and are
                // skipped rather than added.
                Profile profile = attachProfileDetails(db, readProfile(db, cursor));
                if (profile == null)
                {
                    continue;
                }

                profiles.add(profile);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return profiles;
    }

    public static void deleteAllData(SQLiteDatabase db)
    {
        // No transaction is begun in this method, so if a later delete throws, the tables already
        // cleared stay empty unless the caller wraps the call in a transaction.
        deleteAllAccounts(db);
        deleteAllProfiles(db);
        deleteAllMedications(db);
        deleteAllAddresses(db);
        InboxDatabase.clearBranchLinks(db);
    }

    public static void saveAccount(SQLiteDatabase db, Account2 account)
    {
        if (account == null)
        {
            return;
        }

        // only one account is kept
        db.delete("Account", "NOT AccountId = ?",
                new String[] { account.getAccountId() });

        // The upsert runs after the delete, so the only Account rows left are those with this
        // AccountId, plus any row whose AccountId is NULL, because NOT (NULL = ?) evaluates to
        // NULL in SQL and such a row is kept.
        String whereClause = "AccountId = ?";
        String[] whereArgs = new String[] { account.getAccountId() };
        DbUpsert.upsert(db, "Account", account.toContentValues(),
                whereClause, whereArgs);
    }

    public static void saveAddress(SQLiteDatabase db, Address address)
    {
        if (address == null)
        {
            return;
        }

        // AddressId is UNIQUE in the schema, so this clause matches at most one row; the
        // medication and profile saves below rely on their unique id columns in the same way.
        String whereClause = "AddressId = ?";
        String[] whereArgs = new String[] { address.getAddressId() };
        DbUpsert.upsert(db, "Address", address.toContentValues(),
                whereClause, whereArgs);
    }

    public static void saveMedication(SQLiteDatabase db, Prescription medication)
    {
        if (medication == null)
        {
            return;
        }

        String whereClause = "MedicationId = ?";
        String[] whereArgs = new String[] { medication.getMedicationId() };
        DbUpsert.upsert(db, "Medication", medication.toContentValues(),
                whereClause, whereArgs);
    }

    public static void saveProfile(SQLiteDatabase db, Profile profile)
    {
        if (profile == null)
        {
            return;
        }

        String whereClause = "ProfileId = ?";
        String[] whereArgs = new String[] { profile.getProfileId() };
        DbUpsert.upsert(db, "Profile", profile.toContentValues(),
                whereClause, whereArgs);
    }

    private static Profile attachProfileDetails(SQLiteDatabase db, Profile profile)
    {
        if (profile == null)
        {
            return null;
        }

        String profileId = profile.getProfileId();
        // The session lookup below is keyed by ProfileId, so a profile without one is dropped and
        // null is returned.
        if (TextUtils.isEmpty(profileId))
        {
            return null;
        }

        profile.setSession(InboxDatabase.getInboxUser(db, profileId));

        return profile;
    }

    private static Profile readProfile(SQLiteDatabase db, Cursor cursor)
    {
        Profile profile = new Profile(cursor);
        String locationId = profile.getDefaultLocationId();
        // The default location is looked up by DefaultLocationId through PharmacyDao and stored on
        // the profile as its address.
        profile.setAddress(PharmacyDao.getLocation(db, locationId, false));
        return profile;
    }

    private static Prescription readMedication(SQLiteDatabase db, Cursor cursor)
    {
        Prescription medication = new Prescription(cursor);
        String profileId = medication.getProfileId();
        Profile profile = loadProfileById(db, profileId, false); // without location details
        // When the medication has no ProfileId, or no Profile row matches it, null is set here.
        medication.setPharmacy(profile);
        return medication;
    }
}
