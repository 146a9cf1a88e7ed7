/*
 * Extends the pharmacy auth token with a login/signup token when both are present. getAuthToken
 * builds on the token from PharmacyRequest and appends the second token as an extra field.
 */
package api;

import android.content.Context;
import android.text.TextUtils;

public abstract class TokenizedRequest<T> extends PharmacyRequest<T> {

    private String loginSignupToken;

    public TokenizedRequest(Context context, int method, String url, String pharmacyId, String loginSignupToken, JsonRequest.ResponseListener<T> listener) {
        super(context, method, url, pharmacyId, listener);
        this.loginSignupToken = loginSignupToken;
    }

    @Override
    protected String getAuthToken() {
        String pharmacyToken = super.getAuthToken();
        // Example: pharmacy token "P" and login token "L" give "P,LoginSignupToken=L"; if either
        // is null or empty, the pharmacy token is returned unchanged.
        if (TextUtils.isEmpty(pharmacyToken) || TextUtils.isEmpty(loginSignupToken)) {
            return pharmacyToken;
        }

        // The += only changes the local variable, and its result is returned directly.
        return pharmacyToken += ",LoginSignupToken=" + loginSignupToken;
    }
}
