package app.ui;

/**
 * The last row of a profile or address picker: choosing it opens the screen that adds one.
 */
public class AddProfileItem {
    private final String label;

    public AddProfileItem(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
