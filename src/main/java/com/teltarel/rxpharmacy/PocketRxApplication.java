/*
 * Runs the app's one-time global setup when the process's Application is created. Crash reporting
 * and logging start first. The installation record is then loaded and analytics tracking is
 * started. Next come a pharmacy-clearing task, the notification channels, push notifications
 * through OneSignal with app tags, and Branch with configured URLs. Finally the analytics manager
 * starts, the app-start event is recorded, and the dose reminder service is queued.
 */
package com.teltarel.rxpharmacy;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.analytics.events.AppEvent;
import app.task.ClearPharmacyTask;
import app.telemetry.AnalyticsTracker;
import app.telemetry.AppLogger;
import app.telemetry.SentryReporter;
import app.ui.InstallationManager;

import com.teltarel.rxpharmacy.reminder.ReminderIntentService;
import com.onesignal.OneSignal;
import com.pocketrx.family_drug20160922095111.R;

import app.config.AnalyticsManager;

import navigation.NotificationHelper;

/**
 * 应用程序的入口，负责应用中的全局初始化工作。
 */
public class PocketRxApplication extends Application {

    @Override
    public void onCreate() {
        // The framework requires super.onCreate to be called; it runs before any app
        // initialisation.
        super.onCreate();

        //初始化SentryReporter
        SentryReporter.getInstance().initialize(this);
        AppLogger.getInstance().initialize(this);

        // The application context, not the Application itself, is handed to the installation
        // loader and the clearing task.
        Context appContext = getApplicationContext();
        //加载安装信息
        InstallationManager.getInstance().loadInstallation(appContext);
        //初始化分析跟踪器
        AnalyticsTracker.getInstance().initialize(this);
        // 启动药店清理任务
        new ClearPharmacyTask(appContext).execute();
        //创建通知通道
        createNotificationChannels();
        // 初始化OneSignal
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
        // This runs after the OneSignal builder chain above, and initAppInfo itself calls OneSignal.sendTag.
        initAppInfo();
        // Branch初始化
        // Branch talks to no outside host: its API and CDN addresses point at this machine.
        io.branch.referral.Branch.setAPIUrl(getString(R.string.branch_api_url));
        // Both Branch URLs are set before getAutoInstance creates the Branch instance, so the
        // instance starts with them.
        io.branch.referral.Branch.setCDNBaseUrl(getString(R.string.branch_cdn_url));
        io.branch.referral.Branch.getAutoInstance(this);
        // 初始化AnalyticsManager
        AnalyticsManager.getInstance().initialize(this);
        //跟踪启动app
        AnalyticsTracker.getInstance().trackStructuredEvent(AppEvent.appStart);
        // Ecommerce tracking is switched on only after the app-start event has been sent.
        AnalyticsTracker.getInstance().setEcommerceTracking(true);
        // Launch the dose reminder service
        ReminderIntentService.enqueueWork(this, new Intent());
    }

    /**
     * 在Android O及以上版本创建应用的通知通道
     */
    private void createNotificationChannels() {

        // NotificationChannel exists only from API 26 (O); on older versions notifications need no
        // channels and the method returns.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Without a NotificationManager no channels are created, and the rest of startup goes on.
        if (notificationManager == null) {
            return;
        }

        // 创建服药提醒通知通道
        String channelName = getApplicationContext().getString(R.string.dose_reminder_notification_channel_name);
        // Android treats creating a channel whose ID already exists as a no-op for its importance,
        // so running this on every launch is harmless. These ID strings must match the ones used
        // when posting notifications.
        NotificationChannel notificationChannel = new NotificationChannel(
                "rxpharmacy.reminder.DOSE_REMINDER_CHANNEL_ID",
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT);

        notificationManager.createNotificationChannel(notificationChannel);
        // Create the refill notification channel
        channelName = getApplicationContext().getString(R.string.refill_reminder_notification_channel_name);
        notificationChannel = new NotificationChannel(
                "rxpharmacy.reminder.REFILL_REMINDER_CHANNEL_ID",
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT);

        notificationManager.createNotificationChannel(notificationChannel);
        // Create the miscellaneous notification channel
        channelName = getApplicationContext().getString(R.string.miscellaneous_notification_channel_name);
        notificationChannel = new NotificationChannel(
                "rxpharmacy.notification.MISCELLANEOUS_CHANNEL_ID",
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT);

        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Registers the tag listener, then sends fixed AppId and VersionName tags straight to
     * OneSignal, and the localised app name through NotificationHelper.
     */
    private void initAppInfo() {
        //注册标签监听
        NotificationHelper.registerTagListener();
        //设置APP包名信息
        OneSignal.sendTag("AppId", "com.example.pharmacyapp");
        //设置版本信息
        OneSignal.sendTag("VersionName", "4.0.1");

        String appName = this.getApplicationContext().getResources().getString(R.string.app_name);
        NotificationHelper.sendTag("AppName", appName);
    }
}
