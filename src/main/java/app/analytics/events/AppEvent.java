/*
 * Defines shared AppEvent constants for app lifecycle, notifications, inbox screens, reminders and
 * dialogs. Some are built with the three-argument constructors; others start from the private
 * no-argument constructor and pass through withSystem or withInbox, which fill every field and
 * cast the returned base object back to AppEvent.
 */
package app.analytics.events;

public class AppEvent extends AnalyticsEvent {

    //------------------
    // System Event
    //------------------

    public static final AppEvent appStart = new AppEvent().withSystem("app-start");

    public static final AppEvent appOpen = new AppEvent().withSystem("app-open");

    public static final AppEvent appInstall = new AppEvent().withSystem("app-install");

    /**
     * Uses a plain string label, since no Page value has a notification label.
     */
    public static final AppEvent notificationShown = new AppEvent("Notification", "notification-shown", "Notification");

    //------------------
    // Inbox
    //------------------

    public static final AppEvent inboxMessageListOpen = new AppEvent().withInbox("inbox-message-list-open", Page.PAGE_MESSAGE_LIST);

    public static final AppEvent inboxConversationListOpen = new AppEvent().withInbox("inbox-conversation-list-open", Page.PAGE_CONVERSATION_LIST);

    /**
     * withSystem gives this category "System" and label "System".
     */
    public static final AppEvent branchLinkSelectPharmacy = new AppEvent().withSystem("branch-link-select-pharmacy");

    public static final AppEvent searchSelectLocation = new AppEvent("Find a Pharmacy", "search-select-location", Page.PAGE_SEARCH);

    public static final AppEvent addReminder = new AppEvent("Reminder", "add-reminder", Page.PAGE_ADD_REMINDER);

    public static final AppEvent editReminder = new AppEvent("Reminder", "edit-reminder", Page.PAGE_EDIT_REMINDER);

    public static final AppEvent removeReminder = new AppEvent("Reminder", "remove-reminder", Page.PAGE_EDIT_REMINDER);

    public static final AppEvent inboxWebReroute = new AppEvent().withInbox("inbox-web-reroute", Page.PAGE_CONVERSATION_LIST);

    /**
     * The two encryption-notice constants share category and name and differ only in the page
     * label, so the pharmacy and reminders screens stay distinguishable.
     */
    public static final AppEvent encryptionNoticeDialogShownPharmacy = new AppEvent("System", "encryption-notice-dialog-shown", Page.PAGE_MY_PHARMACY);

    public static final AppEvent encryptionNoticeDialogShownReminders = new AppEvent("System", "encryption-notice-dialog-shown", Page.PAGE_REMINDERS);
    //-----------
    // Overrides
    //-----------

    private AppEvent() {}

    public AppEvent(String category, String name, String label) {
        super(category, name, label);
    }

    public AppEvent(String category, String name, Page label) {
        super(category, name, label);
    }

    /**
     * The cast holds because systemEvent returns this, which is an AppEvent.
     */
    public AppEvent withSystem(String name) { return (AppEvent) super.systemEvent(name); }

    public AppEvent withInbox(String event, Page label) {
        return (AppEvent) super.inboxEvent(event, label);
    }
}
