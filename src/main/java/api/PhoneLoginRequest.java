/*
 * Starts a phone-number login or sign-up at <service url>/<api version>/user/phone with just the
 * phone in the body. The reply is packed into an Option: label holds LoginSignupToken, visible
 * holds the effective verification-code flag, and enabled holds loginRequired.
 */
package api;

import android.content.Context;
import android.net.Uri;

import app.model.Option;

import com.pocketrx.family_drug20160922095111.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneLoginRequest extends PharmacyRequest<Option> {
    private String phone;

    public PhoneLoginRequest(Context context, String pharmacyId, String phone, JsonRequest.ResponseListener<Option> listener) {
        super(context, 1, Uri.parse(context.getString(R.string.rx_webservice_url)).buildUpon()
              .appendPath(context.getString(R.string.rx_api_version))
              .appendPath("user")
              .appendPath("phone")
              .build()
              .toString(),
              pharmacyId,
              listener);
        this.phone = phone;
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        JSONObject body = new JSONObject();
        body.put("phone", phone);
        return body;
    }

    @Override
    protected Option parseResponse(String response) throws JSONException {
        JSONObject rootNode = new JSONObject(response);
        String message = JsonUtils.getRequiredString(rootNode, "LoginSignupToken");
        boolean verify = JsonUtils.getBooleanOrDefault(rootNode, "verificationCodeRequired", true);
        boolean loginName = JsonUtils.getBooleanOrDefault(rootNode, "loginRequired", false);
        // A required login overrides verification: loginRequired true forces visible to false
        // whatever verificationCodeRequired says. With neither field present, the result is
        // visible true and enabled false.
        verify = !loginName && verify;
        Option option = new Option();
        option.setLabel(message);
        option.setVisible(verify);
        option.setEnabled(loginName);
        return option;
    }
}
