/*
 * Reads the message consent flag from the "user" object of a service response, stores it on the
 * profile's session consent record in the inbox database, and then reloads profiles through
 * ProfileLoader.
 */
package api;

import android.content.Context;

import app.db.InboxDatabase;
import app.db.RxDatabaseHelper;
import loaders.ProfileLoader;
import app.model.Profile;
import app.model.ProfileConsent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores consent results
 */
public class ConsentHelper {

    /**
     * Saves the message consent of the returned user.
     */
    public static void saveMessageConsent(Context context, JSONObject obj, Profile profile) throws JSONException {
        // All three arguments must be non-null; otherwise nothing is written and no reload
        // happens.
        if (context == null || obj == null || profile == null) {
            return;
        }
        ProfileConsent user = profile.getSession();
        // getJSONObject throws JSONException when "user" is missing or is not an object, and a
        // missing or null flag is stored as false.
        boolean messageConsent = JsonUtils.getBooleanOrDefault(obj.getJSONObject("user"), "message_consent", false);
        user.setMessageConsent(messageConsent);
        InboxDatabase.updateInboxUser(RxDatabaseHelper.getInstance(context).getWritableDatabase(), user);

        ProfileLoader.reload(context);
    }

}
