package app.analytics.contexts;

/**
 * The pharmacy the app is set up for.
 */
public class PharmacyContext extends AnalyticsContext {

    public PharmacyContext() {
        super("pharmacy");
    }

    public PharmacyContext setPharmacyId(String pharmacyId) {
        data.put("pharmacyId", pharmacyId);
        return this;
    }
}
