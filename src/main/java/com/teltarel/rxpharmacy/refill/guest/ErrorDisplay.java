package com.teltarel.rxpharmacy.refill.guest;

/**
 * Provides basic functionality to display an error message to the user. Acts as an interface to
 * fragments so that they can show error messages without binding them to a specific subclass of
 * the hosting activity.
 */
interface ErrorDisplay {
    /**
     * Shows the error message identified by {@code messageId}.
     *
     * @param messageId The resource ID for the error message to show to the user.
     */
    void showError(int messageId);
}
