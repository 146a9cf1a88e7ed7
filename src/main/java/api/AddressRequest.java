/*
 * Base for requests that send one address to the user's address endpoint and then store that same
 * address locally. The constructor fixes the URL as the web-service root, the API version and
 * "user/address"; subclasses choose the HTTP method. getJsonBody turns the address into JSON and
 * then calls addExtraFields so subclasses can add their own keys. parseResponse runs
 * handleResponse first, saves the address to the database and then tells ProfileLoader its data
 * changed.
 */
package api;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.pocketrx.family_drug20160922095111.R;

import loaders.ProfileLoader;
import app.db.RxDatabaseHelper;
import app.db.RxDatabaseQueries;
import app.model.Account2;
import app.model.Address;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AddressRequest extends AuthenticatedRequest<Void> {

    protected Address address;

    public AddressRequest(Activity ctx, int method, Account2 user,
            Address address, JsonRequest.ResponseListener<Void> listener) {
        super(ctx, method, Uri.parse(ctx.getString(R.string.rx_webservice_url))
                .buildUpon()
                .appendPath(ctx.getString(R.string.rx_api_version))
                .appendPath("user")
                .appendPath("address")
                .build().toString(), user, listener);
        this.address = address;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // With no address the body is null, so the request carries no JSON.
        if (null == address) {
            return null;
        }

        JSONObject jsonObj = new JSONObject();

        // Each field is put only when it is non-empty, so blank values are left out of the body
        // rather than sent as empty strings.
        String addressName = address.getAddressName();
        if (!TextUtils.isEmpty(addressName)) {
            jsonObj.put("addressName", addressName);
        }

        String addressLine1 = address.getAddressLine1();
        if (!TextUtils.isEmpty(addressLine1)) {
            jsonObj.put("address1", addressLine1);
        }

        String addressLine2 = address.getAddressLine2();
        if (!TextUtils.isEmpty(addressLine2)) {
            jsonObj.put("address2", addressLine2);
        }

        String city = address.getCity();
        if (!TextUtils.isEmpty(city)) {
            jsonObj.put("city", city);
        }

        String state = address.getState();
        if (!TextUtils.isEmpty(state)) {
            jsonObj.put("state", state);
        }

        String zipCode = address.getZipCode();
        if (!TextUtils.isEmpty(zipCode)) {
            // The model's zip code goes out under the key "postalCode".
            jsonObj.put("postalCode", zipCode);
        }

        // The hook runs after the shared fields, so a subclass can add keys beside them.
        addExtraFields(jsonObj);

        return jsonObj;
    }

    protected void addExtraFields(JSONObject jsonObj) throws JSONException {
    }

    @Override
    protected Void parseResponse(String response) throws ResponseParseException,
            JSONException {
        // handleResponse runs before the save. A subclass that throws from it stops the address
        // from being written and ProfileLoader from being notified.
        handleResponse(response);

        RxDatabaseHelper helper = RxDatabaseHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // The stored copy is the address that was sent, not anything read from the response.
        RxDatabaseQueries.saveAddress(db, address);

        ProfileLoader.notifyChanged(context);
        return null;
    }

    protected void handleResponse(String response) throws ResponseParseException,
            JSONException {
    }
}
