/*
 * Defines shared NetworkEvent constants for inbox, search, registration, refill, profile, address
 * and medication requests. Each fixes a category, a name and a label drawn from Page or from a
 * literal string; the with* helpers start from an empty instance, set all three fields through
 * AnalyticsEvent and cast the result back. Several constants share one name and differ only in
 * label, so the label tells which screen issued the request.
 */
package app.analytics.events;

public class NetworkEvent extends AnalyticsEvent {

    //-------------
    // Inbox Events
    //-------------

    public static final NetworkEvent createConversation = new NetworkEvent().withInbox("network-create-conversation", Page.PAGE_CREATE_CONVERSATION);

    /**
     * createMessage and sendAttachment share the message-list label and differ only by name.
     */
    public static final NetworkEvent createMessage = new NetworkEvent().withInbox("network-create-message", Page.PAGE_MESSAGE_LIST);

    public static final NetworkEvent sendAttachment = new NetworkEvent().withInbox("network-send-attachment", Page.PAGE_MESSAGE_LIST);

    /**
     * The profile phone-code pair uses two labels: sending is tied to the phone-number page,
     * verifying to the phone-code page.
     */
    public static final NetworkEvent sendProfilePhoneCode = new NetworkEvent().withInbox("network-send-profile-phone-code", Page.PAGE_INBOX_PROFILE_PHONE_NUMBER);

    public static final NetworkEvent verifyProfilePhoneCode = new NetworkEvent().withInbox("network-verify-profile-phone-code", Page.PAGE_INBOX_PROFILE_PHONE_CODE);

    /**
     * Labelled with the conversation list, the same page as the consent click events in UserEvent.
     */
    public static final NetworkEvent messageConsent = new NetworkEvent().withInbox("network-message-consent", Page.PAGE_CONVERSATION_LIST);

    //----------
    // Search
    //----------

    public static final NetworkEvent searchLocations = new NetworkEvent("Find a Pharmacy", "network-search-locations", Page.PAGE_SEARCH);

    //--------------------------
    // Email Registration Events
    //--------------------------

    public static final NetworkEvent emailRegistrationSignIn = new NetworkEvent().withEmailRegistration("network-email-registration-sign-in", Page.PAGE_EMAIL_REGISTRATION_SIGN_IN);

    /**
     * Sign-up and sign-in each carry their own Page label under the Email Registration category.
     */
    public static final NetworkEvent emailRegistrationSignUp = new NetworkEvent().withEmailRegistration("network-email-registration-sign-up", Page.PAGE_EMAIL_REGISTRATION_SIGN_UP);

    public static final NetworkEvent emailRegistrationForgotPassword = new NetworkEvent().withEmailRegistration("network-email-registration-forgot-password", Page.PAGE_EMAIL_REGISTRATION_PASSWORD_RESET);

    /**
     * Both email-verify constants carry the Account Details label and differ only by name.
     */
    public static final NetworkEvent emailRegistrationEmailVerify = new NetworkEvent().withEmailRegistration("network-email-registration-email-verify", Page.PAGE_ACCOUNT_DETAILS);

    public static final NetworkEvent emailRegistrationResendEmailVerify = new NetworkEvent().withEmailRegistration("network-email-registration-resend-email-verify", Page.PAGE_ACCOUNT_DETAILS);

    /**
     * hipaaConsent and hipaaConsentPhoneRegistration share category and name; the first takes
     * "Account Details" from Page, the second a literal "Phone Registration" label that no Page
     * value defines.
     */
    public static final NetworkEvent hipaaConsent = new NetworkEvent("Registration", "network-hipaa-consent", Page.PAGE_ACCOUNT_DETAILS);

    public static final NetworkEvent hipaaConsentPhoneRegistration = new NetworkEvent("Registration", "network-hipaa-consent", "Phone Registration");

    //--------------------------
    // Phone Registration Events
    //--------------------------

    public static final NetworkEvent phoneRegistrationAddPhoneNumber = new NetworkEvent().withPhoneRegistration("network-phone-registration-add-phone-number", Page.PAGE_PHONE_REGISTRATION_ENTER_PHONE_NUMBER);

    /**
     * Resend and enter verification share the verification-code page label.
     */
    public static final NetworkEvent phoneRegistrationResendPhoneVerify = new NetworkEvent().withPhoneRegistration("network-phone-registration-resend-phone-verify", Page.PAGE_PHONE_REGISTRATION_ENTER_VERIFICATION_CODE);

    public static final NetworkEvent phoneRegistrationEnterPhoneVerify = new NetworkEvent().withPhoneRegistration("network-phone-registration-enter-phone-verify", Page.PAGE_PHONE_REGISTRATION_ENTER_VERIFICATION_CODE);


    /**
     * Reuses the enter-phone-verify name with the Account Details label, so it is told apart from
     * phoneRegistrationEnterPhoneVerify only by label.
     */
    public static final NetworkEvent phoneRegistrationEnterPhoneVerifyDetails = new NetworkEvent().withPhoneRegistration("network-phone-registration-enter-phone-verify", Page.PAGE_ACCOUNT_DETAILS);

    public static final NetworkEvent phoneRegistrationAddEmail = new NetworkEvent().withPhoneRegistration("network-phone-registration-add-email", Page.PAGE_PHONE_REGISTRATION_ADD_EMAIL);

