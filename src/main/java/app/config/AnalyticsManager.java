package app.config;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.model.PharmacyRecord;
import navigation.NotificationHelper;

/**
 * The pharmacy's feature flags, taken from its stored config (PharmacyRecord, saved by
 * PharmacyInfoRequest), and the one-time push set-up for the chosen pharmacy. The last config is
 * kept in preferences, so the flags hold from the start of the process.
 */
public class AnalyticsManager {
    private static final String PREFS_NAME = "PharmacyConfig";
    private static final String KEY_PHONE_ONBOARDING = "PhoneOnboarding";
    private static final String KEY_SHOW_INBOX = "ShowInbox";
    private static final String KEY_SETUP_PHARMACY_ID = "SetupPharmacyId";

    private static AnalyticsManager instance;

    private volatile PharmacyRecord record;
    private volatile boolean phoneOnboarding;
    private volatile boolean showInbox;
    private SharedPreferences prefs;

    public static synchronized AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void initialize(Application application) {
        prefs = getPrefs(application);
        phoneOnboarding = prefs.getBoolean(KEY_PHONE_ONBOARDING, false);
        showInbox = prefs.getBoolean(KEY_SHOW_INBOX, false);
    }

    /**
     * The current pharmacy's record; null clears the flags until a config is set again.
     */
    public void setPharmacyRecord(PharmacyRecord record) {
        this.record = record;
        phoneOnboarding = record != null && record.isPhoneOnboarding();
        showInbox = record != null && record.isShowInbox();
    }

    /**
     * Sets the config's phone-onboarding flag and keeps the flags for the next start.
     */
    public void setConfig(boolean phoneOnboarding) {
        this.phoneOnboarding = phoneOnboarding;
        if (prefs != null) {
            prefs.edit()
                    .putBoolean(KEY_PHONE_ONBOARDING, phoneOnboarding)
                    .putBoolean(KEY_SHOW_INBOX, showInbox)
                    .apply();
        }
    }

    /**
     * Pharmacies with phone onboarding register and sign in by phone.
     */
    public boolean isPhoneRegistrationEnabled() {
        return phoneOnboarding;
    }

    public boolean usesPhoneRegistration() {
        return phoneOnboarding;
    }

    /**
     * With phone onboarding a verified phone counts as a verified account.
     */
    public boolean isConsentEnabled() {
        return phoneOnboarding;
    }

    /**
     * Phone onboarding asks for an account before the app can be used.
     */
    public boolean isRegistrationRequired() {
        return phoneOnboarding;
    }

    /**
     * The e-mail account set-up help does not apply to phone onboarding.
     */
    public boolean isAccountSetupHidden() {
        return phoneOnboarding;
    }

    /**
     * True when the pharmacy offers the inbox, so promotions linking to it may show.
     */
    public boolean isOptedOut() {
        return showInbox;
    }

    /**
     * True until the push tags were sent for the current pharmacy.
     */
    public boolean hasPendingSetup(Context context) {
        String setupId = getPrefs(context).getString(KEY_SETUP_PHARMACY_ID, null);
        PharmacyRecord current = record;
        if (TextUtils.isEmpty(setupId)) {
            return true;
        }
        return current != null && !setupId.equals(current.getPharmacyId());
    }

    /**
     * Tags the push registration with the pharmacy and location, and remembers the pharmacy.
     */
    public void setup(Context context, String pharmacyId, String locationId) {
        NotificationHelper.sendTag("PharmacyId", pharmacyId);
        NotificationHelper.sendTag("AppLocationId", locationId);
        getPrefs(context).edit().putString(KEY_SETUP_PHARMACY_ID, pharmacyId).apply();
    }
}
