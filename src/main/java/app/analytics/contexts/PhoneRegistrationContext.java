package app.analytics.contexts;

/**
 * What the entered phone number requires next: a verification code or the account's password.
 */
public class PhoneRegistrationContext extends AnalyticsContext {

    public PhoneRegistrationContext() {
        super("phone_registration");
        data.put("verificationRequired", false);
        data.put("hasPassword", false);
    }

    public void setVerificationRequired() {
        data.put("verificationRequired", true);
    }

    public void setHasPassword() {
        data.put("hasPassword", true);
    }
}
