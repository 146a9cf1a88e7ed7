/*
 * Reads and writes the stored pharmacy and the rows that hang off it: locations with their opening
 * hours, per-location and per-pharmacy property records, and promotions. Most lookups start from
 * the Pharmacy returned by getPharmacy, whose id limits the queries. Locations are built by
 * readLocation, which adds their hours with a second query. Saving a pharmacy deletes every
 * Pharmacy row with a different id. Reading promotions first removes expired ones. Each cursor
 * opened in this class is closed in a finally block, apart from the one queryActivePromotions
 * hands to its callers, who close it.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import app.model.Announcement;
import app.model.Pharmacy;
import app.model.PharmacyHours;
import app.model.PharmacyLocation;
import app.model.PharmacyLocation2;
import app.model.PharmacyRecord;

import api.FileDownloadRequest;
import app.config.AnalyticsManager;

public class PharmacyDao {

    /**
     * Writes nothing when the announcement or its ContentValues is null; otherwise inserts or
     * updates the Promotion row matched by RecordId.
     */
    public static void updatePromotion(final SQLiteDatabase db, final Announcement announcement) {
        if (announcement == null) {
            return;
        }
        final ContentValues cv = announcement.toContentValues();
        if (cv == null) {
            return;
        }
        DbUpsert.upsert(db, "Promotion", cv, "RecordId = ?", new String[]{announcement.getRecordId()});
    }

    /**
     * Reads the location from the cursor's current row, then runs a separate Hours query; since
     * getHours returns null for an empty id, the hours set here can be null.
     */
    private static PharmacyLocation readLocation(final SQLiteDatabase db, final Cursor cursor) {
        final PharmacyLocation location = new PharmacyLocation(cursor);
        location.setHours(getHours(db, location.getLocationId()));
        return location;
    }

    /**
     * An empty id makes this a no-op, so a blank id never reaches the delete.
     */
    public static void deleteHours(final SQLiteDatabase db, final String locationId) {

        if (TextUtils.isEmpty(locationId)) {
            return;
        }

        db.delete("Hours", "LocationId = ?", new String[]{ locationId });
    }

    public static void deleteLocationProperties(final SQLiteDatabase db, final String pharmacyId) {
        if (TextUtils.isEmpty(pharmacyId)) {
            return;
        }
        db.delete("LocationProperties", "PharmacyId = ?", new String[]{ pharmacyId });
    }

    public static void deleteLocations(final SQLiteDatabase db, final String pharmacyId) {

        if (TextUtils.isEmpty(pharmacyId)) {
            return;
        }

        db.delete("Location", "PharmacyId = ?", new String[]{ pharmacyId });
    }

    public static void deletePharmacyProperties(final SQLiteDatabase db, final String pharmacyId) {
        if (TextUtils.isEmpty(pharmacyId)) {
            return;
        }
        db.delete("PharmacyProperties", "PharmacyId = ?", new String[]{ pharmacyId });
    }

    public static void deletePromotions(final SQLiteDatabase db) {
        db.delete("Promotion", null, null);
    }

    /**
     * There is no null check here, so hours must be non-null; a row that conflicts on a unique
     * constraint is replaced.
     */
    public static void insertHours(final SQLiteDatabase db, final PharmacyHours hours) {

        final ContentValues cv = hours.toContentValues();
        db.insertWithOnConflict("Hours", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Takes only the first row, which is the current pharmacy because savePharmacyInternal deletes
     * rows with other ids; returns null when the table is empty.
     */
    public static Pharmacy getPharmacy(final SQLiteDatabase db) {

        Pharmacy foundPharmacy = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM Pharmacy", null);
            if (cursor.moveToNext()) {
                foundPharmacy = new Pharmacy(cursor);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return foundPharmacy;
    }

    /**
     * Returns null when the pharmacy or its id is missing, and an empty list when it has no
     * locations; with no ORDER BY, the list follows SQLite's row order.
     */
    public static ArrayList<PharmacyLocation> getLocations(final SQLiteDatabase db, final Pharmacy pharmacy) {

        if (pharmacy == null) {
            return null;
        }

        final String pharmacyId = pharmacy.getPharmacyId();
        if (TextUtils.isEmpty(pharmacyId)) {
            return null;
        }

        final ArrayList<PharmacyLocation> locations = new ArrayList<PharmacyLocation>();
        final String[] testArgs = new String[]{pharmacyId};
        Cursor cursor = null;
        try {
            cursor = db.query("Location", null, "PharmacyId = ?", testArgs, null, null, null);
            while (cursor.moveToNext()) {
                locations.add(readLocation(db, cursor));
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return locations;
    }

    /**
     * Tries the pharmacy's default location first; if there is no id or no matching row, it takes
     * the pharmacy's first location and saves it as the new default, which changes both the passed
     * pharmacy and its stored row.
     */
    public static PharmacyLocation getPrimaryLocation(final SQLiteDatabase db, final Pharmacy pharmacy) {

        if (pharmacy == null) {
            return null;
        }

        final String locationId = pharmacy.getDefaultLocationId();

        PharmacyLocation location = null;
        Cursor cursor = null;
        try {
            // An empty default id skips the query and leaves cursor null, so control falls through
            // to the fallback below.
            cursor = TextUtils.isEmpty(locationId) ? null : db.query("Location", null, "LocationId = ?", new String[]{locationId}, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                location = readLocation(db, cursor);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // If no default location is set then get the first location and set it as the default.
        if (location == null) {
            // With no ORDER BY, the first location is whichever row SQLite returns first for this
            // pharmacy.
            PharmacyLocation primaryLocation = PharmacyDao.getLocationByPharmacy(db, pharmacy);
            if (primaryLocation != null) {
                PharmacyDao.updatePharmacyLocation(db, pharmacy, primaryLocation.getLocationId());
                location = primaryLocation;
            }
        }

        return location;

    }

    public static PharmacyLocation getLocationByPharmacy(final SQLiteDatabase db, final Pharmacy pharmacy) {

        if (pharmacy == null) {
            return null;
        }

        final String pharmacyId = pharmacy.getPharmacyId();
        if (TextUtils.isEmpty(pharmacyId)) {
            return null;
        }

        PharmacyLocation location = null;
        Cursor cursor = null;
        try {
            final String testClause = "PharmacyId = ?";
            cursor = db.query("Location", null, testClause, new String[]{pharmacyId}, null, null, null);
            if (cursor.moveToNext()) {
                location = readLocation(db, cursor);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return location;
    }

    /**
     * Sorted by day, then by opening time, so a day with two open intervals lists the earlier one
     * first; an empty id gives null, while no matching rows gives an empty list.
     */
    public static ArrayList<PharmacyHours> getHours(final SQLiteDatabase db, final String locationId) {

        if (TextUtils.isEmpty(locationId)) {
            return null;
        }

        final ArrayList<PharmacyHours> hours = new ArrayList<PharmacyHours>();
        Cursor cursor = null;
        try {
            final String locationTest = "LocationId = ?";
            final String orderBy = "DayOfWeek ASC, OpenSecondsFromMidnight ASC";
            cursor = db.query("Hours", null, locationTest, new String[]{locationId}, null, null, orderBy);
            while (cursor.moveToNext()) {
                final PharmacyHours hour = new PharmacyHours(cursor);
                hours.add(hour);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return hours;
    }

    /**
     * When includeHours is false, only the Location row is read and the Hours query is skipped.
     */
    public static PharmacyLocation getLocation(final SQLiteDatabase db, final String locationId, final boolean includeHours) {

        if (TextUtils.isEmpty(locationId)) {
            return null;
        }

        PharmacyLocation location = null;
        Cursor cursor = null;
        try {
            final String testClause = "LocationId = ?";
            cursor = db.query("Location", null, testClause, new String[]{locationId}, null, null, null);
            if (cursor.moveToNext()) {
                location = (includeHours ? readLocation(db, cursor) : new PharmacyLocation(cursor));
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return location;
    }

    /**
     * Maps LocationId to its property record; rows with an empty id are dropped, and if two rows
     * share an id the later one overwrites the earlier.
     */
    public static HashMap<String, PharmacyLocation2> getLocationProperties(final SQLiteDatabase db, final Pharmacy pharmacy) {

        if (pharmacy == null) {
            return null;
        }

        final String pharmacyId = pharmacy.getPharmacyId();
        if (TextUtils.isEmpty(pharmacyId)) {
            return null;
        }

        final HashMap<String, PharmacyLocation2> properties = new HashMap<String, PharmacyLocation2>();

        Cursor cursor = null;
        try {
            final String testClause = "PharmacyId = ?";
            cursor = db.query("LocationProperties", null, testClause, new String[]{pharmacyId}, null, null, null);
            while (cursor.moveToNext()) {
                final PharmacyLocation2 location = new PharmacyLocation2(cursor);
                final String locationId = location.getLocationId();
                if (TextUtils.isEmpty(locationId)) {
                    continue;
                }
                properties.put(locationId, location);
            }
        }
        finally {

            if (cursor != null) {
                cursor.close();
            }
        }

        return properties;

    }

    /**
     * Returns the first PharmacyProperties row for the pharmacy, or null when there is none or the
     * pharmacy has no id.
     */
    public static PharmacyRecord getPharmacyProperties(final SQLiteDatabase db, final Pharmacy pharmacy) {

        if (pharmacy == null) {
            return null;
        }

        final String pharmacyId = pharmacy.getPharmacyId();
        if (TextUtils.isEmpty(pharmacyId)) {
            return null;
        }

        PharmacyRecord properties = null;
        Cursor cursor = null;
        try {
            final String testClause = "PharmacyId = ?";
            cursor = db.query("PharmacyProperties", null, testClause, new String[]{pharmacyId}, null, null, null);
            if ( cursor.moveToNext()) {
                properties = new PharmacyRecord(cursor);
            }
        }
        finally {

            if (cursor != null) {
                cursor.close();
            }
        }

        return properties;

    }

    /**
     * Returns the first active promotion or null; reading it also deletes expired promotions, as a
     * side effect of queryActivePromotions.
     */
    public static Announcement getPromotion(final SQLiteDatabase db, final Pharmacy pharmacy) {

        Announcement announcement = null;
        Cursor cursor = null;
        try {
            cursor = queryActivePromotions(db, pharmacy);
            // The early return still runs the finally block, which skips close because cursor is
            // null.
            if (cursor == null) {
                return null;
            }

            if (cursor.moveToNext()) {
                announcement = new Announcement(cursor);
            }
        }
        finally {

            if (cursor != null) {
                cursor.close();
            }
        }
        return announcement;
    }


    /**
     * Returns null, not an empty list, when the pharmacy or its id is missing, and an empty list
     * when every row is filtered out.
     */
    public static ArrayList<Announcement> getPromotions(final SQLiteDatabase db, final Pharmacy pharmacy) {

        final ArrayList<Announcement> promotions = new ArrayList<Announcement>();
        Cursor cursor = null;
        try {
            cursor = queryActivePromotions(db, pharmacy);
            if (cursor == null) {
                return null;
            }

            while (cursor.moveToNext()) {
                final Announcement announcement = new Announcement(cursor);
                // Announcements linking to the inbox are skipped while isOptedOut() is false
                final boolean isOptedOut = AnalyticsManager.getInstance().isOptedOut();
                if (!isOptedOut) {
                    final String html = announcement.getDisplayHtml();
                    // Only non-empty HTML is checked, so a promotion with no display HTML is
                    // always kept.
                    final boolean containsInbox = !TextUtils.isEmpty(html) && html.contains("inbox://");
                    if (containsInbox) {
                        continue;
                    }
                }
                promotions.add(announcement);
            }
        }
        finally {

            if (cursor != null) {
                cursor.close();
            }
        }
        return promotions;
    }

    /**
     * Deletes promotions whose ExpirationMillis is before now, then queries this pharmacy's rows
     * with IsActive = 1 and StartMillis before now. Both steps use the same instant; with now =
     * 1000, a row starting at 900 and expiring at 2000 is returned, and one expiring at 999 is
     * deleted. The caller must close the returned cursor.
     */
    private static Cursor queryActivePromotions(final SQLiteDatabase db, final Pharmacy pharmacy) {
        if (pharmacy == null) {
            return null;
        }

        final String pharmacyId = pharmacy.getPharmacyId();
        if (TextUtils.isEmpty(pharmacyId)) {
            return null;
        }

        final String millis = "" + System.currentTimeMillis();

        db.delete("Promotion", "ExpirationMillis < ?", new String[]{ millis });

        final String filter = "PharmacyId = ? AND StartMillis < ? AND IsActive = ?";
        return db.query("Promotion", null, filter, new String[]{ pharmacyId, millis, "1" }, null, null, null);
    }

    public static void updatePharmacyLocation(final SQLiteDatabase db, final Pharmacy pharmacy, final String primaryLocationId) {

        if (pharmacy == null || TextUtils.isEmpty(primaryLocationId)) {
            return;
        }

        // The passed object is updated too, so the caller's Pharmacy matches the stored default
        // after this call.
        pharmacy.setDefaultLocationId(primaryLocationId);
        final ContentValues cv = pharmacy.toContentValues();
        DbUpsert.upsert(db, "Pharmacy", cv, "PharmacyId = ?", new String[]{ pharmacy.getPharmacyId() });

    }

    /**
     * A normal save: ForceUpdate and LastUpdatedMillis are written as the pharmacy's own content
     * values have them.
     */
    public static void savePharmacy(final Context context, final SQLiteDatabase db, final Pharmacy pharmacy) {
        savePharmacyInternal(context, db, pharmacy, false);
    }

    /**
     * The order matters: other pharmacies are removed, the stored logo URL is read before the row
     * is overwritten, and only then is the new row upserted.
     */
    private static void savePharmacyInternal(final Context context, final SQLiteDatabase db, final Pharmacy pharmacy, final boolean forceUpdate) {
        if (pharmacy == null) {
            return;
        }

        final Context appContext = context.getApplicationContext();

        // Deletes every Pharmacy row whose id differs from this one, so only this pharmacy's id
        // remains in the table.
        db.delete("Pharmacy", "NOT PharmacyId = ?", new String[]{pharmacy.getPharmacyId()});

        final String[] pharmacyArgs = new String[] { pharmacy.getPharmacyId() };
        String existingLogoUrl = null;
        Cursor cursor = null;
        try {
            cursor = db.query("Pharmacy", null, "PharmacyId = ?", pharmacyArgs, null, null, null);
            if (cursor.moveToNext()) {
                final Pharmacy existing = new Pharmacy(cursor);
                existingLogoUrl = existing.getLogoUrl();
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        final String newLogoUrl = pharmacy.getLogoUrl();
        // A non-null new URL that differs from the stored one, including when no row existed yet,
        // deletes the local logo file; a null new URL leaves the file in place.
        if (newLogoUrl != null && !newLogoUrl.equals(existingLogoUrl)) {
            FileDownloadRequest.getFile(appContext, "logo").delete();
        }

        final ContentValues cv = pharmacy.toContentValues();
        // A forced save clears the ForceUpdate flag and stamps LastUpdatedMillis with the current
        // time, overriding whatever toContentValues put in those columns.
        if (forceUpdate) {
            cv.put("ForceUpdate", 0);
            cv.put("LastUpdatedMillis", System.currentTimeMillis());
        }
        DbUpsert.upsert(db, "Pharmacy", cv, "PharmacyId = ?", pharmacyArgs);
    }

    public static void savePharmacyForced(final Context context, final SQLiteDatabase db, final Pharmacy pharmacy) {
        savePharmacyInternal(context, db, pharmacy, true);
    }

    public static void setForceUpdate(final SQLiteDatabase db, final String pharmacyId, final boolean forceUpdate) {
        if (TextUtils.isEmpty(pharmacyId)) {
            return;
        }
        // The values hold only PharmacyId and ForceUpdate, stored as 1 for true and 0 for false.
        final ContentValues cv = new ContentValues();
        cv.put("PharmacyId", pharmacyId);
        cv.put("ForceUpdate", (forceUpdate ? 1 : 0));
        DbUpsert.upsert(db, "Pharmacy", cv, "PharmacyId = ?", new String[] { pharmacyId });
    }

    public static void updateLocation(final SQLiteDatabase db, final PharmacyLocation location) {

        // There is no null check, so the location must be non-null; the row is matched by
        // LocationId.
        final ContentValues cv = location.toContentValues();
        DbUpsert.upsert(db, "Location", cv, "LocationId = ?", new String[]{ location.getLocationId() });
    }

    public static void updateLocationProperty(final SQLiteDatabase db, final PharmacyLocation2 location) {

        if (location == null) {
            return;
        }

        // A null ContentValues means there is nothing to write, so the upsert is skipped.
        final ContentValues cv = location.toContentValues();
        if (cv == null) {
            return;
        }

        DbUpsert.upsert(db, "LocationProperties", cv, "LocationId = ?", new String[]{ location.getLocationId() });
    }

    public static void updatePharmacyProperty(final SQLiteDatabase db, final PharmacyRecord pharmacy) {

        if (pharmacy == null) {
            return;
        }

        // Like updateLocationProperty, this writes nothing for a null record or null values, and
        // matches the row by PharmacyId.
        final ContentValues cv = pharmacy.toContentValues();
        if (cv == null) {
            return;
        }

        DbUpsert.upsert(db, "PharmacyProperties", cv, "PharmacyId = ?", new String[]{ pharmacy.getPharmacyId() });
    }

}
