/*
 * Downloads one pharmacy's configuration by id, stores it in the local SQLite database, and
 * returns whether the app must be force-upgraded. parseResponse checks the release block first and
 * returns true before any database write when an upgrade is forced. Otherwise it builds a Pharmacy
 * from the name, colors and logo, then saves package properties, locations with their hours, and
 * promotions, and finally writes the Pharmacy and reloads the profile, config and pharmacy
 * loaders. Colors, locations and promotions catch and log their own parse errors. Failures in the
 * top-level fields or in packages propagate as JSONException and stop the remaining saves.
 */
package api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import com.pocketrx.family_drug20160922095111.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.db.PharmacyDao;
import app.db.RxDatabaseHelper;
import app.model.Announcement;
import app.model.Pharmacy;
import app.model.PharmacyHours;
import app.model.PharmacyLocation;
import app.model.PharmacyLocation2;
import app.model.PharmacyRecord;
import app.telemetry.AppLogger;
import app.ui.AppUtils;

public class PharmacyInfoRequest extends JsonRequest<Boolean> {

  /**
   * The URL is base, then API version, then config, then the pharmacy id; appendPath encodes the
   * id as a single path segment.
   */
  public PharmacyInfoRequest(Context context, String pharmacyId,
      ResponseListener<Boolean> responseListener) {
    super(context, 0, Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
        .appendPath(context.getString(R.string.rx_api_version))
        .appendPath("config")
        .appendPath(pharmacyId)
        .build().toString(), responseListener);
  }

  /**
   * Reads an object with integer red, green and blue channels and an alpha fraction from 0 to 1.
   * Returns null when the named color object or any channel is missing, and that null is then
   * passed to the Pharmacy setter.
   */
  private Integer parseColor(String pharmacyName, JSONObject company, String name) {
    Integer color = null;
    try {
      JSONObject jsonColor = company.getJSONObject(name);
      // The fraction is scaled to 0–255 and truncated, e.g. 0.5 gives (int) 127.5 = 127 and 1.0
      // gives 255.
      int alpha = (int) (255 * jsonColor.getDouble("alpha"));
      color = Color.argb(alpha, jsonColor.getInt("red"), jsonColor.getInt("green"),
          jsonColor.getInt("blue"));
    } catch (JSONException e) {
      AppLogger.getInstance().error("PharmacyInfoRequest",
          "No " + name + " color for: " + pharmacyName + " msg: " + e.getMessage());
    }
    return color;
  }

  /**
   * Clears the stored pharmacy and location properties, then saves the properties of every
   * package entry.
   */
  private void savePackages(SQLiteDatabase db, String pharmacyId, JSONObject jsonRoot)
      throws JSONException {
    // The package array is read before the deletes, so a missing array throws without clearing the
    // stored properties. A failure in a later saveProperties call happens after the deletes, so
    // earlier packages stay saved and later ones are lost.
    JSONArray array = jsonRoot.getJSONArray("package");
    PharmacyDao.deletePharmacyProperties(db, pharmacyId);
    PharmacyDao.deleteLocationProperties(db, pharmacyId);
    for (int i = 0; i < array.length(); i++) {
      saveProperties(db, pharmacyId, array.getJSONObject(i));
    }
  }

  /**
   * Compares the server's forcedAndroidVersionCode against the constant 20250212. An upgrade is
   * forced only when the server value is strictly greater, e.g. 20250213 forces it and 20250212
   * does not. A missing release object, a missing code or any exception counts as not forced.
   */
  private boolean isForcedUpgrade(String pharmacyId, JSONObject jsonPharmacy) {
    try {
      JSONObject jsonRelease = jsonPharmacy.getJSONObject("release");
      Integer forcedAndroidVersionCode =
          JsonUtils.getIntOrNullWithLog(jsonRelease, "forcedAndroidVersionCode", false);
      // A null code means no forced upgrade.
      return (forcedAndroidVersionCode != null) &&
          (20250212 < forcedAndroidVersionCode);
    } catch (Exception e) {
      AppLogger.getInstance().warn("PharmacyInfoRequest",
          "Unable to parse release for : " + pharmacyId);
      return false;
    }
  }

