/*
 * Confirms an email address by sending its emailToken for the signed-in account, then records the
 * verified state locally. On success, the shared Account2 object is marked verified, written back
 * with saveAccount, and ProfileLoader is notified. The flag is set before the save so the stored
 * row includes it.
 */
package api;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import loaders.ProfileLoader;

import app.db.RxDatabaseHelper;
import app.db.RxDatabaseQueries;
import app.model.Account2;

import com.pocketrx.family_drug20160922095111.R;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyEmailRequest extends AuthenticatedRequest<Void> {
    private Account2 session3;
    private String emailToken;

    public VerifyEmailRequest(Activity context, Account2 session, String emailToken, JsonRequest.ResponseListener<Void> listener) {
        super(context, 7, Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
              .appendPath(context.getString(R.string.rx_api_version))
              .appendPath("user")
              .appendPath("email")
              .build()
              .toString(),
              session,
              listener);
        this.session3 = session;
        this.emailToken = emailToken;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("emailToken", emailToken);
        return json;
    }

    @Override
    protected Void parseResponse(String response) throws ResponseParseException, JSONException {
        JSONObject jsonNode = new JSONObject(response);
        // A false flag fails the request before any local state changes.
        if (!JsonUtils.getRequiredBoolean(jsonNode, "success")) throw new ResponseParseException("Verify unsuccessful");

        // Save email verification
        session3.setEmailVerified(true);
        RxDatabaseHelper rxDatabaseHelper = RxDatabaseHelper.getInstance(this.context);
        SQLiteDatabase db = rxDatabaseHelper.getWritableDatabase();
        RxDatabaseQueries.saveAccount(db, session3);
        ProfileLoader.notifyChanged(context);
        return null;
    }
}
