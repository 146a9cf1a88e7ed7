/*
 * Builds and posts local notifications for dose reminders, refill reminders and miscellaneous
 * messages, and manages OneSignal tags. Each public show method derives a notification id and
 * channel and passes them to showNotification. showNotification builds a launch intent that
 * carries an optional navigation target under the keys NavigationTarget.fromIntent reads. It then
 * posts an optional group summary plus the notification and records an analytics event. Reminders
 * share one group with summary id -1 and open ReminderActivity. Miscellaneous messages use group
 * id -2, open MainActivity and post no summary.
 */
package navigation;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import app.analytics.events.AppEvent;
import app.telemetry.AnalyticsTracker;
import app.ui.AppUtils;

import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.reminder.ReminderActivity;
import com.onesignal.OneSignal;
import com.pocketrx.family_drug20160922095111.R;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.Iterator;

import org.json.JSONObject;

import tracking.EventContext;

public class NotificationHelper {

  /**
   * Interleaves id spaces: doses use groupId 0, refills 1 and miscellaneous 2. For example,
   * reminder id 5 gives 15 for a dose and 16 for a refill, so ids that do not overflow never
   * collide across kinds. Large reminderId values overflow int and wrap.
   */
  private static int computeNotificationId(int groupId, int reminderId) {
    return (reminderId * 3) + groupId;
  }

  /**
   * Every received non-reserved, non-null key goes to OneSignal.deleteTag, the same call sendTag makes for
   * an empty value.
   */
  public static void registerTagListener() {
    OneSignal.getTags(new OneSignal.GetTagsHandler() {
      @Override
      public void tagsAvailable(JSONObject tags) {
        Iterator<String> i = tags.keys();
        while (i.hasNext()) {
          String key = i.next();
          // Null keys and the keys listed in isReservedTag are skipped, so only those reserved
          // tags keep their values.
          if (key == null || isReservedTag(key)) {
            continue;
          }

          OneSignal.deleteTag(key);
        }
      }
    });
  }

  private static boolean isReservedTag(String key) {
    // An empty or null key counts as not reserved, which also keeps a null key out of the string
    // switch.
    if (TextUtils.isEmpty(key)) {
      return false;
    }

    switch (key) {
      case "AppId":
      case "AppLocationId":
      case "AppName":
      case "AccountId":
      case "PharmacyId":
      case "VersionName": {
        return true;
      }
    }

    return false;
  }

  public static void sendTag(String key, String value) {
    if (TextUtils.isEmpty(key)) {
      return;
    }

    // A null or empty value removes the tag instead of storing an empty string.
    if (TextUtils.isEmpty(value)) {
      OneSignal.deleteTag(key);
    } else {
      OneSignal.sendTag(key, value);
    }
  }

  public static void showDoseReminder(Context context, int id, String message, Integer color) {
    // Dose reminders use id slot 0 and the shared reminder group, so reminder id 4 posts as
    // notification 12.
    showReminderNotification(
        context,
        "rxpharmacy.reminder.DOSE_REMINDER_CHANNEL_ID",
        computeNotificationId(0, id),
        context.getString(R.string.dose_notification_title),
        message,
        color,
        "app_dose_reminder");
  }

