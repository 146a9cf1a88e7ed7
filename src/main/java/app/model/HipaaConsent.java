package app.model;

/**
 * The HIPAA consent document the user is asked to accept: its id, title and HTML body.
 */
public class HipaaConsent {
    private final String consentId;
    private final String title;
    private final String body;

    public HipaaConsent(String consentId, String title, String body) {
        this.consentId = consentId;
        this.title = title;
        this.body = body;
    }

    public String getConsentId() {
        return consentId;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
