/*
 * Defines shared UserEvent constants for clicks: inbox actions, notification and settings clicks,
 * HIPAA consent choices, coupons, news, pharmacy dialog feedback and encryption notices. Inbox
 * constants start from an empty instance and go through withInbox, which sets category "Inbox" and
 * the page label and returns the same object cast back; the rest use the three-argument
 * constructors with either a Page or a literal label.
 */
package app.analytics.events;

public class UserEvent extends AnalyticsEvent {

    //-------------
    // Inbox Events
    //-------------

    public static final UserEvent userAcceptMessageConsentClick = new UserEvent().withInbox("user-accept-message-consent-click", Page.PAGE_CONVERSATION_LIST);

    public static final UserEvent userDeclineMessageConsentClick = new UserEvent().withInbox("user-decline-message-consent-click", Page.PAGE_CONVERSATION_LIST);

    public static final UserEvent userCreateConversationClick = new UserEvent().withInbox("user-create-conversation-click", Page.PAGE_CONVERSATION_LIST);

    /**
     * The empty-state variant has its own name, so it is counted apart from
     * userCreateConversationClick on the same page.
     */
    public static final UserEvent userCreateConversationEmptyStateClick = new UserEvent().withInbox("user-create-conversation-empty-state-click", Page.PAGE_CONVERSATION_LIST);

    public static final UserEvent userAddPhoneEmptyStateClick = new UserEvent().withInbox("user-add-phone-empty-state-click", Page.PAGE_CONVERSATION_LIST);

    public static final UserEvent userSendConversationClick = new UserEvent().withInbox("user-send-conversation-click", Page.PAGE_CREATE_CONVERSATION);

    public static final UserEvent userSendMessageClick = new UserEvent().withInbox("user-send-message-click", Page.PAGE_MESSAGE_LIST);

    /**
     * The four attachment clicks all use the message-list label.
     */
    public static final UserEvent userAddAttachmentClick = new UserEvent().withInbox("user-add-attachment-click", Page.PAGE_MESSAGE_LIST);
    public static final UserEvent userTakePhotoClick = new UserEvent().withInbox("user-take-photo-click", Page.PAGE_MESSAGE_LIST);
    public static final UserEvent userChoosePhotoClick = new UserEvent().withInbox("user-choose-photo-click", Page.PAGE_MESSAGE_LIST);
    public static final UserEvent userCancelAttachmentClick = new UserEvent().withInbox("user-cancel-attachment-click", Page.PAGE_MESSAGE_LIST);

    /**
     * Survey and soft-update clicks are also in the Inbox category with the message-list label.
     */
    public static final UserEvent userSurveyCtaClick = new UserEvent().withInbox("user-survey-cta-click", Page.PAGE_MESSAGE_LIST);

    public static final UserEvent userSoftUpdateClick = new UserEvent().withInbox("user-soft-update-click", Page.PAGE_MESSAGE_LIST);

    /**
     * Entering and resending the profile phone code share the phone-code page; entering the phone
     * number uses the phone-number page.
     */
    public static final UserEvent userEnterProfilePhoneCodeClick = new UserEvent().withInbox("user-enter-profile-phone-code-click", Page.PAGE_INBOX_PROFILE_PHONE_CODE);

    public static final UserEvent userResendProfilePhoneCodeClick = new UserEvent().withInbox("user-resend-profile-phone-code-click", Page.PAGE_INBOX_PROFILE_PHONE_CODE);

    public static final UserEvent userEnterProfilePhoneClick = new UserEvent().withInbox("user-enter-profile-phone-click", Page.PAGE_INBOX_PROFILE_PHONE_NUMBER);

    /**
     * The literal label "Notification" matches AppEvent.notificationShown.
     */
    public static final UserEvent userNotificationClick = new UserEvent("Notification", "user-notification-click", "Notification");

    public static final UserEvent userSignOutClick = new UserEvent("Registration", "user-sign-out-click", Page.PAGE_SETTINGS);

    public static final UserEvent userAcceptHipaaClick = new UserEvent("Registration", "user-accept-hipaa-click", Page.PAGE_ACCOUNT_DETAILS);

    /**
     * Phone-flow HIPAA clicks reuse the account-details names with a literal "Phone Registration"
     * label, matching NetworkEvent.hipaaConsentPhoneRegistration.
     */
    public static final UserEvent userAcceptHipaaPhoneClick = new UserEvent("Registration", "user-accept-hipaa-click", "Phone Registration");

    public static final UserEvent userRejectHipaaClick = new UserEvent("Registration", "user-reject-hipaa-click", Page.PAGE_ACCOUNT_DETAILS);

    public static final UserEvent userRejectHipaaPhoneClick = new UserEvent("Registration", "user-reject-hipaa-click", "Phone Registration");

    public static final UserEvent userPrivacyPolicyClick = new UserEvent("Settings", "user-privacy-policy-click", Page.PAGE_SETTINGS);

        //More
    public static final UserEvent userCouponsClick = new UserEvent("Coupons", "user-coupons-click", "More");

    //News
    public static final UserEvent userNewsArticleClick = new UserEvent("News", "user-news-article-click", Page.PAGE_NEWS_FEED);


    /**
     * The two feedback clicks share the category and the literal label "My Pharmacy", which equals
     * the label of PAGE_MY_PHARMACY but is passed as a string.
     */
    public static final UserEvent userPharmacyCancelledLikedAppClick = new UserEvent("My Pharmacy", "user-pharmacy-cancelled-dialog-liked-app-click", "My Pharmacy");

    public static final UserEvent userPharmacyCancelledDislikedAppClick = new UserEvent("My Pharmacy", "user-pharmacy-cancelled-dialog-disliked-app-click", "My Pharmacy");

    /**
     * Encryption notice clicks come in okay and cancel pairs, each split by the pharmacy or
     * reminders page label, matching the two dialog-shown events in AppEvent.
     */
    public static final UserEvent userEncryptionNoticeOkayPharmacyClick = new UserEvent("System", "user-encryption-notice-dialog-okay-click", Page.PAGE_MY_PHARMACY);

    public static final UserEvent userEncryptionNoticeOkayRemindersClick = new UserEvent("System", "user-encryption-notice-dialog-okay-click", Page.PAGE_REMINDERS);

    public static final UserEvent userEncryptionNoticeCancelPharmacyClick = new UserEvent("System", "user-encryption-notice-dialog-cancel-click", Page.PAGE_MY_PHARMACY);

    public static final UserEvent userEncryptionNoticeCancelRemindersClick = new UserEvent("System", "user-encryption-notice-dialog-cancel-click", Page.PAGE_REMINDERS);
    //-----------
    // Overrides
    //-----------

    public UserEvent() {}

    /**
     * Used for labels with no Page value, such as "Phone Registration".
     */
    public UserEvent(String category, String name, String label) {
        super(category, name, label);
    }

    public UserEvent(String category, String name, Page page) {
        super(category, name, page);
    }

    /**
     * Overwrites this instance's fields, so it should be called only on a new UserEvent; the cast
     * holds because inboxEvent returns this.
     */
    public UserEvent withInbox(String name, Page page) {
        return (UserEvent) super.inboxEvent(name, page);
    }
}
