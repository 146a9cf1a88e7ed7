/*
 * Holds the category, name and label that identify an analytics event. Subclasses build their
 * constants either through the constructors or by calling a category setter on a fresh instance,
 * which overwrites all three fields and returns the same object so it can be cast back to the
 * subclass type.
 */
package app.analytics.events;

public abstract class AnalyticsEvent {

    private String category;
    private String name;
    private String label;

    public AnalyticsEvent() {}

    public AnalyticsEvent(String category, String name, String label) {
        this.category = category;
        this.name     = name;
        this.label    = label;
    }

    public AnalyticsEvent(String category, String name, Page label) {
        // A null Page throws NullPointerException when its label is read.
        this(category, name, label.label);
    }

    /**
     * These setters mutate the instance, so calling one on a shared constant changes it for every
     * code path that uses that constant.
     */
    public AnalyticsEvent emailRegistrationEvent(String name, Page page) {
        this.category = "Email Registration";
        this.name     = name;
        this.label    = page.label;
        return this;
    }

    public AnalyticsEvent inboxEvent(String name, Page page) {
        this.category = "Inbox";
        this.name     = name;
        this.label    = page.label;
        return this;
    }

    public AnalyticsEvent phoneRegistrationEvent(String name, Page page) {
        this.category = "Phone Registration";
        this.name     = name;
        this.label    = page.label;
        return this;
    }

    public AnalyticsEvent systemEvent(String name) {
        this.category = "System";
        this.name     = name;
        this.label    = "System";
        return this;
    }

    public String getName() {
        return this.name;
    }

    public String getCategory() {
        return this.category;
    }

    public String getLabel() {
        return this.label;
    }
}
