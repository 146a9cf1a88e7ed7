/*
 * Stores inbox data in SQLite: conversations, messages, per-profile inbox users with message
 * consent, and branch links keyed by payload profile. Schema methods create, rebuild or upgrade
 * the four tables, handling branch links apart from the other three so an upgrade can keep them.
 * Lookups by a UNIQUE ID read one row into a model object and close the cursor, list queries
 * return an open cursor the caller must close, and the update methods write model objects through
 * DbUpsert keyed on that ID. Most methods return null or do nothing for a blank ID or null
 * account; getBranchLink falls back to the latest link instead.
 */
package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.HashMap;

import app.model.Account2;
import app.model.Conversation;
import app.model.InboxMessage;
import app.model.PayloadRecord;
import app.model.Profile;
import app.model.ProfileConsent;

public class InboxDatabase {
    /**
     * A delete with a null where clause removes every row but keeps the table.
     */
    public static void clearBranchLinks(SQLiteDatabase db) {
        db.delete("InboxBranchLink", null, null);
    }

    /**
     * Plain CREATE TABLE fails if a table already exists, so this only works on a database without
     * these four tables.
     */
    public static void createSchema(SQLiteDatabase db) {
        createTables(db);

        db.execSQL(
                "CREATE TABLE InboxBranchLink ("
                + "_id INTEGER PRIMARY KEY,"
                + "PayloadProfileId TEXT UNIQUE,"
                + "LocationId TEXT,"
                + "WebUrl TEXT,"
                + "UpdatedDateMillis INTEGER DEFAULT 0)");
    }

    private static void createTables(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE Conversation ("
                + "_id INTEGER PRIMARY KEY,"
                + "AccountId TEXT,"
                + "ConversationId TEXT UNIQUE,"
                + "ProfileId TEXT,"
                + "PatientInboxUserId TEXT,"
                + "PharmacistInboxUserId TEXT,"
                + "Subject TEXT,"
                + "Snippet TEXT,"
                + "LatestMessageContentType TEXT,"
                + "HasUnreadMessages INTEGER DEFAULT 1,"
                + "ActivityDateMillis INTEGER DEFAULT 0)");

        db.execSQL(
                "CREATE TABLE Message ("
                + "_id INTEGER PRIMARY KEY,"
                + "AccountId TEXT,"
                + "ConversationId TEXT,"
                + "ProfileId TEXT,"
                + "MessageId TEXT UNIQUE,"
                + "InboxUserId TEXT,"
                + "UserType TEXT,"
                + "ContentType TEXT,"
                + "Message TEXT,"
                + "Viewed INTEGER DEFAULT 0,"
                + "CreatedDateMillis INTEGER DEFAULT 0,"
                + "BackupText TEXT,"
                + "BackupUrl TEXT)");

        db.execSQL(
                "CREATE TABLE InboxUser ("
                + "_id INTEGER PRIMARY KEY,"
                + "AccountId TEXT,"
                + "ProfileId TEXT UNIQUE,"
                + "MessageConsent INTEGER DEFAULT 0)");
    }

    /**
     * Unlike createSchema, drops each table first, so it works on an existing database but
     * discards all stored inbox data and branch links.
     */
    public static void recreateSchema(SQLiteDatabase db) {
        dropTables(db);
        db.execSQL("DROP TABLE IF EXISTS InboxBranchLink");
        db.execSQL(
                "CREATE TABLE InboxBranchLink ("
                + "_id INTEGER PRIMARY KEY,"
                + "PayloadProfileId TEXT UNIQUE,"
                + "LocationId TEXT,"
                + "WebUrl TEXT,"
                + "UpdatedDateMillis INTEGER DEFAULT 0)");
    }

