/*
 * Sets a new password with an HTTP PUT to "user/password", sending the password together with a
 * code. It authenticates through the token-based parent with a pharmacy id and a token rather than
 * a signed-in account. The only result is the "success" flag: false throws ResponseParseException,
 * and true completes with no local changes.
 */
package api;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.pocketrx.family_drug20160922095111.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordUpdateRequest extends TokenizedRequest<Void> {

	private String password;
	private String code;

	public PasswordUpdateRequest(Context ctx, String pharmacyId,
			String fbToken, String password, String code,
			JsonRequest.ResponseListener<Void> listener) {
		super(ctx, Request.Method.PUT, Uri
				.parse(ctx.getString(R.string.rx_webservice_url)).buildUpon()
				.appendPath(ctx.getString(R.string.rx_api_version))
				.appendPath("user").appendPath("password").build().toString(),
				pharmacyId, fbToken, listener);

		this.password = password;
		this.code = code;
	}

	@Override
	protected JSONObject getJsonBody() throws JSONException {
		// Both values are put as given, with no emptiness check.
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("password", password);
		jsonObj.put("code", code);

		return jsonObj;
	}

	@Override
	protected Void parseResponse(String response)
			throws ResponseParseException, JSONException {
		// Check status
		JSONObject jsonObj = new JSONObject(response);

		boolean result = JsonUtils.getRequiredBoolean(jsonObj,
				"success");
		if (!result)
			throw new ResponseParseException("Update password unsuccessful");

		return null;
	}
}