  private static void showNotification(
      Context context,
      String groupKey,
      int groupId,
      String channelId,
      Class<?> activityClazz,
      int notificationId,
      String title,
      String message,
      Integer color,
      Integer iconResourceId,
      String actionStack,
      Parcelable navTo,
      boolean createGroup) {
    // A missing title posts nothing and records no analytics event.
    if (TextUtils.isEmpty(title)) {
      return;
    }

    if (TextUtils.isEmpty(message)) {
      message = "";
    }

    final Intent intent = new Intent(context, activityClazz);

    // An empty actionStack leaves the intent without an action and is reported to analytics as
    // "Unknown"; the shown callers always pass a non-empty one.
    if (TextUtils.isEmpty(actionStack)) {
      actionStack = "Unknown";
    } else {
      intent.setAction(actionStack);
    }

    // These bundle keys match the ones read by NavigationTarget.fromIntent and
    // RefillNavigationTarget.fromIntent2.
    if (navTo != null) {
      final Bundle bundle = new Bundle();
      bundle.putParcelable("rxpharmacy.model.EXTRA_NAVTO_DATA", navTo);
      intent.putExtra("rxpharmacy.model.EXTRA_NAVTO_BUNDLE", bundle);
    }

    final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
    stackBuilder.addNextIntent(intent);

    // The notification id doubles as the request code, so each id gets its own PendingIntent.
    // FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with the same id.
    final PendingIntent pendingIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

    // This default color is also used below to tint the large icon.
    if (color == null) {
      color = context.getResources().getColor(R.color.pharmacy_color_primary);
    }

    // The summary shares title, text and intent with the child; it is posted only when createGroup
    // is true.
    final NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(context, channelId)
        .setSmallIcon(R.drawable.notification_icon)
        .setContentTitle(title)
        .setContentText(message)
        .setPriority(Notification.PRIORITY_DEFAULT)
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .setGroup(groupKey)
        .setGroupSummary(true)
        .setColor(color);

    final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
        .setSmallIcon(R.drawable.notification_icon)
        .setContentTitle(title)
        .setContentText(message)
        .setPriority(Notification.PRIORITY_DEFAULT)
        .setContentIntent(pendingIntent)
        .setGroup(groupKey)
        .setAutoCancel(true)
        .setColor(color);

    if (iconResourceId != null) {
      final Resources resources = context.getResources();
      final Drawable iconDrawable = ResourcesCompat.getDrawable(resources, iconResourceId, null);
      // If no drawable is returned, the whole notification is abandoned, not just the icon.
      if (iconDrawable == null) {
        return;
      }

      final Drawable tintedIcon = DrawableCompat.wrap(iconDrawable);
      DrawableCompat.setTint(tintedIcon, color);

      final Bitmap bitmap = AppUtils.toBitmap(tintedIcon);
      builder.setLargeIcon(bitmap);
      summaryBuilder.setLargeIcon(bitmap);
    }

    final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
    if (createGroup) {
      // Posting under the fixed groupId replaces any earlier summary of that group rather than
      // adding another.
      notificationManager.notify(groupId, summaryBuilder.build());
    }
    notificationManager.notify(notificationId, builder.build());

    final EventContext data = new EventContext()
        .setAction(actionStack);
    AnalyticsTracker.getInstance().trackStructuredEventWithContexts(AppEvent.notificationShown, data);
  }

  public static void showMiscellaneousNotification(Context context, String title, String message, Integer color, Integer iconResourceId, String actionStack, Parcelable navTo) {
    // currentTimeMillis is truncated to int, and times 3 plus 2 it lands in the miscellaneous
    // slot, wrapping on overflow; a truncated value of 1000 would give 3002.
    final int id = computeNotificationId(2, (int) System.currentTimeMillis());

    if (TextUtils.isEmpty(actionStack)) {
      actionStack = "generic";
    }

    // Group id -2 is never posted, because createGroup is false here.
    showNotification(
        context,
        "rxpharmacy.notification.MISCELLANEOUS_GROUP_KEY",
        -2,
        "rxpharmacy.notification.MISCELLANEOUS_CHANNEL_ID",
        MainActivity.class,
        id,
        title,
        message,
        color,
        iconResourceId,
        actionStack,
        navTo,
        false);
  }

  public static void showRefillReminder(Context context, int id, String message, Integer color) {
    showReminderNotification(
        context,
        "rxpharmacy.reminder.REFILL_REMINDER_CHANNEL_ID",
        computeNotificationId(1, id),
        context.getString(R.string.refill_notification_title),
        message,
        color,
        "app_refill_reminder");
  }

  private static void showReminderNotification(
      Context context,
      String channelId,
      int notificationId,
      String title,
      String message,
      Integer color,
      String actionStack) {

      // Reminders pass no icon and no navigation target, and they always post the shared summary
      // under -1.
      showNotification(
          context,
          "rxpharmacy.reminder.REMINDER_GROUP_KEY",
          -1,
          channelId,
          ReminderActivity.class,
          notificationId,
          title,
          message,
          color,
          null,
          actionStack,
          null,
          true);

  }

}