    // Drops the conversation, message and inbox user tables and creates them again
    private static void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS Conversation");
        db.execSQL("DROP TABLE IF EXISTS Message");
        db.execSQL("DROP TABLE IF EXISTS InboxUser");
        createTables(db);
    }

    public static Conversation getConversation(SQLiteDatabase db, String conversationId) {
        if (TextUtils.isEmpty(conversationId)) {
            return null;
        }

        Cursor cursor = null;
        try {
            // ConversationId is UNIQUE, so at most one row matches and only the first is read.
            Cursor c = db.query("Conversation",
                    null,
                    "ConversationId = ?",
                    new String[] {conversationId},
                    null,
                    null,
                    null);
            cursor = c;
            if (c.moveToNext()) {
                // The return runs before the finally block closes the cursor, so the Conversation
                // constructor must copy what it needs from the row.
                return new Conversation(c);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    public static Cursor queryConversationsByProfile(SQLiteDatabase db,
                                                     Account2 account,
                                                     String profileId) {
        if (account == null) {
            return null;
        }

        String accountId = account.getAccountId();
        if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(profileId)) {
            return null;
        }

        // Returns an open cursor the caller must close, newest activity first; null means the
        // account or profile ID was blank, not that no rows matched.
        return db.query("Conversation",
                null,
                "AccountId = ? AND ProfileId = ?",
                new String[] {accountId, profileId},
                null,
                null,
                "ActivityDateMillis DESC");
    }

    public static PayloadRecord getBranchLink(SQLiteDatabase db, String payloadProfileId) {
        if (TextUtils.isEmpty(payloadProfileId)) {
            return getLatestBranchLink(db);
        }

        PayloadRecord link = null;
        Cursor cursor = null;
        try {
            Cursor c = db.query("InboxBranchLink",
                    null,
                    "PayloadProfileId = ?",
                    new String[] { payloadProfileId },
                    null,
                    null,
                    null);
            cursor = c;
            if (c.moveToNext()) {
                link = new PayloadRecord(c);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // An unknown ID gets the most recently updated link of any profile, as a blank ID does
        // above; null results only when the table is empty.
        if (link == null) {
            return getLatestBranchLink(db);
        }

        return link;
    }

    public static ProfileConsent getInboxUser(SQLiteDatabase db, String profileId) {
        if (TextUtils.isEmpty(profileId)) {
            return null;
        }

        Cursor cursor = null;
        try {
            Cursor c = db.query("InboxUser",
                    null,
                    "ProfileId = ?",
                    new String[] {profileId},
                    null,
                    null,
                    null);
            cursor = c;
            if (c.moveToNext()) {
                // ProfileId is UNIQUE in InboxUser, so this is the profile's only consent row.
                return new ProfileConsent(c);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    public static Cursor queryMessagesByConversation(SQLiteDatabase db, String conversationId) {
        if (TextUtils.isEmpty(conversationId)) {
            return null;
        }

        // Open cursor that the caller closes; messages come oldest first by creation time.
        return db.query("Message",
                null,
                "ConversationId = ?",
                new String[] {conversationId},
                null,
                null,
                "CreatedDateMillis ASC");
    }

    public static PayloadRecord getLatestBranchLink(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            // Reads the whole table sorted by UpdatedDateMillis descending and keeps only the
            // first row; rows with equal times come in no defined order.
            Cursor c = db.query("InboxBranchLink",
                    null,
                    null,
                    null,
                    null,
                    null,
                    "UpdatedDateMillis DESC");
            cursor = c;
            if (c.moveToNext()) {
                return new PayloadRecord(c);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    public static void deleteInboxUserByProfileId(SQLiteDatabase db, String profileId) {
        if (TextUtils.isEmpty(profileId))
            return;

        db.delete("InboxUser", "ProfileId = ?", new String[] {profileId});
    }

    /**
     * Counts conversations, not messages, that still have unread messages, grouped by profile ID,
     * then sets the count to 0 for any profile whose phone is unverified or empty. Example:
     * profile A with three unread conversations and a verified phone, and B with one and no phone,
     * gives {A=3, B=0}. Profiles with no unread conversations are absent from the map rather than
     * 0.
     */
    public static HashMap<String, Integer> getUnreadCounts(SQLiteDatabase db,
                                                           Account2 account) {
        if (account == null) {
            return null;
        }

        String accountId = account.getAccountId();
        if (TextUtils.isEmpty(accountId)) {
            return null;
        }

        Cursor cursor = null;
        HashMap<String, Integer> map = new HashMap<>();
        try {
            // The string "1" matches the INTEGER column because SQLite applies the column's
            // numeric affinity to the compared value.
            Cursor c = db.query("Conversation",
                    null,
                    "AccountId = ? AND HasUnreadMessages = ?",
                    new String[] {accountId, "1"},
                    null,
                    null,
                    null);
            cursor = c;

            while (c.moveToNext()) {
                Conversation conv = new Conversation(c);
                String profileId = conv.getProfileId();
                Integer i = map.get(profileId);
                if (i == null) {
                    i = 1;
                    map.put(profileId, i);
                }
                else {
                    map.put(profileId, i + 1);
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        for (String profileId : map.keySet()) {
            // Profiles that cannot be loaded keep their count. Replacing the value of an existing
            // key is not a structural change, so the put below does not break the keySet
            // iteration.
            Profile profile = RxDatabaseQueries.loadProfileById(db, profileId, false);
            if (profile == null) continue;

            String patientPhone = profile.getPhone();
            if (!profile.isPhoneVerified() || TextUtils.isEmpty(patientPhone)) {
                map.put(profileId, 0);
            }
        }

        return map;
    }

    public static void updateConversation(SQLiteDatabase db, Conversation conversation) {
        if (conversation == null)
            return;

        // Keyed on the UNIQUE ConversationId; the boolean result of upsert is dropped, so a failed
        // write is not reported to the caller.
        DbUpsert.upsert(db, "Conversation",
                conversation.toContentValues(),
                "ConversationId = ?",
                new String[] {conversation.getConversationId()});
    }

    public static void updateInboxUser(SQLiteDatabase db, ProfileConsent inboxUser) {
        if (inboxUser == null)
            return;

        DbUpsert.upsert(db, "InboxUser",
                inboxUser.toContentValues(),
                "ProfileId = ?",
                new String[] {inboxUser.getProfileId()});
    }

    public static void updateMessage(SQLiteDatabase db, InboxMessage msgObj) {
        if (msgObj == null)
            return;

        // Same upsert pattern keyed on MessageId; the boolean result is dropped here as well.
        DbUpsert.upsert(db, "Message",
                msgObj.toContentValues(),
                "MessageId = ?",
                new String[] {msgObj.getMessageId()});
    }

    public static void upgradeSchema(SQLiteDatabase db, int oldVersion) {
        // Every upgrade drops and re-creates the conversation, message and inbox user tables, so
        // their rows are lost whatever the old version.
        dropTables(db);
        // Branch links are kept when upgrading from version 8 or later
        if (oldVersion < 8) {
            db.execSQL("DROP TABLE IF EXISTS InboxBranchLink");
            db.execSQL(
                    "CREATE TABLE InboxBranchLink ("
                            + "_id INTEGER PRIMARY KEY,"
                            + "PayloadProfileId TEXT UNIQUE,"
                            + "LocationId TEXT,"
                            + "WebUrl TEXT,"
                            + "UpdatedDateMillis INTEGER DEFAULT 0)");
        }
    }
}
