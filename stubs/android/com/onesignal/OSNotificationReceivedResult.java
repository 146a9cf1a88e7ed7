// Stand-in for the OneSignal push SDK (see OneSignal.java): a received push handed to the extender.
package com.onesignal;

public class OSNotificationReceivedResult {
    public OSNotificationPayload payload;
}
