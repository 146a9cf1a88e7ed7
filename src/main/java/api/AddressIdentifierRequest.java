/*
 * Sends an existing address with an HTTP PUT to the endpoint that AddressRequest builds. It also
 * adds the address identifier to the shared body so the server can tell which stored address to
 * change.
 */
package api;

import android.app.Activity;
import android.text.TextUtils;

import app.model.Account2;
import app.model.Address;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressIdentifierRequest extends AddressRequest {

    public AddressIdentifierRequest(Activity ctx, Account2 user,
            Address address, JsonRequest.ResponseListener<Void> listener) {
        super(ctx, Method.PUT, user, address, listener);
    }

    @Override
    protected void addExtraFields(JSONObject jsonObj) throws JSONException {
        String addressId = address.getAddressId();
        if (!TextUtils.isEmpty(addressId)) {
            jsonObj.put("addressIdentifier", addressId);
        }
    }
}
