// Stand-in for the OneSignal push SDK, which no package registry serves. Only the members the app
// calls; tags are kept in memory and no server is contacted.
package com.onesignal;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class OneSignal {

    public enum OSInFocusDisplayOption {
        Notification
    }

    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    private static final Map<String, String> TAGS = new LinkedHashMap<>();

    public static Builder startInit(Context context) {
        return new Builder(context.getApplicationContext());
    }

    public static synchronized void sendTag(String key, String value) {
        TAGS.put(key, value);
    }

    public static synchronized void deleteTag(String key) {
        TAGS.remove(key);
    }

    /**
     * Hands the current tags to the handler at once.
     */
    public static void getTags(GetTagsHandler handler) {
        JSONObject tags = new JSONObject();
        synchronized (OneSignal.class) {
            for (Map.Entry<String, String> tag : TAGS.entrySet()) {
                try {
                    tags.put(tag.getKey(), tag.getValue());
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        handler.tagsAvailable(tags);
    }

    /**
     * Push settings; there is no push service here, so init registers nothing.
     */
    public static class Builder {
        Builder(Context context) {
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            return this;
        }

        public void init() {
        }
    }
}
