/*
 * Wraps one shared Snowplow Tracker for the app. initialize must run first: it keeps the
 * application context, builds an emitter from the collector address resource and a Subject
 * carrying the device id, then attaches default global contexts and registers the tracker with
 * Tracker.init. setPharmacyId, setPharmacy and updateConsent swap single global contexts by tag.
 * The track methods turn events into Structured or ScreenView payloads with per-event contexts
 * from buildContexts. While tracker is null, events are built and optionally logged but not sent.
 */
package app.telemetry;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.pocketrx.family_drug20160922095111.R;

import app.model.Account2;
import app.model.Pharmacy;

import app.analytics.contexts.AnalyticsContext;
import app.analytics.contexts.AppInfoContext;
import app.analytics.contexts.ConsentContext;
import app.analytics.contexts.NetworkEventContext;
import app.analytics.contexts.PharmacyContext;
import app.analytics.contexts.PlatformContext;
import app.analytics.contexts.SessionConfig;
import app.analytics.contexts.StandardContext;

import app.analytics.events.AnalyticsEvent;
import app.analytics.events.AppEvent;
import app.analytics.events.NetworkEvent;
import app.analytics.events.Page;
import app.analytics.events.UserEvent;

import app.ui.AppUtils;
import app.ui.BuildUtils;
import app.ui.InstallationManager;

import java.util.ArrayList;
import java.util.Arrays;

import android.net.Uri;

import com.snowplowanalytics.snowplow.tracker.DevicePlatforms;
import com.snowplowanalytics.snowplow.tracker.Emitter;
import com.snowplowanalytics.snowplow.tracker.Subject;
import com.snowplowanalytics.snowplow.tracker.Tracker;
import com.snowplowanalytics.snowplow.tracker.emitter.HttpMethod;
import com.snowplowanalytics.snowplow.tracker.emitter.RequestCallback;
import com.snowplowanalytics.snowplow.tracker.emitter.RequestSecurity;
import com.snowplowanalytics.snowplow.tracker.events.ScreenView;
import com.snowplowanalytics.snowplow.tracker.events.Structured;
import com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson;

/**
 * Snowplow分析跟踪器的封装
 */
public class AnalyticsTracker {
    /**
     * Created lazily under the class lock in getInstance; the instance fields themselves are read
     * and written without locking.
     */
    private static AnalyticsTracker instance;
    /**
     * Stays null until initialize gets both an emitter and a Subject; every send and context
     * update returns early while it is null.
     */
    private Tracker tracker;
    /**
     * Application context set by initialize; isLoggable, createEmitter, createTrackerConfig and
     * setActive all read it.
     */
    private Context context;

    /**
     * These flags are stored for callers to read. cookiesEnabled and sessionTracking also feed
     * buildSessionConfig, and ecommerceTracking gates setActive.
     */
    private boolean trackingEnabled = false;
    private boolean consentGiven = false;
    private boolean consentAccepted = false;

    /**
     * Read by getReferrer and checked in setActive.
     */
    private boolean active = false;
    private boolean cookiesEnabled = false;
    private boolean lifecycleTracking = false;
    private boolean screenTracking = false;
    private boolean ecommerceTracking = false;
    private boolean exceptionTracking = false;
    private boolean geoTracking = false;
    private boolean sessionTracking = false;

