/*
 * Analytics context named "conversation" that holds the conversation id and message id as
 * key-value data. Each setter returns this so calls can be chained.
 */
package tracking;

import app.analytics.contexts.AnalyticsContext;

/**
 * The inbox conversation, and message, an event is about.
 */
public class ActionTracker extends AnalyticsContext {

    public ActionTracker() {
        super("conversation");
    }

    public ActionTracker setConversationId(String conversationId) {
        // Setting the same key again overwrites the earlier conversation id.
        data.put("conversationId", conversationId);
        return this;
    }

    public ActionTracker setMessageId(String messageId) {
        data.put("messageId", messageId);
        return this;
    }
}
