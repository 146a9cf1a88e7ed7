/*
 * Account request that adds refresh_profiles with the value 1 or 0 to the base URL, defaulting to
 * 1; once markRefreshed is called, shouldSkipUpdate returns true.
 */
package api;

import android.app.Activity;
import android.net.Uri;

import app.model.Account2;

public class ProfilesRefreshRequest extends LoginRequest {

  /**
   * Starts false and is set only by markRefreshed; nothing resets it.
   */
  private boolean refreshed = false;
  private String refreshProfiles;

  public ProfilesRefreshRequest(Activity activity, Account2 account, ResponseListener<Void> listener) {
    this(activity, account, listener, true);
  }

  public ProfilesRefreshRequest(Activity activity, Account2 account, ResponseListener<Void> listener,
      boolean refreshProfiles) {
    super(activity, 0, account, listener);
    this.refreshProfiles = refreshProfiles ? "1" : "0";
  }

  @Override
  protected Uri.Builder buildUrlBuilder() {
    Uri.Builder builder = super.buildUrlBuilder();
    builder.appendQueryParameter("refresh_profiles", refreshProfiles);
    return builder;
  }

  @Override
  protected boolean shouldSkipUpdate() {
    return refreshed;
  }

  public void markRefreshed() {
    refreshed = true;
  }
}
