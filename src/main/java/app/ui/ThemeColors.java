package app.ui;

import android.graphics.Color;

import androidx.annotation.Nullable;

/**
 * Holds pharmacy theme colors as ARGB ints and derives brightened/lightened/darkened variants
 * for consistent UI theming.
 */

public class ThemeColors {
    private static ThemeColors instance = null;
    private Integer primaryColor;
    private Integer lightColor;
    private Integer statusBarColor;
    private Integer titleTextColor;
    private Integer surfaceColor;

    private ThemeColors() {

    }

    /**
     * Returns a lightened, strongly saturated HSV version of the color.
     */
    private @Nullable Integer lighten(@Nullable Integer color) {
        if (color == null)
            return null;

        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        float bump = 0.22f;
        float maxV = 1.0f;
        hsv[2] += bump;

        if (hsv[2] > maxV)
            hsv[2] = maxV;

        float minS = 0.9f;
        // Saturation is set, not raised, so every result has S = 0.9. For example, V 0.5 becomes
        // 0.72, while V 0.9 would become 1.12 and is clamped to 1.0.
        hsv[1] = minS;

        int lightColor = Color.HSVToColor(hsv);
        return lightColor;
    }

    private @Nullable Integer darken(@Nullable Integer color) {
        if (color == null)
            return null;

        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        float decrease = 0.09f;
        float minV = 0.0f;
        hsv[2] -= decrease;

        // For example, V 0.5 becomes 0.41, and V 0.05 clamps to 0, which is black.
        if (hsv[2] < minV)
            hsv[2] = minV;

        int darkColor = Color.HSVToColor(hsv);
        return darkColor;
    }

    private @Nullable Integer brighten(@Nullable Integer color) {
        if (color == null) return null;

        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        float increase = 0.04f;
        float maxV = 1.0f;
        hsv[2] += increase;

        // Past 1.0 the value drops to 0.95, so a near-white input comes out slightly darker: V
        // 0.98 gives 0.95.
        if (hsv[2] > maxV)
            hsv[2] = 0.95f; // Past the max, fall back to 0.95

        int brightColor = Color.HSVToColor(hsv);
        return brightColor;
    }

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized ThemeColors getInstance() {
        if (instance == null) {
            instance = new ThemeColors();
        }
        return instance;
    }

    public @Nullable Integer getLightColor() {
        return lightColor;
    }

    public @Nullable Integer getPrimaryColor() {
        return primaryColor;
    }

    public @Nullable Integer getStatusBarColor() {
        return statusBarColor;
    }

    public @Nullable Integer getSurfaceColor() {
        return surfaceColor;
    }

    public @Nullable Integer getTitleTextColor() {
        return titleTextColor;
    }

    /**
     * Sets the primary color and derives status bar (darker), light and surface (brighter) variants.
     */
    public void setPrimaryColor(@Nullable Integer drugColor) {
        // Set the primary color
        this.primaryColor = drugColor;

        // Set the status bar color
        statusBarColor = darken(drugColor);

        // Set the light color
        lightColor = lighten(drugColor);

        // All three derivations pass null through, so a null primary color clears every variant
        // and callers skip theming.
        surfaceColor = brighten(drugColor);
    }

    public void setTitleTextColor(@Nullable Integer textColor) {
        this.titleTextColor = textColor;
    }

}
