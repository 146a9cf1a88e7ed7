package tracking;

import app.analytics.contexts.AnalyticsContext;

/**
 * A submitted refill: delivery type, whether comments were added, how many medications, and the
 * session's selection limit once known.
 */
public class RefillTracking extends AnalyticsContext {

    public RefillTracking() {
        super("refill");
    }

    public RefillTracking setDeliveryType(String deliveryType) {
        data.put("deliveryType", deliveryType);
        return this;
    }

    public RefillTracking setHasComments(boolean hasComments) {
        data.put("hasComments", hasComments);
        return this;
    }

    public RefillTracking setMedicationCount(int count) {
        data.put("medicationCount", count);
        return this;
    }

    public RefillTracking setSelectionLimit(int limit) {
        data.put("selectionLimit", limit);
        return this;
    }
}