  /**
   * Replaces a location's opening hours. Each entry stores a weekday plus open and close times,
   * with AppUtils.toSeconds computing each time from the hour and minute fields.
   */
  private void saveHours(SQLiteDatabase db, String locationId, JSONObject jsonRoot)
      throws JSONException {
    // The delete runs before the hours array is read. A missing array therefore leaves the
    // location with no stored hours and throws to saveLocations, which skips that location. An
    // entry missing a field part way through keeps the hours inserted before it.
    PharmacyDao.deleteHours(db, locationId);
    JSONArray jsonHoursArray = jsonRoot.getJSONArray("hours");
    for (int h = 0; h < jsonHoursArray.length(); h++) {
      JSONObject jsonHours = jsonHoursArray.getJSONObject(h);
      PharmacyHours hours = new PharmacyHours(locationId);
      hours.setDayOfWeek(JsonUtils.getRequiredInt(jsonHours, "day"));
      hours.setOpenSeconds(
          AppUtils.toSeconds(JsonUtils.getRequiredInt(jsonHours, "startHH"),
              JsonUtils.getRequiredInt(jsonHours, "startMM")));
      hours.setCloseSeconds(
          AppUtils.toSeconds(JsonUtils.getRequiredInt(jsonHours, "endHH"),
              JsonUtils.getRequiredInt(jsonHours, "endMM")));
      PharmacyDao.insertHours(db, hours);
    }
  }

  /**
   * A promotion without a usable statusId counts as active because optInt falls back to 1; any
   * other value, such as 2, marks it inactive.
   */
  private boolean isActive(JSONObject jsonPromotion) {
    int statusId = jsonPromotion.optInt("statusId", 1);
    return statusId == 1;
  }

  private void saveLocations(SQLiteDatabase db, String pharmacyId, JSONObject jsonRoot) {
    try {
      JSONArray jsonLocations = jsonRoot.getJSONArray("location");
      // Old locations are deleted only once one location has parsed fully, so a reply whose
      // locations all fail keeps the previously stored ones.
      boolean hasPruned = false;
      for (int i = 0; i < jsonLocations.length(); i++) {
        String locationName = null;
        try {
          JSONObject jsonLocation = jsonLocations.getJSONObject(i);
          // Required
          locationName = JsonUtils.getRequiredString(jsonLocation, "name");
          String locationId = JsonUtils.getRequiredString(jsonLocation, "id");

          // Hours are written before the remaining fields are read, so a location that later fails
          // to parse has still had its hours replaced.
          PharmacyLocation location = new PharmacyLocation(pharmacyId, locationId);

          // Locations have many hours
          saveHours(db, locationId, jsonLocation);

          // Contact Info
          location.setLocationName(locationName);
          location.setPhoneNumber(JsonUtils.getRequiredString(jsonLocation, "phone"));
          // Email, fax and street2 are optional and stored as null when missing.
          location.setEmail(JsonUtils.getStringOrDefault(jsonLocation, "email", null));
          location.setFax(JsonUtils.getStringOrDefault(jsonLocation, "fax", null));

          // Address
          JSONObject jsonAddressMap = jsonLocation.getJSONObject("address");
          // Only the Main entry of the address map is read, and a missing Main throws and skips
          // this location.
          JSONObject jsonMainAddress = jsonAddressMap.getJSONObject("Main");
          location.setAddressLine1(JsonUtils.getRequiredString(jsonMainAddress, "street1"));
          location.setAddressLine2(JsonUtils.getStringOrDefault(jsonMainAddress, "street2", null));
          location.setCity(JsonUtils.getRequiredString(jsonMainAddress, "city"));
          location.setState(JsonUtils.getRequiredString(jsonMainAddress, "state"));
          location.setZipCode(JsonUtils.getRequiredString(jsonMainAddress, "zip"));
          location.setCountry(JsonUtils.getRequiredString(jsonMainAddress, "country"));

          // Coordinates and timezone
          location.setLatitude(JsonUtils.getRequiredDouble(jsonLocation, "latitude"));
          location.setLongitude(JsonUtils.getRequiredDouble(jsonLocation, "longitude"));
          location.setTimeZoneId(JsonUtils.getRequiredString(jsonLocation, "timezone"));

          // The prune runs once per reply, before the first successful location is written, so
          // later locations in the same loop are not deleted.
          if (!hasPruned) {
            PharmacyDao.deleteLocations(db, pharmacyId);
            hasPruned = true;
          }

          PharmacyDao.updateLocation(db, location);
        } catch (JSONException er) {
          // locationName is still null in this message when the name itself was missing.
          AppLogger.getInstance().error("PharmacyInfoRequest",
              "Skipped location: " + locationName + " msg: " + er.getMessage());
        }
      }
    } catch (JSONException er) {
      // Reached only when the location array is missing or not an array; no locations are deleted
      // in that case.
      AppLogger.getInstance().wtf("PharmacyInfoRequest", "Unable to parse locations for : " + pharmacyId);
    }
  }

