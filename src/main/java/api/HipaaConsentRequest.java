/*
 * Records the user's acceptance of a HIPAA consent by POSTing the consent identifier, with accept
 * set to true, to "user/consent/hipaa". parseResponse checks the server's "result" flag. Only when
 * it is true does it clear the account's prompt flag, save the account and notify ProfileLoader,
 * so the prompt is cleared only after the server confirms.
 */
package api;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.android.volley.Request;
import com.pocketrx.family_drug20160922095111.R;

import loaders.ProfileLoader;
import app.db.RxDatabaseHelper;
import app.db.RxDatabaseQueries;
import app.model.Account2;

import org.json.JSONException;
import org.json.JSONObject;

public class HipaaConsentRequest extends AuthenticatedRequest<Void> {

    private Account2 user;
    private String consentId;

    public HipaaConsentRequest(Activity ctx, Account2 user, String consentId,
            JsonRequest.ResponseListener<Void> listener) {
        super(ctx, Request.Method.POST, Uri.parse(ctx.getString(R.string.rx_webservice_url)).
                buildUpon()
                .appendPath(ctx.getString(R.string.rx_api_version))
                .appendPath("user")
                .appendPath("consent")
                .appendPath("hipaa")
                .build()
                .toString(), user, listener);

        this.user = user;
        this.consentId = consentId;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        JSONObject jsonObj = new JSONObject();

        // The body always says accept=true; nothing in this request declines consent.
        jsonObj.put("userConsentIdentifier", consentId);
        jsonObj.put("accept", true);

        return jsonObj;
    }

    @Override
    protected Void parseResponse(String response) throws ResponseParseException,
            JSONException {
        JSONObject jsonObj = new JSONObject(response);

        boolean result = JsonUtils.getRequiredBoolean(jsonObj, "result");
        // A false result throws before any local change, so the prompt flag stays set both in
        // memory and on disk.
        if (!result) {
            throw new ResponseParseException("Accept Hippa unsuccessful");
        }
        // The flag is changed on the same account object that was passed in, and then that object
        // is persisted.
        user.setPromptHipaaConsent(Boolean.FALSE);

        RxDatabaseHelper helper = RxDatabaseHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        RxDatabaseQueries.saveAccount(db, user);

        ProfileLoader.notifyChanged(context);

        return null;
    }
}
