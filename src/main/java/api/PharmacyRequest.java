/*
 * Base for requests tied to a pharmacy rather than a user; it supplies PharmacyId=<id> as the auth
 * token, or null when the id is null or empty.
 */
package api;

import android.content.Context;
import android.text.TextUtils;

public abstract class PharmacyRequest<T> extends JsonRequest<T> {

  protected String pharmacyId;

  public PharmacyRequest(Context context, int method, String url, String pharmacyId,
      ResponseListener<T> responseListener) {
    super(context, method, url, responseListener);
    this.pharmacyId = pharmacyId;
  }

  @Override
  protected String getAuthToken() {
    if (TextUtils.isEmpty(pharmacyId)) {
      return null;
    }
    return "PharmacyId" + "=" + pharmacyId;
  }
}
