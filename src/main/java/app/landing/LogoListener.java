/*
 * Callback an activity implements to learn that a logo load has ended, successfully or not.
 */
package app.landing;

public interface LogoListener {
    void onLogoReady();
}
