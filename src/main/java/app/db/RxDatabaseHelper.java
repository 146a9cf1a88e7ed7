/*
 * Defines and evolves the app's SQLite schema through one shared SQLiteOpenHelper. onCreate builds
 * every table group through the create helpers, plus the inline Reminder tables and the schema
 * from InboxDatabase and OrderHistoryDb. onUpgrade and onDowngrade drop tables and then call the
 * same create helpers, so those helpers set each table's layout on every path. Account is the
 * exception on upgrade: it is kept and altered in place, while downgrade drops and rebuilds it.
 * Callers reach the helper through getInstance, which creates it on first use.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RxDatabaseHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "RxDatabase.db";
    /**
     * SQLiteOpenHelper compares this value with the version stored in the file: a higher value
     * here runs onUpgrade, a lower one runs onDowngrade, and a new file runs onCreate.
     */
    private static final int DATABASE_VERSION = 14;

    /**
     * Created lazily and guarded by the synchronized getInstance, so concurrent first calls still
     * produce one helper.
     */
    private static RxDatabaseHelper instance;

    public static synchronized RxDatabaseHelper getInstance(Context context)
    {
        if (instance == null)
        {
            // The application context is stored so that the static instance does not hold a
            // short-lived context such as an activity.
            instance = new RxDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private RxDatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The shown tables declare no foreign keys and refer to each other only through TEXT id
        // columns such as PharmacyId and LocationId, so the order of these calls does not matter
        // to SQLite.
        createPharmacyTable(db);
        createLocationTables(db);
        createAccountTable(db);
        createProfileTables(db);
        createNewsTables(db);
        InboxDatabase.createSchema(db);

        // DoseReminderTrigger.ReminderId is not unique, so one reminder can have any number of
        // trigger rows. Times are stored as seconds from midnight, so 8:30 is 30600.
        db.execSQL("CREATE TABLE Reminder (" +
                "_id INTEGER PRIMARY KEY," +
                "ReminderId TEXT UNIQUE," +
                "DoseMessage TEXT," +
                "DayOfWeekFlags INTEGER DEFAULT 1," +
                "RefillMessage TEXT," +
                "DosePerRefill INTEGER," +
                "RefillStartTimeMillis INTEGER DEFAULT 0," +
                "RemindDaysBeforeRefill INTEGER," +
                "RefillTriggerSecondsFromMidnight INTEGER," +
                "IsRefillActive INTEGER DEFAULT 0" +
                ")");

        db.execSQL("CREATE TABLE DoseReminderTrigger (" +
                "_id INTEGER PRIMARY KEY," +
                "ReminderId TEXT," +
                "TriggerSecondsFromMidnight INTEGER" +
                ")");

        createExtraTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Every group except Account is dropped and rebuilt, so its rows are lost on upgrade.
        // Account is kept, so a column added to createAccountTable reaches existing databases only
        // through an ALTER step like upgradeAccountPhone.
        recreateLocationTables(db);
        upgradeAccountPhone(db, oldVersion);
        recreateProfileTables(db);
        recreateNewsTables(db);
        InboxDatabase.upgradeSchema(db, oldVersion);
        recreateExtraTables(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Overriding this stops a lower DATABASE_VERSION from failing, since SQLiteOpenHelper's
        // default downgrade throws. Unlike onUpgrade, this path also drops and rebuilds Account,
        // so the stored account row is lost.
        recreateLocationTables(db);
        recreateAccountTable(db);
        recreateProfileTables(db);
        recreateNewsTables(db);
        InboxDatabase.recreateSchema(db);
        recreateExtraTables(db);
    }

    private void createExtraTables(SQLiteDatabase db)
    {
        OrderHistoryDb.createTable(db);
    }

    private void recreateExtraTables(SQLiteDatabase db)
    {
        // The drop runs first so that createTable never meets an existing table.
        OrderHistoryDb.dropTable(db);
        OrderHistoryDb.createTable(db);
    }

    private void recreateLocationTables(SQLiteDatabase db)
    {
        // IF EXISTS lets the rebuild run even when some of these tables are absent.
        db.execSQL("DROP TABLE IF EXISTS Location");
        db.execSQL("DROP TABLE IF EXISTS Hours");
        db.execSQL("DROP TABLE IF EXISTS Promotion");
        db.execSQL("DROP TABLE IF EXISTS PharmacyProperties");
        db.execSQL("DROP TABLE IF EXISTS LocationProperties");
        createLocationTables(db);
    }

    private void createPharmacyTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE Pharmacy (" +
                "_id INTEGER PRIMARY KEY," +
                "PharmacyId TEXT UNIQUE," +
                "PharmacyName TEXT," +
                "DefaultLocationId TEXT," +
                "PrimaryColor INTEGER," +
                "SecondaryColor INTEGER," +
                "FocusColor INTEGER," +
                "TitleColor INTEGER," +
                "LogoUrl TEXT," +
                "AcceptedTermsOfService INTEGER DEFAULT 0," +
                "ForceUpdate INTEGER DEFAULT 0," +
                "LastUpdatedMillis INTEGER DEFAULT 0" +
                ")");
    }

    private void createLocationTables(SQLiteDatabase db)
    {
        // LocationId is UNIQUE, so there is one row per location, while PharmacyId is not, so
        // several locations can share a pharmacy.
        db.execSQL("CREATE TABLE Location (" +
                "_id INTEGER PRIMARY KEY," +
                "PharmacyId TEXT," +
                "LocationId TEXT UNIQUE," +
                "LocationName TEXT," +
                "PhoneNumber TEXT," +
                "Email TEXT," +
                "Fax TEXT," +
                "AddressLine1 TEXT," +
                "AddressLine2 TEXT," +
                "City TEXT," +
                "State TEXT," +
                "ZipCode TEXT," +
                "Country TEXT," +
                "Latitude DOUBLE," +
                "Longitude DOUBLE," +
                "TimeZoneId TEXT" +
                ")");

        // Hours has no unique key, so a location can have several rows. Opening and closing times
        // are seconds from midnight: 9:00 to 17:30 is stored as 32400 and 63000.
        db.execSQL("CREATE TABLE Hours (" +
                "_id INTEGER PRIMARY KEY," +
                "LocationId TEXT," +
                "DayOfWeek INTEGER," +
                "OpenSecondsFromMidnight INTEGER," +
                "CloseSecondsFromMidnight INTEGER" +
                ")");

        // StartMillis defaults to 0 but ExpirationMillis defaults to NULL, so a row inserted
        // without either has a start of epoch zero and no expiration value.
        db.execSQL("CREATE TABLE Promotion (" +
                "_id INTEGER PRIMARY KEY," +
                "RecordId TEXT UNIQUE," +
                "PharmacyId TEXT," +
                "IconUrl TEXT," +
                "DisplayHtml TEXT," +
                "StartMillis INTEGER DEFAULT 0," +
                "ExpirationMillis INTEGER DEFAULT NULL," +
                "IsActive INTEGER DEFAULT 1" +
                ")");

        db.execSQL("CREATE TABLE PharmacyProperties (" +
                "_id INTEGER PRIMARY KEY," +
                "PharmacyId TEXT UNIQUE," +
                "CouponUrl TEXT," +
                "IsPhoneOnboarding INTEGER DEFAULT 0," +
                "IsPharmacyCancelled INTEGER DEFAULT 0," +
                "ShowInbox INTEGER DEFAULT 0" +
                ")");

        // A row inserted with only its ids gets scanning, the first-name requirement and pickup
        // turned on, and every other option turned off, by the column defaults.
        db.execSQL("CREATE TABLE LocationProperties (" +
                "_id INTEGER PRIMARY KEY," +
                "PharmacyId TEXT," +
                "LocationId TEXT UNIQUE," +
                "EnableScanning INTEGER DEFAULT 1," +
                "BarcodeScanMap TEXT," +
                "FirstNameRequired INTEGER DEFAULT 1," +
                "AllowsDelivery INTEGER DEFAULT 0," +
                "AllowsMail INTEGER DEFAULT 0," +
                "AllowsPickup INTEGER DEFAULT 1," +
                "AllowsKiosk INTEGER DEFAULT 0," +
                "AllowsCurbside INTEGER DEFAULT 0," +
                "AllowsComments INTEGER DEFAULT 0," +
                "AllowsDeliveryDetails INTEGER DEFAULT 0," +
                "ShowInbox INTEGER DEFAULT 0," +
                "InboxCreateConversationEnabled INTEGER DEFAULT 0," +
                "CommentCharLimit INTEGER" +
                ")");
    }

    private void recreateAccountTable(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS Account");
        createAccountTable(db);
    }

    private void upgradeAccountPhone(SQLiteDatabase db, int oldVersion)
    {
        // Only databases older than version 3 lack these columns. An upgrade from 2 adds Phone and
        // PhoneVerified, while an upgrade from 3 or later skips both statements, because adding an
        // existing column makes SQLite raise an error.
        if (oldVersion < 3)
        {
            db.execSQL("ALTER TABLE Account ADD Phone TEXT");
            db.execSQL("ALTER TABLE Account ADD PhoneVerified INTEGER DEFAULT 0");
        }
    }

    private void createAccountTable(SQLiteDatabase db)
    {
        // Phone and PhoneVerified match the two columns that upgradeAccountPhone adds to tables
        // older than version 3.
        db.execSQL("CREATE TABLE Account (" +
                "_id INTEGER PRIMARY KEY," +
                "PharmacyId TEXT," +
                "AccountId TEXT UNIQUE," +
                "UserToken TEXT," +
                "Email TEXT," +
                "EmailVerified INTEGER DEFAULT 0," +
                "Phone TEXT," +
                "PhoneVerified INTEGER DEFAULT 0," +
                "PromptHipaaConsent INTEGER DEFAULT 1" +
                ")");
    }

    private void recreateProfileTables(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS Profile");
        db.execSQL("DROP TABLE IF EXISTS Medication");
        db.execSQL("DROP TABLE IF EXISTS Address");
        createProfileTables(db);
    }

    private void createProfileTables(SQLiteDatabase db)
    {
        // Profile, Medication and Address all carry AccountId, so RxDatabaseQueries can load or
        // delete them per account. Their UNIQUE ProfileId, MedicationId and AddressId are the keys
        // its save methods match on.
        db.execSQL("CREATE TABLE Profile (" +
                "_id INTEGER PRIMARY KEY," +
                "AccountId TEXT," +
                "ProfileId TEXT UNIQUE," +
                "FirstName TEXT," +
                "LastName TEXT," +
                "DateOfBirth TEXT," +
                "Phone TEXT," +
                "PhoneVerified INTEGER DEFAULT 0," +
                "DefaultDeliveryType TEXT," +
                "DefaultLocationId TEXT," +
                "DefaultAddressId TEXT" +
                ")");

        // NumberOfRefillsLeft defaults to NULL rather than 0, so a missing count stays distinct
        // from zero refills left.
        db.execSQL("CREATE TABLE Medication (" +
                "_id INTEGER PRIMARY KEY," +
                "AccountId TEXT," +
                "ProfileId TEXT," +
                "MedicationId TEXT UNIQUE," +
                "RxNumber TEXT," +
                "RxName TEXT," +
                "LastRefilledMillis INTEGER DEFAULT 0," +
                "NumberOfRefillsLeft INTEGER DEFAULT NULL" +
                ")");

        db.execSQL("CREATE TABLE Address (" +
                "_id INTEGER PRIMARY KEY," +
                "AccountId TEXT," +
                "AddressId TEXT UNIQUE," +
                "AddressName TEXT," +
                "AddressLine1 TEXT," +
                "AddressLine2 TEXT," +
                "City TEXT," +
                "State TEXT," +
                "ZipCode TEXT" +
                ")");
    }

    private void recreateNewsTables(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS NewsCategory");
        db.execSQL("DROP TABLE IF EXISTS NewsArticle");
        createNewsTables(db);
    }

    private void createNewsTables(SQLiteDatabase db)
    {
        // NewsArticle rows point to their category through CategoryId, which is unique only in
        // NewsCategory.
        db.execSQL("CREATE TABLE NewsCategory (" +
                "_id INTEGER PRIMARY KEY," +
                "CategoryId TEXT UNIQUE," +
                "Name TEXT" +
                ")");

        db.execSQL("CREATE TABLE NewsArticle (" +
                "_id INTEGER PRIMARY KEY," +
                "ArticleId TEXT UNIQUE," +
                "CategoryId TEXT," +
                "Title TEXT," +
                "Subtitle TEXT," +
                "ArticleUrlPath TEXT," +
                "ThumbIconUrl TEXT," +
                "Type TEXT," +
                "CreatedMillis INTEGER DEFAULT 0" +
                ")");
    }
}
