/*
 * Collects an event name and attributes, then converts them into an Answers CustomEvent. Callers
 * chain putAttribute, and only code in this package can call build.
 */
package app.analytics;

import com.crashlytics.android.answers.CustomEvent;

import java.util.HashMap;
import java.util.Map;

public class CustomEventBuilder {

    private final String eventName;
    private final Map<String, Object> customAttributes;

    //---------------
    // Initialization
    //---------------

    public CustomEventBuilder(String eventName) {
        this.eventName = eventName;
        this.customAttributes = new HashMap<>();
    }

    //------------------
    // Setting Attributes
    //------------------

    public CustomEventBuilder putAttribute(String key, String value) {
        // A repeated key replaces the earlier value.
        customAttributes.put(key, value);
        return this;
    }

    //------------------
    // Create Event
    //------------------

    CustomEvent build() {
        CustomEvent event = new CustomEvent(eventName);
        // Keys are visited in HashMap order, not in the order they were put, and only String and
        // Number values are copied into the event.
        for (String key : customAttributes.keySet()) {
            Object value = customAttributes.get(key);
            // A value put as null passes neither check, so its key is left out of the event.
            if (value instanceof String) {
                event.putCustomAttribute(key, (String) value);
            } else if (value instanceof Number) {
                event.putCustomAttribute(key, (Number) value);
            }
        }
        return event;
    }
}