  /**
   * Only an object with code MOBL and an integer statusId changes the record. saveProperties calls
   * this with a package entry, not with an entry of the promotion array.
   */
  private void applyMobileFlag(JSONObject jsonPromotion, PharmacyRecord record) {
    String promoCode = JsonUtils.getStringOrEmpty(jsonPromotion, "code");
    if (!"MOBL".equals(promoCode)) {
      return;
    }

    Integer promoStatus = JsonUtils.getIntOrNull(jsonPromotion, "statusId");
    if (promoStatus == null) {
      return;
    }

    // Status 2 marks the pharmacy cancelled; any other integer clears the flag.
    record.setPharmacyCancelled(promoStatus == 2);
  }

  /**
   * Follows the same pattern as applyMobileFlag but for code INBX, copying statusId as a boolean
   * to showInbox.
   */
  private void applyInboxFlag(JSONObject jsonPromotion, PharmacyRecord record) {

    String promoCode = JsonUtils.getStringOrEmpty(jsonPromotion, "code");
    if (!"INBX".equals(promoCode)) {
      return;
    }

    // When getBooleanOrNull gives null, the record's showInbox is left as it was.
    Boolean promoStatus = JsonUtils.getBooleanOrNull(jsonPromotion, "statusId", null);
    if (promoStatus == null) {
      return;
    }

    record.setShowInbox(promoStatus);


  }

  private void savePromotions(SQLiteDatabase db, String pharmacyId, JSONObject jsonRoot) {
    try {
      // deletePromotions is given no pharmacy id and runs before the array is read, so a missing
      // promotion array leaves no stored promotions.
      PharmacyDao.deletePromotions(db);
      JSONArray jsonPromotionArray = jsonRoot.getJSONArray("promotion");
      for (int i = 0; i < jsonPromotionArray.length(); i++) {
        JSONObject jsonPromotion = jsonPromotionArray.getJSONObject(i);
        // The catch is outside the loop, so a JSONException on any entry ends the whole loop.
        // Earlier promotions stay saved and later ones are dropped.
        String promotionId = jsonPromotion.getString("id");
        Announcement announcement = new Announcement(promotionId, pharmacyId);
        String startDate = JsonUtils.getStringOrDefault(jsonPromotion, "relevantDate", null);
        String endDate = JsonUtils.getStringOrDefault(jsonPromotion, "expirationDate", null);
        // Missing or unparseable dates become null start or expiration times rather than failing
        // the promotion.
        Long startTime = parseDate(pharmacyId, startDate);
        Long endTime = parseDate(pharmacyId, endDate);
        announcement.setStartMillis(startTime);
        announcement.setExpirationMillis(endTime);
        JSONObject fileObject = jsonPromotion.optJSONObject("file");
        if (fileObject != null) {
          // The Icon file is preferred, and Logo is used only when Icon is absent.
          JSONObject iconObject = fileObject.optJSONObject("Icon");
          if (iconObject == null) {
            iconObject = fileObject.optJSONObject("Logo");
          }
          if (iconObject != null) {
            announcement.setIconUrl(JsonUtils.getStringOrDefault(iconObject, "publicURL", null));
          }
        }
        announcement.setDisplayHtml(JsonUtils.getStringOrDefault(jsonPromotion, "displayHTML", null));
        // Promotions are saved whether active or not, and the active flag is stored with them.
        announcement.setActive(isActive(jsonPromotion));
        PharmacyDao.updatePromotion(db, announcement);
      }
    } catch (JSONException e) {
      AppLogger.getInstance().warn("PharmacyInfoRequest", "Unable to parse promotions for : " +
          pharmacyId);
    }
  }

