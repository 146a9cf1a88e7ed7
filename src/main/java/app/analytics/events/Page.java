/*
 * Enumerates the app's screens, each holding a human-readable label that the event classes copy
 * into their label field. Constants are grouped by area of the app, and the label, not the
 * constant name, is the value the events store.
 */
package app.analytics.events;

public enum Page {

    //----
    // Tab
    //----

    PAGE_MY_PHARMACY("My Pharmacy"),
    /**
     * The search tab label has the same text as the "Find a Pharmacy" category string used by
     * search events.
     */
    PAGE_SEARCH("Find a Pharmacy"),
    PAGE_PROMOTIONS("Promotions List"),

    //-------
    // Refill
    //-------

    PAGE_BARCODE("Barcode Scanner"),

    PAGE_REFILL_LANDING("Refill Landing"),
    PAGE_REGISTERED_REFILL("Registered Refill"),

    /**
     * The four guest tab pages each carry a distinct tab label; none of them equals the literal
     * "Guest Refill" label used by NetworkEvent.guestRefill.
     */
    PAGE_GUEST_TAB_PROFILE("Guest Refill Profile Tab"),
    PAGE_GUEST_TAB_MEDICATION("Guest Refill Medication Tab"),
    PAGE_GUEST_TAB_DELIVERY("Guest Refill Delivery Tab"),
    PAGE_GUEST_TAB_REVIEW("Guest Refill Review Tab"),

    /**
     * Results pages are split by guest and registered flow, matching the two refill result events.
     */
    PAGE_GUEST_REFILL_RESULTS("Guest Refill Results"),
    PAGE_REGISTERED_REFILL_RESULTS("Registered Refill Results"),

    //---------
    // Reminder
    //---------

    PAGE_REMINDERS("Reminders"),
    /**
     * Edit Reminder labels both editReminder and removeReminder in AppEvent.
     */
    PAGE_EDIT_REMINDER("Edit Reminder"),
    PAGE_ADD_REMINDER("Add Reminder"),

    //----
    // News
    //----

    PAGE_NEWS_FEED("News Feed"),
    PAGE_NEWS_CATEGORIES("News Categories"),
    PAGE_NEWS_ARTICLE("News Article"),

    //----
    // More
    //----

    PAGE_LOCATIONS("Locations"),
    PAGE_COUPONS("Coupons"),

    //-------------------
    // Email Registration
    //-------------------

    PAGE_EMAIL_REGISTRATION_SIGN_UP("Email Registration Sign Up"),
    /**
     * Sign up and sign in have separate labels, so the two email-registration request events can
     * be distinguished.
     */
    PAGE_EMAIL_REGISTRATION_SIGN_IN("Email Registration Sign In"),
    PAGE_EMAIL_REGISTRATION_PASSWORD_RESET("Email Registration Password Reset"),
    PAGE_EMAIL_REGISTRATION_VERIFY_EMAIL("Email Registration Verify Email"),
    /**
     * Account Details labels email-verify, HIPAA consent, HIPAA click and phone verify-details
     * events, so those events are told apart by name.
     */
    PAGE_ACCOUNT_DETAILS("Account Details"),

    //-------------------
    // Phone Registration
    //-------------------

    PAGE_PHONE_REGISTRATION_ENTER_PHONE_NUMBER("Phone Registration Enter Phone Number"),
    /**
     * The verification-code label is shared by the resend and enter phone-verify request events.
     */
    PAGE_PHONE_REGISTRATION_ENTER_VERIFICATION_CODE("Phone Registration Enter Verification Code"),
    PAGE_PHONE_REGISTRATION_ADD_EMAIL("Phone Registration Add Email"),
    PAGE_PHONE_REGISTRATION_CREATE_PASSWORD("Phone Registration Create Password"),
    PAGE_PHONE_REGISTRATION_ENTER_PASSWORD("Phone Registration Enter Password"),
    PAGE_PHONE_REGISTRATION_PASSWORD_RESET_CODE("Phone Registration Password Reset Code"),
    PAGE_PHONE_REGISTRATION_UPDATE_PASSWORD("Phone Registration Update Password"),

