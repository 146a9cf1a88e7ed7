/*
 * Holds a label plus enabled and visible flags. The flags are Boolean objects and stay null until
 * set, so callers must treat null as unset rather than as false.
 */
package app.model;

public class Option {
    private String label;
    private Boolean enabled;
    private Boolean visible;

    public Option() {
    }

    public String getLabel() {
        return label;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public Boolean getVisible() {
        return visible;
    }
}
