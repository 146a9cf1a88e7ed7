// Stand-in for the OneSignal push SDK (see OneSignal.java): the fields of a received push.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public String title;
    public String body;
    public JSONObject additionalData;
}
