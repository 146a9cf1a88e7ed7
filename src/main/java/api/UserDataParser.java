/*
 * Parses a user reply into the local SQLite database. parseUser checks the success flag, then
 * updates or creates the Account2 with its token, contact details and verification flags, and
 * saves it. It then replaces the account's profiles, their nested medications and its addresses,
 * and reloads the profile loader. Profiles and addresses are cleared only once their array is
 * present, and a malformed entry is skipped silently instead of failing the reply. parseDate and
 * parseRefillCount turn optional strings into nullable values.
 */
package api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.db.RxDatabaseHelper;
import app.db.RxDatabaseQueries;
import app.model.Account2;
import app.model.Address;
import app.model.Prescription;
import app.model.Profile;
import app.telemetry.AppLogger;

public class UserDataParser {

  private static void saveAddresses(SQLiteDatabase db, Account2 account, JSONObject jsonObject) {
    try {
      // Addresses are deleted only after the array is found, so a reply without addresses keeps
      // the stored ones.
      JSONArray jsonArray = jsonObject.getJSONArray("addresses");
      RxDatabaseQueries.deleteAddressesForAccount(db, account);
      for (int i = 0; i < jsonArray.length(); i++) {
        try {
          JSONObject jsonAddress = jsonArray.getJSONObject(i);
          // Required
          String addressId = JsonUtils.getRequiredString(jsonAddress, "addressIdentifier");

          // Address
          Address address = new Address(account.getAccountId());
          // Each address is owned by the account id; an entry missing address1, city, state or
          // postalCode throws and is skipped.
          address.setAddressId(addressId);
          address.setAddressName(JsonUtils.getStringOrDefault(jsonAddress, "addressName", null));
          address.setAddressLine1(JsonUtils.getRequiredString(jsonAddress, "address1"));
          address.setAddressLine2(JsonUtils.getStringOrDefault(jsonAddress, "address2", null));
          address.setCity(JsonUtils.getRequiredString(jsonAddress, "city"));
          address.setState(JsonUtils.getRequiredString(jsonAddress, "state"));
          address.setZipCode(JsonUtils.getRequiredString(jsonAddress, "postalCode"));

          RxDatabaseQueries.saveAddress(db, address);
        } catch (JSONException er) {
          // Skip address
        }
      }
    } catch (JSONException e) {
      // Do nothing
    }
  }

  /**
   * Deletes nothing itself, because saveProfiles has already cleared the account's medications
   * before calling this once per profile; an empty profile id returns early.
   */
  private static void saveMedications(SQLiteDatabase db, Account2 account, String profileId,
      JSONObject jsonProfile) {
    if (TextUtils.isEmpty(profileId)) {
      return;
    }

    try {
      // A profile without a medicationList simply saves no medications.
      JSONArray jsonArray = jsonProfile.getJSONArray("medicationList");
      for (int i = 0; i < jsonArray.length(); i++) {
        try {
          JSONObject jsonMedication = jsonArray.getJSONObject(i);
          // Required
          String medicationId =
              JsonUtils.getRequiredString(jsonMedication, "medicationListMedicationIdentifier");

          // rxName defaults to empty, the refill date and count may end up null, and the
          // medication id and rxNumber are read with getRequiredString.
          String rxName = JsonUtils.getStringOrEmpty(jsonMedication, "rxName");
          String rxNumber = JsonUtils.getRequiredString(jsonMedication, "rxNumber");

          String lastRefillDate =
              JsonUtils.getStringOrDefault(jsonMedication, "lastRefilledDate", null);
          String refillsLeft =
              JsonUtils.getStringOrDefault(jsonMedication, "remainingRefills", null);

          Prescription prescription = new Prescription(account.getAccountId());

          prescription.setProfileId(profileId);
          prescription.setMedicationId(medicationId);
          prescription.setRxName(rxName);
          prescription.setRxNumber(rxNumber);
          prescription.setLastRefilledMillis(parseDate(lastRefillDate));
          prescription.setNumberOfRefillsLeft(parseRefillCount(refillsLeft));

          RxDatabaseQueries.saveMedication(db, prescription);
        } catch (JSONException er) {
          // Skip medication
        }
      }
    } catch (JSONException e) {
      // Do nothing
    }
  }

  /**
   * Turns a refill count string into an Integer, e.g. "3" gives 3. Null or empty gives null
   * silently, and non-numeric text such as "n/a" is logged and gives null.
   */
  private static Integer parseRefillCount(String refillsLeft) {
    if (!TextUtils.isEmpty(refillsLeft)) {
      try {
        return Integer.parseInt(refillsLeft);
      } catch (NumberFormatException e) {
        AppLogger.getInstance().error("UserDataParser",
            "Unable to parse number of refills left: " + refillsLeft);
      }
    }
    return null;
  }