    //----------------
    // Edit My Profile
    //----------------

    // Profiles
    PAGE_PROFILES("Profiles"),
    PAGE_EDIT_PROFILE("Edit Profile"),
    PAGE_ADD_PROFILE("Add Profile"),

    // Medications
    PAGE_MEDICATIONS("Medications"),
    PAGE_EDIT_MEDICATIONS("Edit Medication"),
    PAGE_ADD_MEDICATIONS("Add Medication"),

    // Addresses
    PAGE_ADDRESSES("Addresses"),
    PAGE_EDIT_ADDRESS("Edit Address"),
    PAGE_ADD_ADDRESS("Add Address"),

    //--------
    // Setting
    //--------

    PAGE_SURVEY("Survey"),
    PAGE_SETTINGS("Settings"),
    PAGE_ABOUT("About"),
    PAGE_CREDITS("Credits"),
    PAGE_FAQ("FAQs"),

    //----------
    // FAQ
    //----------

    PAGE_FAQ_SETUP_ACCOUNT("FAQ Setup Account"),
    PAGE_FAQ_ADD_PROFILES("FAQ Add Profiles"),
    PAGE_FAQ_ADD_MEDICATIONS("FAQ Add Medications"),
    PAGE_FAQ_RESET_PASSWORD("FAQ Reset Password"),
    PAGE_FAQ_DELETE_MEDICATIONS("FAQ Delete Medications"),
    PAGE_FAQ_DELETE_PROFILES("FAQ Delete Profiles"),

    //--------------
    // Order History
    //--------------

    PAGE_ORDER_HISTORY_LIST( "Order History List"),
    PAGE_ORDER_HISTORY_DETAILS( "Order History Details"),

    //--------------
    // Legal Pages
    //--------------

    PAGE_MY_PHARMACY_TERMS_OF_SERVICE( "My Pharmacy Terms of Service"),
    PAGE_PHONE_REGISTRATION_TERMS_OF_SERVICE( "Phone Registration Terms of Service"),
    PAGE_SETTINGS_TERMS_OF_SERVICE( "Settings Terms of Service"),

    /**
     * Each HIPAA and terms-of-service label starts with the area that shows it, which keeps the
     * labels distinct.
     */
    PAGE_ACCOUNT_DETAILS_HIPAA( "Account Details HIPAA Authorization"),
    PAGE_PHONE_REGISTRATION_HIPAA( "Phone Registration HIPAA Authorization"),
    PAGE_SETTINGS_HIPAA( "Settings HIPAA Authorization"),
    PAGE_ACCOUNT_DETAILS_HIPAA_REJECTED( "Account Details HIPAA Rejected"),

    //--------------
    // Inbox
    //--------------
    PAGE_INBOX_PROFILE_LIST("Inbox Profile List"),
    /**
     * The conversation list label is used by consent, create-conversation, empty-state and
     * web-reroute events.
     */
    PAGE_CONVERSATION_LIST("Inbox Conversation List"),
    PAGE_INBOX_PROFILE_PHONE_NUMBER("Inbox Profile Phone Number"),
    PAGE_INBOX_PROFILE_PHONE_CODE("Inbox Profile Phone Code"),
    /**
     * Message List labels the list-open, message, attachment, survey and soft-update events.
     */
    PAGE_MESSAGE_LIST("Inbox Message List"),
    PAGE_CREATE_CONVERSATION("Inbox Create Conversation"),

    PAGE_INBOX_ATTACHMENT_VIEWER("Inbox Attachment Viewer"),
    PAGE_INBOX_ATTACHMENT_SEND_PREVIEW("Inbox Attachment Send Preview");

    /**
     * Events copy this string when they are built, so changing it later would not alter event
     * constants already created.
     */
    public String label;

    Page(String label) {
        this.label = label;
    }
}
