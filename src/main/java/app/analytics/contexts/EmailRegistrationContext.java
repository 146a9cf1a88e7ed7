package app.analytics.contexts;

/**
 * Whether the email entered during registration already belongs to an account.
 */
public class EmailRegistrationContext extends AnalyticsContext {

    public EmailRegistrationContext() {
        super("email_registration");
    }

    public void setEmailExists(boolean exists) {
        data.put("emailExists", exists);
    }
}