    public static final NetworkEvent phoneRegistrationEnterPasswordResetCode = new NetworkEvent().withPhoneRegistration("network-phone-registration-enter-password-reset-code", Page.PAGE_PHONE_REGISTRATION_PASSWORD_RESET_CODE);

    public static final NetworkEvent phoneRegistrationCreatePassword = new NetworkEvent().withPhoneRegistration("network-phone-registration-create-password", Page.PAGE_PHONE_REGISTRATION_CREATE_PASSWORD);

    public static final NetworkEvent phoneRegistrationEnterPassword = new NetworkEvent().withPhoneRegistration("network-phone-registration-enter-password", Page.PAGE_PHONE_REGISTRATION_ENTER_PASSWORD);

    public static final NetworkEvent phoneRegistrationUpdatePassword = new NetworkEvent().withPhoneRegistration("network-phone-registration-update-password", Page.PAGE_PHONE_REGISTRATION_UPDATE_PASSWORD);

    /**
     * Forgot password is labelled with the enter-password page, the same label as
     * phoneRegistrationEnterPassword.
     */
    public static final NetworkEvent phoneRegistrationForgotPassword = new NetworkEvent().withPhoneRegistration("network-phone-registration-forgot-password", Page.PAGE_PHONE_REGISTRATION_ENTER_PASSWORD);

    /**
     * Shares the password-reset-code label with phoneRegistrationEnterPasswordResetCode.
     */
    public static final NetworkEvent phoneRegistrationResendPasswordResetCode = new NetworkEvent().withPhoneRegistration("network-phone-registration-resend-password-reset-code", Page.PAGE_PHONE_REGISTRATION_PASSWORD_RESET_CODE);

    //-------------
    // Refill Events
    //-------------

    public static final NetworkEvent refill = new NetworkEvent("Refill", "network-refill", Page.PAGE_REGISTERED_REFILL);

    /**
     * All four refill constants use the name "network-refill"; only their labels, registered or
     * guest and form or results, separate them.
     */
    public static final NetworkEvent refillResults = new NetworkEvent("Refill", "network-refill", Page.PAGE_REGISTERED_REFILL_RESULTS);

    /**
     * Uses the literal label "Guest Refill", which equals none of the guest Page labels.
     */
    public static final NetworkEvent guestRefill = new NetworkEvent("Refill", "network-refill", "Guest Refill");

    public static final NetworkEvent guestRefillResults = new NetworkEvent("Refill", "network-refill", Page.PAGE_GUEST_REFILL_RESULTS);

    //--------------------------
    // Edit and Add Profile Events
    //--------------------------

    public static final NetworkEvent addProfile = new NetworkEvent("Profile", "network-add-profile", Page.PAGE_ADD_PROFILE);

    public static final NetworkEvent editProfile = new NetworkEvent("Profile", "network-edit-profile", Page.PAGE_EDIT_PROFILE);

    /**
     * Same name as editProfile, distinguished by the inbox phone-number page label.
     */
    public static final NetworkEvent editProfilePhoneNumber = new NetworkEvent("Profile", "network-edit-profile", Page.PAGE_INBOX_PROFILE_PHONE_NUMBER);

    /**
     * removeProfile shares the Edit Profile label with editProfile.
     */
    public static final NetworkEvent removeProfile = new NetworkEvent("Profile", "network-remove-profile", Page.PAGE_EDIT_PROFILE);

    //--------------------------
    // Edit and Add Address Events
    //--------------------------

    public static final NetworkEvent addAddress = new NetworkEvent("Address", "network-add-address", Page.PAGE_ADD_ADDRESS);

    public static final NetworkEvent editAddress = new NetworkEvent("Address", "network-edit-address", Page.PAGE_EDIT_ADDRESS);

    //--------------------------
    // Edit and Add Medication Events
    //--------------------------

    public static final NetworkEvent addMedication = new NetworkEvent("Medication", "network-add-medication", Page.PAGE_ADD_MEDICATIONS);

    public static final NetworkEvent editMedication = new NetworkEvent("Medication", "network-edit-medication", Page.PAGE_EDIT_MEDICATIONS);

    /**
     * Removal is labelled with the edit-medication page, like editMedication.
     */
    public static final NetworkEvent removeMedication = new NetworkEvent("Medication", "network-remove-medication", Page.PAGE_EDIT_MEDICATIONS);

    //-----------
    // Overrides
    //-----------

    public NetworkEvent() {}

    /**
     * Takes a literal label for events with no matching Page, as guestRefill does.
     */
    public NetworkEvent(String category, String name, String label) {
        super(category, name, label);
    }

    /**
     * Copies page.label into the label field at construction; a null page throws.
     */
    public NetworkEvent(String category, String name, Page page) {
        super(category, name, page);
    }

    /**
     * Each with* helper overwrites this instance's fields, so calling one on a shared constant
     * would change it everywhere. The cast holds because the base setter returns this.
     */
    public NetworkEvent withEmailRegistration(String name, Page page) {
        return (NetworkEvent) super.emailRegistrationEvent(name, page);
    }

    public NetworkEvent withInbox(String name, Page page) {
        return (NetworkEvent) super.inboxEvent(name, page);
    }

    public NetworkEvent withPhoneRegistration(String name, Page page) {
        return (NetworkEvent) super.phoneRegistrationEvent(name, page);
    }
}