    private AnalyticsTracker() {
        // 空构造函数
    }

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The referrer sent with the app-open event: "branch" once a Branch link was clicked, else null.
     */
    public String getReferrer() {
        return active ? "branch" : null;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public boolean isConsentAccepted() {
        return consentAccepted;
    }

    public boolean isConsentGiven() {
        return consentGiven;
    }

    public boolean isLifecycleTracking() {
        return lifecycleTracking;
    }

    public boolean isScreenTracking() {
        return screenTracking;
    }

    public boolean isGeoTracking() {
        return geoTracking;
    }

    public boolean isExceptionTracking() {
        return exceptionTracking;
    }

    public boolean isEcommerceTracking() {
        return ecommerceTracking;
    }

    /**
     * Builds a new config on each call from the current cookiesEnabled and sessionTracking values,
     * so later setter calls show up in later configs.
     */
    public SessionConfig buildSessionConfig() {
        // 生成会话配置
        SessionConfig config = new SessionConfig()
                .setCookiesEnabled(cookiesEnabled)
                .setSessionTracking(sessionTracking);
        return config;
    }

    /**
     * markBranchInstall runs on every call with true while ecommerceTracking is on, so calling
     * setEcommerceTracking(true) after setActive(true) marks nothing until setActive is called
     * again.
     */
    public void setActive(boolean isActive) {
        active = isActive;
        // The install is only marked when both flags hold: the application sets the second one
        // at start, once both analytics initializers have run.
        if (active && isEcommerceTracking()) {
            InstallationManager.getInstance().markBranchInstall(context);
        }
    }

    public void setTrackingEnabled(boolean isEnabled) {
        trackingEnabled = isEnabled;
    }

    public void setCookiesEnabled(boolean isEnabled) {
        cookiesEnabled = isEnabled;
    }

    public void setLifecycleTracking(boolean isEnabled) {
        lifecycleTracking = isEnabled;
    }

    public void setScreenTracking(boolean isEnabled) {
        screenTracking = isEnabled;
    }

    public void setSessionTracking(boolean isEnabled) {
        sessionTracking = isEnabled;
    }

    public void setGeoTracking(boolean isEnabled) {
        geoTracking = isEnabled;
    }

    public void setExceptionTracking(boolean isEnabled) {
        exceptionTracking = isEnabled;
    }

    public void setEcommerceTracking(boolean isEnabled) {
        ecommerceTracking = isEnabled;
    }

    /**
     * A null or empty id returns before any context is built.
     */
    public void setPharmacyId(String pharmacyId) {
        if (TextUtils.isEmpty(pharmacyId)) {
            return;
        }

        // 生成、添加上下文，并设置跟踪对象
        SelfDescribingJson context = new PharmacyContext()
                .setPharmacyId(pharmacyId)
                .build(isLoggable());
        if (tracker == null) {
            return;
        }
        // Removing by tag before adding keeps one pharmacy context; repeated calls replace the
        // previous one instead of stacking copies.
        tracker.removeGlobalContext(context.tag());
        tracker.addGlobalContext(context);
    }

    /**
     * The id goes through setPharmacyId, which skips an empty id, while the standard context is
     * still rebuilt from load() and swapped by tag.
     */
    public void setPharmacy(Pharmacy pharmacy) {
        if (pharmacy == null) {
            return;
        }

        // 记录药剂id
        setPharmacyId(pharmacy.getPharmacyId());

        // 记录药剂
        SelfDescribingJson context = new StandardContext()
                .load()
                .build(isLoggable());
        if (tracker == null) {
            return;
        }
        tracker.removeGlobalContext(context.tag());
        tracker.addGlobalContext(context);
    }

    /**
     * Both flags are updated before the tracker check, so the getters reflect the latest account
     * even with no tracker; a null account leaves consentAccepted false.
     */
    public void updateConsent(Account2 updatedConsent) {
        // 记录完整的同意状态
        consentGiven = AppUtils.isActiveItem(updatedConsent);
        consentAccepted = updatedConsent != null && updatedConsent.isEmailVerified();

        SelfDescribingJson context = new ConsentContext()
                .setConsent(updatedConsent)
                .build(isLoggable());
        if (tracker == null) {
            return;
        }
        tracker.removeGlobalContext(context.tag());
        tracker.addGlobalContext(context);
    }

    /**
     * Context is assigned first because both create methods read it. The tracker sends session,
     * mobile and crash data plus lifecycle events, with a foreground timeout of 5 * 60 = 300
     * against 120 for background.
     */
    public void initialize(Application application) {
        context = application.getApplicationContext();

        Emitter emitter = createEmitter();
        Subject trackerConfig = createTrackerConfig();
        // An empty collector address resource makes createEmitter return null, leaving tracker
        // null so every later call sends nothing.
        if ((emitter == null) || (trackerConfig == null)) {
            // 如果无法配置数据发射器，或者无法配置跟踪器，则不要构建跟踪器
            return;
        }

        // 创建跟踪器实例
        tracker = new Tracker.TrackerBuilder(emitter, "com_example_android", "Android", context)
                .subject(trackerConfig)
                .mobileContext(true)
                .applicationCrash(true)
                .sessionContext(true)
                .foregroundTimeout(5 * 60L)
                .backgroundTimeout(120L)
                .lifecycleEvents(true)
                .platform(DevicePlatforms.Mobile)
                .build();

        // 添加以下特异性上下文
        SelfDescribingJson appContext = new AppInfoContext(application)
                .build(isLoggable());
        // All default contexts are attached before Tracker.init receives the tracker.
        tracker.addGlobalContext(appContext);
        SelfDescribingJson platformContext = new PlatformContext()
                .build(isLoggable());
        tracker.addGlobalContext(platformContext);
        // These three are built without data so each tag already exists. setPharmacyId,
        // setPharmacy and updateConsent later remove them by tag and add filled copies.
        SelfDescribingJson pharmacyContext = new PharmacyContext()
                .build(isLoggable());
        SelfDescribingJson standardContext = new StandardContext()
                .build(isLoggable());
        SelfDescribingJson consentContext = new ConsentContext()
                .build(isLoggable());
        tracker.addGlobalContext(pharmacyContext);
        tracker.addGlobalContext(standardContext);
        tracker.addGlobalContext(consentContext);

        // Registers this tracker as the library's shared instance.
        Tracker.init(tracker);
    }

    /**
     * Every event type routed here is sent as a Structured event, with category, name as action,
     * and label; debug builds also log the three fields at warning level.
     */
    private void sendEvent(AnalyticsEvent event, AnalyticsContext... contexts) {
        Structured.Builder<?> trackedEvent = Structured.builder()
                .category(event.getCategory())
                .action(event.getName())
                .label(event.getLabel());

        if (isLoggable()) {
            String report = "action: " + event.getName() + "\n" +
                    "category: " + event.getCategory() + "\n" +
                    "label: " + event.getLabel();
            Log.w(TAG, report);
        }

        // 处理上下文
        ArrayList<SelfDescribingJson> sourceContexts = buildContexts(contexts);
        // buildContexts gives null for an empty array, and an empty list when every entry is null
        // or builds to null; customContext is only set when this guard lets the list through.
        if (!AppUtils.isEmptyCollection(sourceContexts)) {
            trackedEvent.customContext(sourceContexts);
        }

        // The payload is built and logged even without a tracker; only the send is skipped.
        if (tracker == null) {
            return;
        }
        tracker.track(trackedEvent.build());
    }

    /**
     * The network context is appended after the caller's contexts; the copy into an ArrayList is
     * needed because Arrays.asList is fixed-size and rejects add. Two app contexts become an array
     * of three with the network context last.
     */
    private void sendEventWithContext(NetworkEvent event, NetworkEventContext context, AnalyticsContext... appContexts) {
        // 将所有上下文连接起来
        ArrayList<AnalyticsContext> tempContexts = new ArrayList<>(Arrays.asList(appContexts));
        tempContexts.add(context);

        sendEvent(event, tempContexts.toArray(new AnalyticsContext[0]));
    }

    /**
     * Null builders and builders that return null are skipped, so the result can hold fewer
     * entries than were passed.
     */
    private ArrayList<SelfDescribingJson> buildContexts(AnalyticsContext... contexts) {
        // 如果没有上下文，则不处理
        if (AppUtils.isEmptyArray(contexts)) {
            return null;
        }

        // 从传入的构建器构建所有上下文
        ArrayList<SelfDescribingJson> processedContexts = new ArrayList<>();
        for (AnalyticsContext builder : contexts) {
            if (builder == null) {
                continue;
            }

            SelfDescribingJson newContext = builder.build(isLoggable());
            if (newContext != null) {
                processedContexts.add(newContext);
            }
        }

        return processedContexts;
    }

    /**
     * Checked on each call from the stored context, so logging depends on initialize having run.
     */
    private boolean isLoggable() {
        return BuildUtils.isDebugBuild(context);
    }

    /**
     * 使用自定义的“StartEvent”上下文跟踪网络事件
     * @param event 要记录得网络请求事件
     */
    public void trackStartEvent(NetworkEvent event) {
        sendEvent(event, (new NetworkEventContext()).start());
    }

    /**
     * 使用自定义的“StartEvent”上下文跟踪网络事件--包括可选上下文
     * @param event 要记录得网络请求事件
     * @param contexts (可选)特定应用程序上下文作为补充信息
     */
    public void trackStartEventWithContexts(NetworkEvent event, AnalyticsContext... contexts) {
        sendEventWithContext(event, (new NetworkEventContext()).start(), contexts);
    }

    /**
     * 使用自定义的“EndEvent”上下文跟踪网络事件
     * @param event 要记录得网络请求事件
     */
    public void trackEndEvent(NetworkEvent event) {
        sendEvent(event, (new NetworkEventContext()).end());
    }

    /**
     * 使用自定义的“EndEvent”上下文跟踪网络事件--包括可选上下文
     * @param event 要记录得网络请求事件
     * @param contexts (可选)特定应用程序上下文作为补充信息
     */
    public void trackEndEventWithContexts(NetworkEvent event, AnalyticsContext... contexts) {
        sendEventWithContext(event, (new NetworkEventContext()).end(), contexts);
    }

    /**
     * 根据用户的活动记录用户浏览视图
     * @param page 用户访问的页面
     */
    public void trackPageView(Page page) {
        // A one-element array holding null is passed instead of no contexts; buildContexts skips
        // the null and returns an empty list, so no custom context is attached.
        trackPageViewWithContexts(page, new AnalyticsContext[]{ null});
    }

    /**
     * 根据用户的活动记录用户浏览视图--包括可选上下文
     * @param page 用户访问的页面
     * @param contexts (可选)特定应用程序上下文作为补充信息
     */
    public void trackPageViewWithContexts(Page page, AnalyticsContext... contexts) {
        // page.label serves as both the screen name and the debug log text.
        ScreenView.Builder<?> pageViewBuilder =  ScreenView.builder()
                .name(page.label);

        if (isLoggable()) {
            String report = "Page View: " + page.label;
            Log.w(TAG, report);
        }

        // 处理上下文
        ArrayList<SelfDescribingJson> sourceContexts = buildContexts(contexts);
        if (!AppUtils.isEmptyCollection(sourceContexts)) {
            pageViewBuilder.customContext(sourceContexts);
        }

        if (tracker == null) {
            return;
        }
        tracker.track(pageViewBuilder.build());
    }

    /**
     * Also passes a single null, which buildContexts drops.
     */
    public void trackStructuredEvent(AppEvent event) {
        trackStructuredEventWithContexts(event, new AnalyticsContext[]{ null});
    }

    public void trackStructuredEventWithContexts(AppEvent event, AnalyticsContext... contexts) {
        sendEvent(event, contexts);
    }

    /**
     * Goes through sendEvent like structured events, so a UserEvent is also sent as a Structured
     * event built from its category, name and label.
     */
    public void trackUnstructuredEvent(UserEvent event) {
        trackUnstructuredEventWithContexts(event, new AnalyticsContext[]{ null});
    }

    public void trackUnstructuredEventWithContexts(UserEvent event, AnalyticsContext... contexts) {
        sendEvent(event, contexts);
    }

    /**
     * Returns null when the address resource is empty, which stops initialize from building a
     * tracker.
     */
    private Emitter createEmitter() {
        // 创建发射器
        String address = context.getString(R.string.snowplow_data_uri);
        if (TextUtils.isEmpty(address)) {
            // 如果没有配置地址，则不会构建发射器
            return null;
        }

        Uri collector = Uri.parse(address);
        // Only the parsed authority goes to the builder; a scheme of exactly "http" selects HTTP,
        // and any other scheme or none selects HTTPS.
        Emitter.EmitterBuilder builder = new Emitter.EmitterBuilder(collector.getAuthority(), context)
                .method(HttpMethod.POST)
                .security("http".equals(collector.getScheme()) ? RequestSecurity.HTTP : RequestSecurity.HTTPS)
                .callback(new RequestCallback() {
                    // 不处理发送结果
                    @Override
                    public void onFailure(int successCount, int failureCount) {
                    }

                    @Override
                    public void onSuccess(int successCount) {
                    }
                });

        return builder.build();
    }

    /**
     * The device id becomes the Snowplow user id; an empty id is reported through AppLogger.error
     * and the user id is left unset, but the Subject is still returned.
     */
    private Subject createTrackerConfig() {
        Subject config = new Subject.SubjectBuilder()
                .context(context)
                .build();

        String deviceId = InstallationManager.getInstance().getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            String report = "Unable to set device id: " + deviceId;
            AppLogger.getInstance().error(TAG, report);
        } else {
            config.setUserId(deviceId);
        }
        return config;
    }

    private static final String TAG = "SnowplowTracker";
}