  /**
   * Saves the pharmacy-wide properties and the per-location properties of one package entry.
   */
  private void saveProperties(SQLiteDatabase db, String pharmacyId, JSONObject jsonRoot)
      throws JSONException {
    JSONArray array = jsonRoot.getJSONArray("properties");

    // Entries with the same locationId are merged into one PharmacyLocation2. Each setter runs
    // only when its key is present, so a later entry overrides only the keys it carries.
    Map<String, PharmacyLocation2> locationMap = new HashMap<>();
    PharmacyRecord record = new PharmacyRecord(pharmacyId);

    // The MOBL and INBX flags are read from the package entry itself before its properties are
    // walked.
    applyMobileFlag(jsonRoot, record);
    applyInboxFlag(jsonRoot, record);
    for (int i = 0; i < array.length(); i++) {
      JSONObject jsonProperty = array.getJSONObject(i);

      String locationId = JsonUtils.getStringOrDefault(jsonProperty, "locationId", null);
      // An entry with no locationId holds pharmacy-wide settings; only couponUrl and
      // phoneOnboarding are read from it before skipping to the next entry.
      if (TextUtils.isEmpty(locationId)) {

        String couponURL = JsonUtils.getStringOrDefault(jsonProperty, "couponUrl", null);
        if (!TextUtils.isEmpty(couponURL)) {
          record.setCouponUrl(couponURL);
        }

        Boolean showOnboarding = JsonUtils.getBooleanOrNull(jsonProperty, "phoneOnboarding", null);
        if (showOnboarding != null) {
          record.setPhoneOnboarding(showOnboarding);
        }
        continue;
      }
      // The first entry seen for a location creates its object; later entries reuse it.
      PharmacyLocation2 location = locationMap.get(locationId);
      if (location == null) {
        location = new PharmacyLocation2(pharmacyId, locationId);
      }

      Boolean enableScanning = JsonUtils.getBooleanOrNull(jsonProperty, "enableScanning", null);
      if (enableScanning != null) {
        location.setEnableScanning(enableScanning);
      }

      String barcodeScanMap = JsonUtils.getStringOrDefault(jsonProperty, "scanMap", null);
      if (!TextUtils.isEmpty(barcodeScanMap)) {
        location.setBarcodeScanMap(barcodeScanMap);
      }

      Boolean firstNameRequired =
          JsonUtils.getBooleanOrNull(jsonProperty, "firstnameRequired", null);
      if (firstNameRequired != null) {
        location.setFirstNameRequired(firstNameRequired);
      }

      Boolean deliveryOption =
          JsonUtils.getBooleanOrNull(jsonProperty, "allowsDeliveryOption", null);
      if (deliveryOption != null) {
        location.setAllowsDelivery(deliveryOption);
      }

      Boolean deliveryDetails =
          JsonUtils.getBooleanOrNull(jsonProperty, "allowsDeliveryDetails", null);
      if (deliveryDetails != null) {
        location.setAllowsDeliveryDetails(deliveryDetails);
      }

      Boolean mailOption = JsonUtils.getBooleanOrNull(jsonProperty, "allowsMailOption", null);
      if (mailOption != null) {
        location.setAllowsMail(mailOption);
      }

      Boolean pickupOption = JsonUtils.getBooleanOrNull(jsonProperty, "allowsPickupOption", null);
      if (pickupOption != null) {
        location.setAllowsPickup(pickupOption);
      }

      Boolean kioskOption = JsonUtils.getBooleanOrNull(jsonProperty, "allowsKioskOption", null);
      if (kioskOption != null) {
        location.setAllowsKiosk(kioskOption);
      }

      Boolean curbsideOption =
          JsonUtils.getBooleanOrNull(jsonProperty, "allowsCurbsideOption", null);
      if (curbsideOption != null) {
        location.setAllowsCurbside(curbsideOption);
      }

      Boolean commentsOption = JsonUtils.getBooleanOrNull(jsonProperty, "allowsComments", null);
      if (commentsOption != null) {
        location.setAllowsComments(commentsOption);
      }

      // The comment limit is read as an integer and is left unset when absent.
      Integer commentsLimit = JsonUtils.getIntOrNullWithLog(jsonProperty, "commentCharLimit", false);
      if (commentsLimit != null) {
        location.setCommentCharLimit(commentsLimit);
      }

      Boolean inboxCreateConversationButtonVisible = JsonUtils.getBooleanOrNull(jsonProperty, "PatientInitiatedConversationsEnabled", null);
      if (inboxCreateConversationButtonVisible != null) {
        location.setInboxCreateConversationEnabled(inboxCreateConversationButtonVisible);
      }

      Boolean inboxVisible = JsonUtils.getBooleanOrNull(jsonProperty, "InboxEnabled", null);
      if (inboxVisible != null) {
        location.setShowInbox(inboxVisible);
      }

      // Putting the object back is harmless for a reused location and required for a new one.
      locationMap.put(locationId, location);

    }

    // The record is written once after the loop, whether or not a pharmacy-wide entry set
    // anything, and then each merged location is written once.
    PharmacyDao.updatePharmacyProperty(db, record);
    Collection<PharmacyLocation2> locations = locationMap.values();
    for (PharmacyLocation2 location : locations) {
      PharmacyDao.updateLocationProperty(db, location);
    }
  }