  private static void saveProfiles(SQLiteDatabase db, Account2 account, JSONObject jsonObject) {
    try {
      // Both deletes run only once the profiles array exists, and medications are cleared here
      // because saveMedications never deletes.
      JSONArray jsonArray = jsonObject.getJSONArray("profiles");
      RxDatabaseQueries.deleteProfilesForAccount(db, account);
      RxDatabaseQueries.deleteMedicationsForAccount(db, account);
      for (int i = 0; i < jsonArray.length(); i++) {
        try {
          JSONObject jsonProfile = jsonArray.getJSONObject(i);
          // Required
          String id = JsonUtils.getRequiredString(jsonProfile, "patientProfileIdentifier");
          // Medications are saved before the patient object is read, so a profile missing patient
          // keeps its medications but gets no profile row.
          saveMedications(db, account, id, jsonProfile);

          // Profile
          Profile p = new Profile(account.getAccountId(), id);
          JSONObject jsonPatient = jsonProfile.getJSONObject("patient");

          p.setFirstName(JsonUtils.getStringOrDefault(jsonPatient, "firstName", null));
          p.setLastName(JsonUtils.getStringOrDefault(jsonPatient, "lastName", null));
          p.setDateOfBirth(JsonUtils.getStringOrDefault(jsonPatient, "dateOfBirth", null));
          p.setPhone(JsonUtils.getStringOrDefault(jsonPatient, "phoneNumber", null));
          p.setDefaultDeliveryType(JsonUtils.getStringOrDefault(jsonPatient, "defaultDeliveryType", null));
          p.setDefaultLocationId(JsonUtils.getStringOrDefault(jsonPatient, "defaultLocationIdentifier", null));
          p.setDefaultAddressId(JsonUtils.getStringOrDefault(jsonPatient, "defaultAddressIdentifier", null));
          // The verified flag is taken from the reply only when the profile has a non-empty phone;
          // otherwise it is stored as false.
          boolean phoneVerified = false;
          if (!TextUtils.isEmpty(p.getPhone())) {
            phoneVerified =
                JsonUtils.getBooleanOrDefault(jsonPatient, "phoneNumberVerified", false);
          }
          p.setPhoneVerified(phoneVerified);

          RxDatabaseQueries.saveProfile(db, p);
        } catch (JSONException er) {
          // Skip Profile
        }
      }
    } catch (JSONException e) {
      // Do nothing
    }
  }

  /**
   * Same UTC yyyy-MM-dd'T'HH:mm:ss parsing as in PharmacyInfoRequest: empty input gives null, an
   * unparseable value is logged and gives null.
   */
  private static Long parseDate(String dateString) {
    Long time = null;
    if (TextUtils.isEmpty(dateString)) {
      return time;
    }
    try {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      Date startDate = format.parse(dateString);
      time = startDate.getTime();
    } catch (ParseException e) {
      AppLogger.getInstance().error("UserDataParser", "Unable to parse time: " + dateString);
    }
    return time;
  }

  public static void parseUser(Context context, String responseString, Account2 account,
      String pharmacyId, String email, String phone, boolean syncLogout) throws RequestException,
      JSONException {
    JSONObject jsonRoot = new JSONObject(responseString);
    // A false success flag raises RequestException before anything is written.
    boolean success = JsonUtils.getRequiredBoolean(jsonRoot, "success");
    if (!success) {
      throw new RequestException("User request unsuccessful");
    }

    // With syncLogout the token may be absent, and the account's existing token is then kept
    // because setUserToken only runs on a non-empty value.
    String userToken = syncLogout
        ? JsonUtils.getStringOrDefault(jsonRoot, "UserToken", null)
        : JsonUtils.getRequiredString(jsonRoot, "UserToken");

    JSONObject jsonAccount = jsonRoot.getJSONObject("accountDetails");

    String accountId = JsonUtils.getRequiredString(jsonAccount, "accountIdentifier");
    // The HIPAA and verification flags are read from the root object, not from accountDetails, and
    // the verification flags default to false.
    boolean promptHipaa = JsonUtils.getRequiredBoolean(jsonRoot, "promptHipaaConsent");
    boolean emailVerified = JsonUtils.getBooleanOrDefault(jsonRoot, "userEmailAddressVerified", false);
    boolean phoneVerified = JsonUtils.getBooleanOrDefault(jsonRoot, "userPhoneVerified", false);

    String newEmail = JsonUtils.getStringOrDefault(jsonRoot, "userEmailAddress", null);
    String newPhone = JsonUtils.getStringOrDefault(jsonRoot, "userPhone", null);

    // Reply values replace the caller's email and phone only when non-empty, and only non-empty
    // results are copied onto the account.
    if (!TextUtils.isEmpty(newPhone)) {
      phone = newPhone;
    }

    if (!TextUtils.isEmpty(newEmail)) {
      email = newEmail;
    }

    // A null account creates a new one from the pharmacy id and the reply's account id; a passed
    // account keeps its own id.
    if (account == null) {
      account = new Account2(pharmacyId, accountId);
    }

    if (!TextUtils.isEmpty(userToken)) {
      account.setUserToken(userToken);
    }

    if (!TextUtils.isEmpty(email)) {
      account.setEmail(email);
    }

    if (!TextUtils.isEmpty(phone)) {
      account.setPhone(phone);
    }

    account.setPromptHipaaConsent(promptHipaa);
    account.setEmailVerified(emailVerified);
    account.setPhoneVerified(phoneVerified);

    SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();

    // The account row is saved first; profiles and addresses are then written with this account's
    // id.
    RxDatabaseQueries.saveAccount(db, account);
    saveProfiles(db, account, jsonAccount);
    saveAddresses(db, account, jsonAccount);

    // Reloaded once after all writes so profile views see the replaced rows.
    loaders.ProfileLoader.reload(context);
  }
}
