/*
 * Intercepts each incoming OneSignal push before it is displayed and reads the "activity" key from
 * the payload's additional data. That key selects one of four navigation types, each built from
 * the same JSON object. The title, body, key and navigation object then go to NotificationHelper,
 * which shows the app's own notification. Every path returns true, which under the OneSignal
 * extender contract stops the library from displaying its default notification, so a skipped
 * payload shows nothing at all.
 */
package com.teltarel.rxpharmacy.notification;

import android.text.TextUtils;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;

import app.model.InboxProfileNavData;
import app.model.NavigationData;
import app.model.SurveyNavData;

import org.json.JSONException;
import org.json.JSONObject;

import navigation.NavigationTarget;
import navigation.NotificationHelper;
import navigation.RefillNavigationTarget;

public class RxNotificationService extends NotificationExtenderService {

  @Override
  protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
    // A missing result or payload ends processing with no notification shown, since returning true
    // still suppresses the default one.
    if (receivedResult == null) {
      return true;
    }

    OSNotificationPayload notification = receivedResult.payload;
    if (notification == null) {
      return true;
    }

    NavigationData navData;
    String title = notification.title;
    String messageText = notification.body;
    JSONObject data = notification.additionalData;
    // Stays null when there is no additional data, so NotificationHelper then receives a null
    // activity key as well as null navigation.
    String activity = null;

    if (data != null) {
      try {
        // JSONObject.getString throws JSONException when the key is absent, so a payload without
        // "activity" goes to the catch block and is dropped silently.
        activity = data.getString("activity");
        // An empty key is also dropped rather than shown without navigation.
        if (TextUtils.isEmpty(activity)) {
          return true;
        }

        switch (activity) {
          case "refill":
          case "my_pharmacy":
          case "inbox":
          case "profiles":
          case "order_history":
          case "reminder":
          case "medications":
          case "coupons":
          case "news":
          case "faq":
          case "settings":
            // All eleven screen keys share the generic target type, which reads its details from
            // the same payload.
            navData = new NavigationTarget(data);
            break;
          case "time_to_refill":
            navData = new RefillNavigationTarget(data);
            break;
          case "survey":
            navData = new SurveyNavData(data);
            break;
          case "inbox_message":
            navData = new InboxProfileNavData(data);
            break;
          // Unknown keys, for example "promo", are dropped, so the server must send one of the
          // listed values for anything to appear.
          default:
            return true;
        }

      } catch (JSONException ex) {
        return true;
      }

    } else {
      // With no additional data the notification is still shown, but with no navigation attached.
      navData = null;
    }

    NotificationHelper.showMiscellaneousNotification(this, title, messageText, null, null, activity, navData);
    return true;
  }
}