  /**
   * Converts an ISO-style local timestamp, read as UTC, to epoch milliseconds, e.g.
   * 1970-01-01T00:01:00 gives 60000. Empty input returns null without logging; unparseable input
   * is logged and returns null.
   */
  private Long parseDate(String pharmacyId, String dateString) {
    Long time = null;
    if (TextUtils.isEmpty(dateString)) {
      return time;
    }
    try {
      // A new formatter is built per call, so no SimpleDateFormat instance is shared between
      // calls; parse ignores any text after the seconds.
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      Date startDate = format.parse(dateString);
      time = startDate.getTime();
    } catch (ParseException e) {
      AppLogger.getInstance().error("PharmacyInfoRequest",
          "Unable to parse time for : " + pharmacyId + " time: " + dateString);
    }
    return time;
  }

  //
  // Request
  //

  @Override
  protected boolean shouldAddAuth() {
    // Returning true asks the base request to attach auth to the config call.
    return true;
  }

  //
  // Response
  //

  @Override
  protected Boolean parseResponse(String jsonString) throws JSONException {
    JSONObject jsonRoot = new JSONObject(jsonString);

    String pharmacyId = JsonUtils.getRequiredString(jsonRoot, "id");

    // The upgrade check runs before any write, so a forced upgrade returns true and leaves the
    // stored configuration untouched.
    boolean forcedUpgrade = isForcedUpgrade(pharmacyId, jsonRoot);
    if (forcedUpgrade) {
      return forcedUpgrade;
    }

    SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
    String pharmacyName = JsonUtils.getRequiredString(jsonRoot, "name");

    Pharmacy pharmacy = new Pharmacy(pharmacyId);
    pharmacy.setPharmacyName(pharmacyName);

    // Pharmacy colors
    JSONObject jsonColor = jsonRoot.getJSONObject("color");
    // The color object is required, while each named color inside it may be missing and yields
    // null.
    pharmacy.setPrimaryColor(parseColor(pharmacyName, jsonColor, "Primary"));
    pharmacy.setSecondaryColor(parseColor(pharmacyName, jsonColor, "Secondary"));
    pharmacy.setFocusColor(parseColor(pharmacyName, jsonColor, "Focus"));
    pharmacy.setTitleColor(parseColor(pharmacyName, jsonColor, "Title"));

    // Logo picture
    JSONObject jsonPhoto = jsonRoot.getJSONObject("file");
    // The file object and its Logo object are required; only publicURL may be absent.
    JSONObject jsonLogo = jsonPhoto.getJSONObject("Logo");
    pharmacy.setLogoUrl(
        JsonUtils.getStringOrDefault(jsonLogo, "publicURL", null));

    // If savePackages throws, parsing stops here, so locations, promotions and the Pharmacy row
    // are not rewritten, though the package deletes may already have run.
    savePackages(db, pharmacyId, jsonRoot);
    saveLocations(db, pharmacyId, jsonRoot);
    savePromotions(db, pharmacyId, jsonRoot);

    // The Pharmacy row is written after its dependent data.
    PharmacyDao.savePharmacyForced(context, db, pharmacy);

    // The three loaders are reloaded only after all writes, so they read the new configuration.
    loaders.ProfileLoader.reload(context);
    acceptConsent.ConfigLoader.reload(context);
    loaders.PharmacyHolderLoader.reload(context);

    // This is false at this point, since the true case returned earlier.
    return forcedUpgrade;
  }
}
