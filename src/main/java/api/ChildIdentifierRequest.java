/*
 * Lets a login request also carry a parent identifier, which goes into the JSON body only when
 * non-empty, and switches off shouldRefreshData for this kind of login.
 */
package api;

import android.app.Activity;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChildIdentifierRequest extends LoginRequest {
    private String parentIdentifier;

    public ChildIdentifierRequest(Activity activity, String email, String password, String childIdentifier, String parentIdentifier, ResponseListenerAdapter<Void> responseListener) {
        super(activity, 1, email, password, childIdentifier, responseListener);
        this.parentIdentifier = parentIdentifier;
    }

    @Override
    protected void addExtraFields(JSONObject jsonBody) throws JSONException {
        // The base fields are written first, so this subclass only adds to the body LoginRequest
        // builds.
        super.addExtraFields(jsonBody);
        // TextUtils.isEmpty is true for both null and "", so in either case the key is left out of
        // the body.
        if (!TextUtils.isEmpty(parentIdentifier))
            jsonBody.put("parentIdentifier", parentIdentifier);
    }

    @Override
    protected boolean shouldRefreshData() {
        return false;
    }

}
