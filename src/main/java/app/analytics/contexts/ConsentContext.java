package app.analytics.contexts;

import app.model.Account2;
import app.ui.AppUtils;

/**
 * Whether the user is registered with the HIPAA consent answered, and whether the consent prompt
 * is still due.
 */
public class ConsentContext extends AnalyticsContext {

    public ConsentContext() {
        super("consent");
    }

    public ConsentContext setConsent(Account2 account) {
        data.put("consentGiven", AppUtils.isActiveItem(account));
        data.put("promptHipaaConsent", account == null || account.isPromptHipaaConsent());
        return this;
    }
}
