/*
 * Sends a new address through AddressRequest, passing 1 as the method argument, then reads the
 * address id the server assigned from the reply and stores it on the same Address object the
 * caller passed in.
 */
package api;

import android.app.Activity;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.Account2;
import app.model.Address;

public class AddAddressRequest extends AddressRequest {

  public AddAddressRequest(Activity activity, Account2 account, Address address,
      JsonRequest.ResponseListener<Void> listener) {
    super(activity, 1, account, address, listener);
  }

  @Override
  protected void handleResponse(String jsonString) throws RequestException, JSONException {
    JSONObject jsonObject = new JSONObject(jsonString);
    final String newAddressId = JsonUtils.getRequiredString(jsonObject, "addressIdentifier");
    // A null or empty id raises RequestException, so setAddressId only ever receives a non-empty
    // id.
    if (TextUtils.isEmpty(newAddressId)) {
      throw new RequestException("Unable to parse address id");
    }

    address.setAddressId(newAddressId);
  }
}
