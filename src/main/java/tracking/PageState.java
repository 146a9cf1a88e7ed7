/*
 * Analytics context named "inbox_state" that records which of four states the conversation list
 * opened in.
 */
package tracking;

import app.analytics.contexts.AnalyticsContext;

/**
 * What the inbox conversation list showed when it opened.
 */
public class PageState extends AnalyticsContext {

    public PageState() {
        super("inbox_state");
    }

    public void markNoProfile() {
        // All four markers write the same "state" key, so only the last one called is kept.
        data.put("state", "no_profile");
    }

    public void markUnregistered() {
        data.put("state", "unregistered");
    }

    public void markHasConversations() {
        data.put("state", "has_conversations");
    }

    public void markNoConversations() {
        data.put("state", "no_conversations");
    }
}
