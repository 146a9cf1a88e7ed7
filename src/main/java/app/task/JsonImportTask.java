/*
 * Reads every pharmacy.json file under the cache folder and every reminders.json file under the
 * files folder, walking each tree recursively, and writes their contents into the database through
 * the DAOs. A pharmacy import also pulls the default location, terms acceptance and a registered
 * user from the "preferences" shared preferences. The reminder import ends by scheduling dose and
 * refill alarms for every stored reminder. doInBackground drives both imports on one writable
 * database and then reloads the profile. Parse errors are swallowed, so a bad file keeps whatever
 * was saved before the error.
 */
package app.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.reminder.RxAlarmReceiver;

import app.db.NewsReminderDao;
import app.db.PharmacyDao;
import app.db.RxDatabaseHelper;
import app.db.RxDatabaseQueries;

import loaders.ProfileLoader;

import app.model.Account2;
import app.model.Pharmacy;
import app.model.Reminder2;

import app.ui.AppUtils;

import api.JsonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Imports pharmacy, account and reminder data from JSON files in the cache and files folders.
 */
public class JsonImportTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    /**
     * Holds the account most recently saved by importRegisteredUser.
     */
    private Account2 user;

    public JsonImportTask(Context aContext)
    {
        context = aContext.getApplicationContext();
    }

    /**
     * Recurses through directories and imports only files named exactly pharmacy.json. The whole
     * file is read into one string, with a newline after each line, before it is parsed. An
     * IOException stops the walk and propagates to doInBackground.
     */
    private void importPharmacyFiles(SQLiteDatabase aDatabase, File aFile) throws IOException
    {
        if (aFile.isDirectory())
        {
            for (String filename : aFile.list())
            {
                importPharmacyFiles(aDatabase, new File(aFile, filename));
            }
        }
        else if ("pharmacy.json".equals(aFile.getName()))
        {
            FileInputStream fileInputStream = new FileInputStream(aFile);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            try
            {
                StringBuilder jsonBuilder = new StringBuilder();
                String line;

                while ((line = bufferedReader.readLine()) != null)
                {
                    jsonBuilder.append(line);
                    jsonBuilder.append("\n");
                }

                importPharmacyJson(aDatabase, jsonBuilder.toString());
            }
            finally
            {
                inputStreamReader.close();
                bufferedReader.close();
                fileInputStream.close();
            }
        }
    }

    /**
     * Same recursive walk as importPharmacyFiles, but for files named reminders.json; each
     * matching file is parsed, and alarms are scheduled, inside importReminderJson.
     */
    private void importReminderFiles(SQLiteDatabase aDatabase, File aFile) throws IOException
    {
        if (aFile.isDirectory())
        {
            for (String filename : aFile.list())
            {
                importReminderFiles(aDatabase, new File(aFile, filename));
            }
        }
        else if ("reminders.json".equals(aFile.getName()))
        {
            FileInputStream fileInputStream = new FileInputStream(aFile);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            try
            {
                StringBuilder jsonBuilder = new StringBuilder();
                String line;

                while ((line = bufferedReader.readLine()) != null)
                {
                    jsonBuilder.append(line);
                    jsonBuilder.append("\n");
                }

                importReminderJson(aDatabase, jsonBuilder.toString());
            }
            finally
            {
                inputStreamReader.close();
                bufferedReader.close();
                fileInputStream.close();
            }
        }
    }

    /**
     * Builds an Account2 from the stored registered-user JSON and saves it for the given pharmacy.
     * Nothing is saved if either input is empty, if accountDetails is missing (the JSONException
     * is caught), or if the user token or account identifier is empty.
     */
    private void importRegisteredUser(SQLiteDatabase aDatabase, String aPharmacyId,
                                      String aRegisteredUserJson) {
        if (TextUtils.isEmpty(aRegisteredUserJson) || TextUtils.isEmpty(aPharmacyId)) {
            return;
        }

        try {
            JSONObject userJson = new JSONObject(aRegisteredUserJson);

            String userToken = JsonUtils.getStringOrDefault(userJson, "UserToken", null);

            JSONObject accountDetails = userJson.getJSONObject("accountDetails");
            String accountId = JsonUtils.getRequiredString(accountDetails, "accountIdentifier");

            if (TextUtils.isEmpty(userToken) || TextUtils.isEmpty(accountId)) {
                return;
            }

            String email = JsonUtils.getStringOrDefault(userJson, "email", null);
            // Absent flags default to prompting for HIPAA consent and to an unverified email.
            boolean promptHipaaConsent = JsonUtils.getBooleanOrDefault(userJson, "promptHipaaConsent", true);
            boolean emailVerified = JsonUtils.getBooleanOrDefault(userJson, "userEmailAddressVerified", false);

            Account2 account = new Account2(aPharmacyId, accountId);
            account.setUserToken(userToken);
            account.setEmail(email);
            account.setPromptHipaaConsent(promptHipaaConsent);
            account.setEmailVerified(emailVerified);

            RxDatabaseQueries.saveAccount(aDatabase, account);
            user = account;
        } catch (JSONException e) {
        }
    }

    /**
     * Only the top-level identifier field of the file is read to create the Pharmacy; the rest of
     * its state comes from shared preferences.
     */
    private void importPharmacyJson(SQLiteDatabase aDatabase, String aJson)
    {
        if (TextUtils.isEmpty(aJson))
        {
            return;
        }

        try
        {
            JSONObject jsonObject = new JSONObject(aJson);
            String pharmacyId = JsonUtils.getStringOrDefault(jsonObject, "identifier", null);

            if (TextUtils.isEmpty(pharmacyId))
            {
                return;
            }

            Pharmacy pharmacy = new Pharmacy(pharmacyId);
            SharedPreferences sharedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
            String defaultLocationId = sharedPreferences.getString("preferred_locations", null);
            boolean acceptedTOS = sharedPreferences.getBoolean("terms_accepted", false);

            // A value containing a comma is not used as the default: "12" would be set, while
            // "12,15" is skipped and leaves the default unset.
            if (!TextUtils.isEmpty(defaultLocationId) && !defaultLocationId.contains(","))
            {
                pharmacy.setDefaultLocationId(defaultLocationId);
            }

            pharmacy.setAcceptedTermsOfService(acceptedTOS);
            // The pharmacy is saved before the account import, and any JSON error before this
            // point skips both of them.
            PharmacyDao.savePharmacy(context, aDatabase, pharmacy);
            importRegisteredUser(aDatabase, pharmacyId,
                    sharedPreferences.getString("registered_user", null));

        }
        catch (JSONException e)
        {
        }
    }

    /**
     * Parses a top-level reminders array. Each entry's Title becomes both the dose and the refill
     * message, and each Schedule entry adds one dose slot at Hour:Minute. Each reminder is saved
     * as soon as it is built, so a JSONException in a later entry, such as a missing Schedule
     * array, stops the loop but keeps the earlier reminders.
     */
    private void importReminderJson(SQLiteDatabase aDatabase, String aJson)
    {
        if (TextUtils.isEmpty(aJson))
        {
            return;
        }

        try
        {
            JSONObject jsonObject = new JSONObject(aJson);
            JSONArray jsonArray = jsonObject.getJSONArray("reminders");

            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject reminderJson = jsonArray.getJSONObject(i);
                String messageText = JsonUtils.getRequiredString(reminderJson, "Title");

                Reminder2 reminder = new Reminder2();
                reminder.setDoseMessage(messageText);
                reminder.setRefillMessage(messageText);

                JSONArray doseScheduleJsonArray = reminderJson.getJSONArray("Schedule");
                for (int j = 0; j < doseScheduleJsonArray.length(); j++)
                {
                    JSONObject doseJson = doseScheduleJsonArray.getJSONObject(j);
                    int hour = JsonUtils.getRequiredInt(doseJson, "Hour");
                    int minute = JsonUtils.getRequiredInt(doseJson, "Minute");
                    reminder.addDoseSlot(hour, minute);
                }

                // Missing or invalid refill data leaves the refill reminder disabled
                boolean isEnabled;
                try {
                    JSONObject refillJson = reminderJson.getJSONObject("Refill");
                    isEnabled = JsonUtils.getRequiredBoolean(refillJson, "IsEnabled");
                    int hourTime = JsonUtils.getRequiredInt(refillJson, "Hour");
                    int minuteTime = JsonUtils.getRequiredInt(refillJson, "Minute");
                    int year = JsonUtils.getRequiredInt(refillJson, "Year");
                    int month = JsonUtils.getRequiredInt(refillJson, "Month");
                    int day = JsonUtils.getRequiredInt(refillJson, "Day");
                    int daysBefore = JsonUtils.getRequiredInt(refillJson, "DaysBefore");
                    int dosesPerRefill = JsonUtils.getRequiredInt(refillJson, "DosesPerRefill");

                    // Starts from the current time and replaces only the date, so the stored start
                    // keeps today's time of day; the refill trigger time is set separately.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                    // Calendar months are zero-based, so a JSON Month of 3 (March) becomes 2.
                    calendar.set(Calendar.MONTH, month - 1);
                    calendar.set(Calendar.YEAR, year);
                    reminder.setRefillStartTimeMillis(calendar.getTimeInMillis());
                    reminder.setRefillTriggerTime(hourTime, minuteTime);

                    reminder.setRemindDaysBeforeRefill(daysBefore);
                    reminder.setDosePerRefill(dosesPerRefill);
                } catch (JSONException e) {
                    isEnabled = false;
                }
                // Refill times and counts are set only after all eight fields have been read, so a
                // partial Refill object changes nothing but this flag.
                reminder.setRefillActive(isEnabled);

                NewsReminderDao.saveReminder(context, aDatabase, reminder);

                reminder.getDoseSlots();
            }
        }
        catch (JSONException e)
        {
        }

        // Runs even after a parse error and reads back every reminder in the database, not just
        // the ones just imported, scheduling a dose alarm and a refill alarm for each; with no
        // reminders, nothing is scheduled.
        ArrayList<Reminder2> reminders = NewsReminderDao.getReminders(aDatabase);
        if (!AppUtils.isEmptyCollection(reminders))
        {
            for (Reminder2 reminder : reminders)
            {
                RxAlarmReceiver.scheduleDoseAlarm(context, reminder);
                RxAlarmReceiver.scheduleRefillAlarm(context, reminder);
            }
        }
    }

    @Override
    protected Void doInBackground(Void... voids)
    {
        File cacheFolder = context.getCacheDir();
        File filesFolder = context.getFilesDir();

        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        try
        {
            // The pharmacy import runs first; an IOException there skips the reminder import, and
            // in either case the profile is reloaded afterwards.
            importPharmacyFiles(db, cacheFolder);
            importReminderFiles(db, filesFolder);
        }
        catch (IOException e)
        {
        }

        ProfileLoader.load(context);

        return null;
    }
}
