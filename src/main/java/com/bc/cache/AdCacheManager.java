/*
 * Manages the life of one ad across the SDK: it sends ad requests through a registered SDK
 * wrapper, turns user clicks into web, download, deep-link or mini-program actions, and receives
 * download and install callbacks. Each step is reported twice: as a tracking report through
 * ActionManager, and through dispatchEvent, which queues the event on taskQueue for the wrapper
 * named by the ad. init must run first, because it creates taskQueue and the wrappers and hands
 * this object to the downloader and installer. A background timer rechecks install records and
 * fires install tracking URLs for packages that appear within a day.
 */
package com.bc.cache;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.bc.activities.CloverDialogActivity;
import com.bc.activities.details.AppDetailsActivity;
import com.bc.activities.details.AppDetailsWebViewActivity;
import com.bc.activities.details.cache.AdInfoCache;
import com.bc.activities.details.notification.NotificationHelper;
import com.bc.ad.AdEvent;
import com.bc.aidl.AppDetails;
import com.bc.cache.downloader.AdCacheFileDownloadManager;
import com.bc.cache.downloader.ApkInstaller;
import com.bc.common.Device;
import com.bc.common.SdkVersion;
import com.bc.common.TaskExecutor;
import com.bc.common.TaskThread;
import com.bc.common.tools.AdStateUtils;
import com.bc.common.util.DeviceUtil;
import com.bc.common.util.Logger;
import com.bc.common.tools.PackageUtils;
import com.bc.config.CloverConfig;
import com.bc.install.InstallRecord;
import com.bc.install.tracker.InstallTracker;
import com.bc.loader.AdInfo;
import com.bc.loader.AdRequestBean;
import com.bc.loader.CloverApi;
import com.bc.loader.RequestParams;
import com.bc.report.ActionManager;
import com.bc.report.AdReport;
import com.bc.report.ClickReport;
import com.bc.report.DetailReport;
import com.bc.report.InstallReport;
import com.bc.report.ReportParams;
import com.bc.report.ResultReport;
import com.bc.report.ShowReport;
import com.bc.utils.BundleUtil;
import com.bc.utils.ContextUtils;
import com.bc.utils.DigestUtils;
import com.bc.utils.MiniProUtil;
import com.bc.utils.PathUtils;
import com.bc.utils.ProcessUtils;
import com.bc.utils.TrackUtils;
import com.bc.wrapper.AdRequestHandle;
import com.bc.wrapper.AdRequestListener;
import com.bc.wrapper.CloverSdkWrapper;
import com.bc.wrapper.DownloadCallback;
import com.bc.wrapper.ISDKWrapper;
import com.bc.wrapper.SdkAdRequest;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Process-wide singleton. It takes a single GPS fix as a LocationListener and receives download
 * and install progress as the DownloadCallback passed to the downloader and installer; the last
 * fix is sent with later ad requests.
 */
public class AdCacheManager implements LocationListener, DownloadCallback {

    /**
     * Set by init; requestAdInternal refuses to request while it is empty.
     */
    private String appKey;
    public static String PLATFORM_ID = "102001";
    public static String appId;
    /**
     * Time of the last install-record scan, used to throttle scheduleCheck; 0 until the first
     * scan, so the first timer tick always scans.
     */
    private long lastCheckTime;
    private final long fifteenMinutesMillis = 15 * 60 * 1000;
    private final long oneDayMillis = (long) 24 * 60 * 60 * 1000;
    private final int actionTypeWeb = 1;
    private final int actionTypeDownload = 2;
    Context context;
    private ActionManager actionManager;
    private TaskThread taskQueue;
    /**
     * Gates only the work of each timer tick; the timer keeps rescheduling itself while this is
     * false.
     */
    private boolean enabled;
    /**
     * Ensures startAdCheck starts the repeating timer once, even though both init and every
     * requestAd post a call to it.
     */
    private boolean checkStarted;
    private ApkInstaller apkInstaller;
    private String gpsLon;
    private String gpsLat;
    private String gpsSpeed;
    private String gpsAccuracy;
    private long gpsTime;
    /**
     * Wrappers keyed by the name an AdInfo reports from getAdName; initSdkWrapper registers a
     * single entry, "bc_ad". Lookups made before init throw, because the map is still null.
     */
    Map<String, ISDKWrapper> sdkWrappers;

    private static AdCacheManager instance = new AdCacheManager();
    private static final List<String> sdkNames = new ArrayList<>();
    private static HashMap<String, ConcurrentHashMap<String, Object>> adCacheMap;

    static {
        sdkNames.add("bc_ad");
        adCacheMap = new HashMap<>();
    }

    /**
     * Returns the eagerly created instance; the null check only matters if the static field is
     * ever cleared.
     */
    public static synchronized AdCacheManager getInstance() {
        if (null == instance) {
            instance = new AdCacheManager();
        }
        return instance;
    }

    private AdCacheManager() {
        
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location stores the string "0" for each coordinate and the current time as the
        // fix time, so request parameters are never left unset after a callback.
        gpsSpeed = String.valueOf(location == null ? "0" : location.getSpeed());
        gpsAccuracy = String.valueOf(location == null ? "0" : location.getAccuracy());
        gpsLat = String.valueOf(location == null ? "0" : location.getLatitude());
        gpsLon = String.valueOf(location == null ? "0" : location.getLongitude());
        gpsTime = location == null ? System.currentTimeMillis() : location.getTime();
        Logger.debug("AdCacheManager", " onLocationChanged speed " + gpsSpeed + " accuracy " + gpsAccuracy
                + " lat " + gpsLat + " lon " + gpsLon);
        // Unregisters right after the first callback, so only one fix is taken per init and later
        // requests reuse it.
        Device.removeLocationUpdates(context, this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Interval in seconds between install-record checks: 30 normally, 10 when the server test mode
     * flag is on.
     */
    private long getCheckInterval() {
        long interval = 30;
        if (CloverConfig.SERVER_TEST_MODE) {
            interval = 10;
        }
        return interval;
    }

    /**
     * Assigned in initCache; requestDownload and cancelAdDownload use it and need init to have
     * run.
     */
    AdCacheFileDownloadManager downloadManager;

    private ExecutorService executor = TaskExecutor.getExecutor();
    private ScheduledExecutorService scheduler = TaskExecutor.getScheduledExecutor();

    NotificationHelper notificationHelper;
    /**
     * Typed as Object and checked with instanceof in notifyProgress, so any value can be stored,
     * but only a CloverApi.ProgressCallback receives progress.
     */
    private Object progressListener;

    private void initCache(Context context) {
        if (null == context) {
            Logger.error("AdCacheManager", " init cache method context is null should return early");
            return;
        }
        // appId must already be assigned when this runs, since it becomes the downloader's file
        // name prefix; init sets it before calling here.
        downloadManager = AdCacheFileDownloadManager.getInstance(context);
        downloadManager.setDownloadCallback(this);
        downloadManager.setNamePrefix(appId);
        ContextUtils.init(context);
    }

    /**
     * Builds one SdkAdRequest and sends it to the "bc_ad" wrapper; results come back only through
     * the listener, and both branches return null. A missing wrapper or an exception thrown by
     * requestAd is reported as a request failure (notifyEvent 4) with code 102 or 105.
     */
    private AdRequestHandle loadAd(String posId, AdRequestListener listener, int adType, RequestParams requestParams,
                                   int adPosition, int adCount, int requestType) {
        ISDKWrapper wrapper;
        if (sdkWrappers != null) {
            wrapper = sdkWrappers.get("bc_ad");
        } else {
            wrapper = null;
        }
        if (wrapper == null) {
            String errMsg = new StringBuilder("Can not find ").append("bc_ad").append("'s sdk implements, current version ")
                    .append(SdkVersion.getVersion()).append(" support size is ")
                    .append(sdkWrappers != null ? sdkWrappers.size() + sdkWrappers.keySet().toString() : "null").toString();
            Logger.error("AdCacheManager", errMsg);
            notifyEvent(4, null, errMsg, 102);
        } else {
            SdkAdRequest.Builder builder = new SdkAdRequest.Builder().setAppId(appId).setRequestType(requestType)
                    .setPosId(posId).setAdType(adType).setAppKey(appKey)
                    .put("ol_pkgName", requestParams == null ? "" : requestParams.olPkgName)
                    .put("rq_ad_time", Long.valueOf(requestParams == null ? 0L : requestParams.requestTime))
                    .setAdPosition(adPosition)
                    .setAdCount(adCount);
            // GPS values go only to CloverSdkWrapper requests; before any fix arrives the string
            // fields are still null.
            if (wrapper instanceof CloverSdkWrapper) {
                builder.put("gps_lat", gpsLat).put("gps_lon", gpsLon).put("gps_time", Long.valueOf(gpsTime))
                        .put("gps_speed", gpsSpeed).put("gps_accuracy", gpsAccuracy);
            }
            try {
                wrapper.requestAd(builder.build(), listener);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("AdCacheManager", "Exception when request ad : " + e);
                notifyEvent(4, null, "Exception when request ad : " + e.getMessage(), 105);
            }
        }
        return null;
    }

    /**
     * Scans install records off the calling thread, at most once per fifteen minutes. Example: a
     * scan at T sets lastCheckTime to T, a tick at T plus 30 s sees a difference of 30,000 ms, not
     * over 900,000, and skips. Math.abs lets a clock set backwards by more than fifteen minutes
     * also start a scan.
     */
    final void scheduleCheck() {
        // currentTime is captured once and passed to every record, so all records in one scan are
        // aged against the same instant.
        final long currentTime = System.currentTimeMillis();
        if (null != executor && Math.abs(currentTime - lastCheckTime) > fifteenMinutesMillis) {
            lastCheckTime = currentTime;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    List<InstallRecord> records = InstallTracker.getInstance(context).getRecords();
                    if (records == null) {
                        return;
                    }
                    for (InstallRecord record : records) {
                        checkInstalled(record, currentTime);
                    }
                }
            });
        }
    }


    /**
     * Starts the repeating timer on first use only. Both callers post through mainHandler, so this
     * runs on the main thread.
     */
    final void startAdCheck() {

        if (!checkStarted) {
            checkStarted = true;
            Logger.debug("AdCacheManager", "startACheck now ");
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    scheduleCheckTimer();
                }
            }, 0, TimeUnit.SECONDS);
        }
    }

    /**
     * Each run reschedules the same Runnable with the interval read once here, so the timer
     * repeats every 30 (or 10) seconds for the life of the scheduler, and enabled only decides
     * whether a tick does any work.
     */
    final void scheduleCheckTimer() {
        final long interval = getCheckInterval();
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                if (enabled) {
                    scheduleCheck();
                }
                scheduler.schedule(this, interval, TimeUnit.SECONDS);
            }
        }, interval, TimeUnit.SECONDS);
    }

    public void trackAppDetails(Context context, boolean status, int resultCode, String message,
                                int from, AdInfo adInfo) {
        trackAppDetails(context, status, resultCode, message, from, adInfo, 0);
    }

    /**
     * Sends a detail-page report; a missing context or an init that has not run yet skips it, and
     * exceptions are only logged. adClickrStatus defaults to 0 through the shorter overload.
     */
    public void trackAppDetails(Context context, boolean status, int resultCode, String message,
                                int from, AdInfo adInfo, int adClickrStatus) {
        if (null == context || null == actionManager) {
            return;
        }
        try {
            DetailReport report = new DetailReport();
            report.result = status ? "ok" : "failed";
            report.reason = message;
            report.resultCode = resultCode;
            report.from = from;
            if (null != adInfo) {
                report.adInfo = adInfo;
            }
            report.clickStatus = adClickrStatus;
            actionManager.trackAppDetails(context, report);
        } catch (Exception e) {
            Logger.debug("AdCacheManager", "trackAppDetailsEvent Exception:" + e);
        }
    }

    /**
     * Wraps the event in a CacheTask with no delay and posts it to taskQueue, so
     * wrapper.reportEvent runs off the caller's thread; failures there only log the ad's uuid.
     * init must have created taskQueue first.
     */
    public void dispatchEvent(int adEvent, final AdInfo adInfo) {
        if (null == adInfo) {
            return;
        }
        EventDispatchTask eventTask = new EventDispatchTask(adEvent, adInfo);
        CacheTask task = new CacheTask(0, eventTask, new Runnable() {
            @Override
            public void run() {
                Logger.error("AdCacheManager", "dispatch event failed, uuid " + adInfo.getUUID());
            }
        });
        taskQueue.post(task);
    }

    /**
     * Call once with an application or activity context before any other method; the order matters
     * because initCache reads appId and the installer and cache receive this object as their
     * callback and manager.
     */
    public void init(Context context, String appId, String appKey) {
        this.context = context;
        AdCacheManager.appId = appId;
        this.appKey = appKey;
        taskQueue = new TaskThread();
        taskQueue.start();
        actionManager = ActionManager.getInstance();
        actionManager.init(this.context);
        initCache(this.context);
        apkInstaller = ApkInstaller.getInstance();
        apkInstaller.init(this.context, this);
        AdInfoCache.getInstance().setManager(this);
        notificationHelper = new NotificationHelper(this.context);

        // When requests come through the JG path, the timer is not started here and starts on the
        // first requestAd instead.
        if (!CloverConfig.REQUEST_FROM_JG) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startAdCheck();
                }
            }, postDelayMillis);
        }

        reportAppStart();
        initSdkWrapper();

        // When the location request is not accepted, the listener is removed at once so it does
        // not stay registered.
        if (!Device.requestLocation(this.context, this)) {
            Device.removeLocationUpdates(this.context, this);
        }
        if (null != executor) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    reportActiveTime(android.os.Process.myPid(), System.currentTimeMillis());
                }
            });
        }
    }

    /**
     * Delay before the first startAdCheck; field initializers run at construction, so it is
     * already set when init uses it.
     */
    long postDelayMillis = 8000;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Replaces any wrapper already stored under "bc_ad", so calling init again installs a fresh
     * CloverSdkWrapper.
     */
    private void initSdkWrapper() {
        if (sdkWrappers == null) {
            sdkWrappers = new HashMap<>();
        }
        ISDKWrapper wrapper = new CloverSdkWrapper();
        wrapper.init(context, null);
        sdkWrappers.put("bc_ad", wrapper);
    }

    private void reportAppStart() {
        if (null == actionManager || null == context) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("app_pkg", context.getPackageName());
        actionManager.trackParams(context, 10000, map);
    }

    /**
     * Returns the ad's download URL for reports, or fixed explanatory text when the ad's wrapper
     * downloads APKs itself and no URL applies here.
     */
    private String getDownAppUrlOrTip(AdInfo adInfo) {
        String sdkName = adInfo.getAdName();
        ISDKWrapper currSDKWrap = sdkWrappers.get(sdkName);
        if (null != currSDKWrap) {
            boolean isDownSelf = currSDKWrap.isSelfDownload();
            if (isDownSelf) {
                return "no action url because this sdk download apk own";
            }
        }
        return adInfo.getDownAppUrl();
    }

    /**
     * Does both halves of an event, the tracking report and the wrapper dispatch, and only for an
     * ad still marked available.
     */
    public void trackAdEvent(int adEvent, AdInfo adInfo) {
        if (adInfo.getAdInfoAvailable()) {
            reportEventSimple(adEvent, adInfo);
            dispatchEvent(adEvent, adInfo);
        }
    }

    /**
     * Dispatches only download, install, activation, open and deep-link events; other ids are just
     * logged. hasExpired feeds only the log line, with the expire time taken in seconds.
     */
    public void trackOwnEvent(int adEvent, AdInfo adInfo) {
        boolean isAdInfoAvilabled = adInfo.getAdInfoAvailable();
        boolean hasExpired = Math.abs(System.currentTimeMillis() - adInfo.getConstructTime()) > adInfo.getExpireTime() * 1000;
        Logger.debug("AdCacheManager", " ad info " + adInfo.getUUID() + " adConstruct == " + adInfo.getConstructTime() + " adExpireTime == " + adInfo.getExpireTime() + " adEvent == " + adEvent + " is adInfoAvailable " + isAdInfoAvilabled + " hasExpired " + hasExpired);
        switch (adEvent) {
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
            case 28:
            case 31:
                if (isAdInfoAvilabled) {
                    dispatchEvent(adEvent, adInfo);
                }
                break;
            default:
                Logger.debug("AdCacheManager", "AdEvent cant track own " + adEvent);
                break;
        }

    }

    /**
     * Maps an event id to the name used in reports; 13 and 14 share "down_failed", and unknown ids
     * come back as their decimal text, for example 99 gives "99".
     */
    private String getEventName(int what) {
        String eventName = null;
        switch (what) {
            case 10:
                eventName = "down_begin";
                break;
            case 12:
                eventName = "down_end";
                break;
            case 13:
                eventName = "down_failed";
                break;
            case 14:
                eventName = "down_failed";
                break;
            case 15:
                eventName = "start_install";
                break;
            case 16:
            case 30:
                eventName = "install";
                break;
            case 18:
                eventName = "app_active";
                break;
            case 19:
                eventName = "app_open";
                break;
            case 28:
                eventName = "app_deeplink_open";
                break;
            case 31:
                eventName = "app_deeplink_open_error";
                break;
        }
        return TextUtils.isEmpty(eventName) ? String.valueOf(what) : eventName;
    }

    /**
     * Only download failure (13) keeps the caller's message, which may be null; cancellation (14)
     * gets fixed text and every other id an empty string.
     */
    private String getEventMessage(int what, String message) {
        String eventMessage;
        switch (what) {
            case 13:
                eventMessage = message;
                break;
            case 14:
                eventMessage = "down load app canceled by user";
                break;
            default:
                eventMessage = "";
                break;
        }
        return eventMessage;
    }

    /**
     * 事件上报处理
     */
    private void notifyEvent(int eventId, AdInfo adInfo, String message, int errorCode) {
        // Turns an internal event id into a report object and a tracking id. Show and click events
        // carry platform 1. Unknown ids send nothing.
        switch (eventId) {
            case -1:
                ShowReport showFailReport = new ShowReport();
                showFailReport.adInfo = adInfo;
                showFailReport.platform = 1;
                showFailReport.result = "failed";
                // With no message the default text and error code 110 are used, otherwise the
                // caller's code. Example: onAdShow on an expired ad passes "timeout" and 107, so
                // 107 is reported.
                showFailReport.message = TextUtils.isEmpty(message) ? "onAdShow fail view is null" : message;
                showFailReport.errorCode = TextUtils.isEmpty(message) ? 110 : errorCode;
                actionManager.track(context, 10102, showFailReport);
                break;
            case 0:
                ShowReport showReport = new ShowReport();
                showReport.adInfo = adInfo;
                showReport.platform = 1;
                showReport.result = "ok";
                showReport.message = "";
                actionManager.track(context, 10101, showReport);
                Device.onAdShow(context);
                break;
            case 1:
                ClickReport clickReport = new ClickReport();
                clickReport.adInfo = adInfo;
                clickReport.platform = 1;
                clickReport.coordinates = getCoordinateString(adInfo);
                Object creativeClick = adInfo.getExtra("isCreativeClicked");
                if (null != creativeClick && creativeClick instanceof Boolean && (Boolean) creativeClick) {
                    clickReport.creativeClicked = true;
                }
                // Clicks with missing or off-screen coordinates produce no click report, even
                // though onClickEvent always asks for one when isReport is set.
                if (checkCoordinateValid(adInfo)) {
                    actionManager.track(context, 10103, clickReport);
                }
                break;
            case 2:
                AdReport requestReport = new AdReport();
                requestReport.adInfo = adInfo;
                actionManager.track(context, 101011, requestReport);
                break;
            case 3:
                ResultReport successReport = new ResultReport();
                successReport.adInfo = adInfo;
                successReport.platform = 1;
                successReport.result = "ok";
                successReport.message = "";
                actionManager.track(context, 10100, successReport);
                break;
            case 4:
                ResultReport failReport = new ResultReport();
                failReport.adInfo = adInfo;
                failReport.platform = 1;
                failReport.result = "failed";
                failReport.message = TextUtils.isEmpty(message) ? "unknown reason" : message;
                // An empty message forces error code 100; only a caller message keeps the caller's
                // code, so reportEventSimple, which passes null, always yields 100 here.
                failReport.errorCode = TextUtils.isEmpty(message) ? 100 : errorCode;
                actionManager.track(context, 10200, failReport);
                break;
            case 5:
                AdReport requestReturnReport = new AdReport();
                requestReturnReport.adInfo = null == adInfo ? null : adInfo;
                actionManager.track(context, 101012, requestReturnReport);
                break;
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
            case 28:
            case 30:
            case 31:
                ReportParams downReport = new ReportParams();
                downReport.adInfo = adInfo;
                downReport.platform = 1;
                // Download and install events go out under the name from getEventName and the
                // tracking id from getEventId. Example: 12 is sent as "down_end" with id 10108.
                downReport.eventName = getEventName(eventId);
                downReport.message = getEventMessage(eventId, message);
                downReport.actionUrl = getDownAppUrlOrTip(adInfo);
                int downId = getEventId(eventId);
                downReport.errorCode = errorCode;
                actionManager.track(context, downId, downReport);
                break;
            case 17:
                ReportParams delinkReport = new ReportParams();
                delinkReport.adInfo = adInfo;
                delinkReport.platform = 1;
                // Unlike the family above, the event name here is the tracking id written as text.
                delinkReport.eventName = "10112";
                delinkReport.message = message;
                delinkReport.actionUrl = getDownAppUrlOrTip(adInfo);
                delinkReport.errorCode = errorCode;
                actionManager.track(context, 10112, delinkReport);
                break;
            case 32:
                DetailReport detailReport = new DetailReport();
                if (adInfo != null) {
                    detailReport.adInfo = adInfo;
                }
                actionManager.track(context, 50105, detailReport);
                break;
            case 36:
                AdReport miniProgramReport = new AdReport();
                miniProgramReport.adInfo = adInfo;
                actionManager.track(context, 50400, miniProgramReport);
                break;
            default:
                break;
        }
    }

    /**
     * 埋点eventId
     */
    private int getEventId(int what) {
        // Tracking id for each download or install event; 13 and 14 share 10107, and ids with no
        // mapping yield -1.
        int eventId = -1;
        switch (what) {
            case 10:
                eventId = 10106;
                break;
            case 12:
                eventId = 10108;
                break;
            case 13:
            case 14:
                eventId = 10107;
                break;
            case 15:
                eventId = 10109;
                break;
            case 16:
                eventId = 10111;
                break;
            case 18:
                eventId = 10115;
                break;
            case 19:
                eventId = 10130;
                break;
            case 28:
                eventId = 101050;
                break;
            case 30:
                eventId = 10113;
                break;
            case 31:
                eventId = 101051;
                break;
        }
        return eventId;
    }

    /**
     * 事件上报
     */
    final void reportEventSimple(int what, AdInfo adInfo) {
        // Report with no message and error code -1; the exact fields then depend on the branch
        // notifyEvent takes for the id.
        notifyEvent(what, adInfo, null, -1);
    }

    /**
     * Sends what directly as the tracking id, without translating it through getEventName or
     * getEventId.
     */
    private void reportSimpleEvent(AdInfo adInfo, int what) {
        reportAdEvent(adInfo, what, -1, null);
    }

    private void reportAdEvent(AdInfo adInfo, int what, int errorCode, String message) {
        ReportParams report = new ReportParams();
        report.adInfo = adInfo;
        report.platform = 1;
        report.message = message;
        report.actionUrl = getDownAppUrlOrTip(adInfo);
        report.errorCode = errorCode;
        actionManager.track(context, what, report);
    }

    /**
     * Unlike reportAdEvent, what is an internal event id translated through getEventName,
     * getEventMessage and getEventId, and a non-empty url replaces the ad's download URL in the
     * report.
     */
    final void reportAdEventWithTag(AdInfo adInfo, int what, int errorCode, String message, String url) {
        ReportParams report = new ReportParams();
        report.adInfo = adInfo;
        report.platform = 1;
        report.eventName = getEventName(what);
        report.message = getEventMessage(what, message);
        report.actionUrl = TextUtils.isEmpty(url) ? getDownAppUrlOrTip(adInfo) : url;
        report.errorCode = errorCode;
        int eventId = getEventId(what);
        actionManager.track(context, eventId, report);
    }

    /**
     * Builds the touch text for click reports, with -999 for any coordinate that is absent.
     * Example: down (120, 640) with no up point gives "downX:120 dowY:640 upX:-999 upY:-999".
     * Stored values must be Integer, as the cast unboxes them.
     */
    private String getCoordinateString(AdInfo adInfo) {

        int downX = -999;
        int downY = -999;
        int upX = -999;
        int upY = -999;
        Map<String, Object> map = adInfo.getAdAllParams();
        if (map != null) {
            downX = map.containsKey("downX") ? (int) map.get("downX") : -999;
            downY = map.containsKey("downY") ? (int) map.get("downY") : -999;
            upX = map.containsKey("upX") ? (int) map.get("upX") : -999;
            upY = map.containsKey("upY") ? (int) map.get("upY") : -999;
        }
        String coordinate = "downX:" + downX + " dowY:" + downY + " upX:" + upX + " upY:" + upY;
        return coordinate;
    }

    /**
     * A null record still sends a report carrying only platform and the error code. costTime is
     * the absolute time since the record started.
     */
    private void reportInstallEvent(InstallRecord record, int what, int errorCode, String errorMessage) {

        InstallReport report = new InstallReport();
        report.platform = 1;
        if (null != record) {
            report.adPosId = record.getAdPosId();
            report.uuid = record.getUuid();
            report.packageName = record.getPackageName();
            report.appName = record.getAppName();
            report.costTime = Math.abs(System.currentTimeMillis() - record.getStartTime());
        }
        report.errorCode = errorCode;
        actionManager.track(context, what, report);
    }

    /**
     * Hashes the installed package's APK and reports 10117 with code 119 when it differs from the
     * recorded MD5, case ignored; a failed hash counts as a mismatch. The caller only calls this
     * when the recorded MD5 is non-empty.
     */
    private void checkRecordApkMd5(InstallRecord record) {
        String packageName = record.getPackageName();
        String md5 = record.getApkMd5();
        String apkPath = PathUtils.getApkPath(context, packageName);
        Logger.debug("AdCacheManager", "checkInstallApkMd5 pkg = " + packageName + " apkPath = " + apkPath);
        if (TextUtils.isEmpty(apkPath)) {
            return;
        }
        String apkMd5;
        try {
            apkMd5 = DigestUtils.md5(new File(apkPath));
        } catch (Exception e) {
            Logger.error("AdCacheManager", "get md5 Exception = " + e);
            apkMd5 = null;
        }
        Logger.debug("AdCacheManager", "checkInstallApkMd5 md5 = " + md5 + ", apkMd5 = " + apkMd5);
        if (!md5.equalsIgnoreCase(apkMd5)) {
            reportInstallEvent(record, 10117, 119, null);
        }
    }

    /**
     * Reports 10117 with code 120 when the installed APK's length differs from the recorded size;
     * a missing path or file reports nothing.
     */
    private void checkRecordApkSize(InstallRecord record) {
        String packageName = record.getPackageName();
        long adApkSize = record.getApkSize();
        if (TextUtils.isEmpty(packageName) || adApkSize <= 0L) {
            return;
        }
        String apkPath = PathUtils.getApkPath(context, packageName);
        Logger.debug("AdCacheManager", "checkInstallApkSize pkg = " + packageName + " apkPath = " + apkPath);
        if (TextUtils.isEmpty(apkPath)) {
            return;
        }
        File file = new File(apkPath);
        if (file.exists()) {
            long apkSize = file.length();
            Logger.debug("AdCacheManager", "checkInstallApkSize apkSize = " + apkSize + ", adApksize = " + adApkSize);
            if (apkSize != adApkSize) {
                reportInstallEvent(record, 10117, 120, null);
            }
        }
    }

    /**
     * 检查记录的安装包是否已安装，并上报安装监测链接
     */
    private void checkInstalled(InstallRecord record, long currentTime) {
        // Records with no package name are skipped, so they stay stored.
        if (record == null || TextUtils.isEmpty(record.getPackageName())) {
            return;
        }
        String packageName = record.getPackageName();
        long startTime = record.getStartTime();
        long pid = record.getPid();
        long myPid = android.os.Process.myPid();
        // A record written under another process id while its state is still 0 is marked state 1
        // and reported once as 10124; the state change stops the next scan from reporting it
        // again.
        if (pid > 0L && pid != myPid && record.getInstallState() == 0) {
            InstallTracker.getInstance(context).setInstallState(packageName, 1);
            reportPackageEvent(record);
            Logger.debug("AdCacheManager", "apk dead when installing");
        }
        // Records are only acted on within a day of their start; older ones, or ones starting more
        // than a day in the future, are dropped without firing their URLs.
        if (!TextUtils.isEmpty(packageName) && Math.abs(currentTime - startTime) < oneDayMillis) {
            if (PackageUtils.isAppInstalled(context, packageName)) {
                Logger.debug("AdCacheManager", "isAppInstalled pkg = " + packageName);
                String installUrls = record.getInstallUrls();
                if (!TextUtils.isEmpty(installUrls)) {
                    String[] urls;
                    // The separator is quoted because * is a regex symbol. Example: "u1*#;#*u2"
                    // splits into u1 and u2, and each has __INSTALL_PKGNAME__ replaced by the
                    // package name.
                    if (installUrls.contains("*#;#*")) {
                        urls = installUrls.split(Pattern.quote("*#;#*"));
                    } else {
                        urls = new String[]{installUrls};
                    }
                    List<String> urlList = new ArrayList<>();
                    for (String url : urls) {
                        if (!TextUtils.isEmpty(url)) {
                            urlList.add(url.replace("__INSTALL_PKGNAME__", packageName));
                        }
                    }
                    TrackUtils.reportUrls(context, urlList);
                    reportInstallEvent(record, 10118, -1, null);
                }
                // 52428800 is 50 MiB: APKs below it with a known MD5 are hashed, larger ones or
                // ones without an MD5 only have their length compared.
                if (!TextUtils.isEmpty(record.getApkMd5()) && record.getApkSize() > 0L && record.getApkSize() < 52428800L) {
                    checkRecordApkMd5(record);
                } else if (record.getApkSize() > 0L) {
                    checkRecordApkSize(record);
                }
                // A record is removed once its package shows as installed; until then it is kept
                // and rechecked on later scans within the day.
                InstallTracker.getInstance(context).remove(packageName);
            } else {
                Logger.debug("AdCacheManager", "isAppInstalled is false pkg = " + packageName);
            }
        } else {
            Logger.debug("AdCacheManager", "checkInstalled timeout pkg = " + packageName);
            InstallTracker.getInstance(context).remove(packageName);
        }
    }

    /**
     * app active logic analyse
     */
    private boolean isActiveApp(final AdInfo adInfo) {
        // True only if the target app is installed, recent enough and was launched. Version codes
        // are compared only when both are non-zero: ad 120 against installed 118 gives false and
        // the click goes on to the download path. Launching the app is a side effect.
        boolean isAppInstalled;
        String packageName = adInfo.getDownPkgName();
        if (TextUtils.isEmpty(packageName)) {
            isAppInstalled = false;
            Logger.debug("AdCacheManager", "The packageName is null");
        } else {
            isAppInstalled = ApkInstaller.isInstalled(context, packageName);
            if (isAppInstalled) {
                int appVersionCode = ApkInstaller.getVersionCode(context, packageName);
                int adVersionCode = adInfo.getDownAppVersionCode();
                Logger.debug("AdCacheManager", "isActiveApp. adVersionCode: " + adVersionCode + " appVersionCode: " + appVersionCode);
                isAppInstalled = (adVersionCode != 0 && appVersionCode != 0) ? appVersionCode >= adVersionCode : isAppInstalled;
            }
            // The launch result decides the outcome, so an installed app that cannot be launched
            // counts as not active.
            isAppInstalled = isAppInstalled && ApkInstaller.launchApp(context, packageName);
            if (isAppInstalled) {
                DeviceUtil.onAppLaunched(context);
                Logger.debug("AdCacheManager", "active app by package name success. packageName:" + packageName);
            }
        }
        return isAppInstalled;
    }

    /**
     * The pid is sent as text, alongside the ad position and package name from the record and the
     * host's own package name.
     */
    private void reportPackageEvent(InstallRecord record) {
        if (null == actionManager || null == context || null == record) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("pid", (new StringBuilder()).append(record.getPid()).toString());
        map.put("ad_posid", record.getAdPosId());
        map.put("packageName", record.getPackageName());
        map.put("app_pkg", context.getPackageName());
        actionManager.trackParams(context, 10124, map);
    }

    /**
     * The cost time goes out as an extra parameter next to the ad fields.
     */
    private void reportTimeEvent(AdInfo adInfo, int what, long costTime) {
        ReportParams report = new ReportParams();
        report.adInfo = adInfo;
        report.platform = 1;

        Map<String, Object> params = new HashMap<>();
        params.put("costTime", costTime);
        actionManager.trackWithParams(context, what, params, report);
    }

    /**
     * isTouch is always sent and url only when non-empty.
     */
    private void reportClickEvent(AdInfo adInfo, int what, String url, boolean isTouch) {
        ReportParams report = new ReportParams();
        report.adInfo = adInfo;
        report.platform = 1;
        Map<String, Object> params = new HashMap<>();
        params.put("isTouch", isTouch);
        if (!TextUtils.isEmpty(url)) {
            params.put("url", url);
        }
        actionManager.trackWithParams(context, what, params, report);
    }

    private void reportShowEvent(AdInfo adInfo, int what, long showTime, long onResumeTime) {
        ReportParams report = new ReportParams();
        report.adInfo = adInfo;
        report.platform = 1;
        Map<String, Object> params = new HashMap<>();
        params.put("show_time", showTime);
        params.put("resume_time", onResumeTime);
        actionManager.trackWithParams(context, what, params, report);
    }

    /**
     * Runs once per init on the executor, recording the process id and the time that task runs.
     */
    private void reportActiveTime(long pid, long activeTime) {
        if (null == actionManager || null == context) return;
        Map<String, Object> map = new HashMap<>();
        map.put("pid", String.valueOf(pid));
        map.put("active_time", String.valueOf(activeTime));
        map.put("app_pkg", context.getPackageName());
        actionManager.trackParams(context, 50001, map);
    }

    /**
     * 根据具体网络状态判断是否要dialog提示
     */
    private void checkNetworkBeforeClick(final int actionType, final AdInfo adInfo) {
        // activity is read from the ad's parameters only to be passed on; the dialog itself is
        // started from the manager's context.
        Activity activity = null;
        if (adInfo.getAdAllParams().containsKey("activity")) {
            activity = (Activity) adInfo.getAdAllParams().get("activity");
        }

        // The confirm dialog appears only for ads not using the detail page, that need a network
        // check, while network type is not 1; otherwise the action runs immediately.
        if (!adInfo.isOpenAppDetailPage() && AdStateUtils.needNetworkCheck(adInfo) && 1 != AdStateUtils.getNetworkType(context)) {
            showPromptDialog(adInfo, actionType, activity);
            return;
        }

        Logger.debug("AdCacheManager", "checkNetworkBeforeClickAction. not need check network, not show dialog");
        performActionAndReport(actionType, adInfo);
    }

    /**
     * The dialog activity gets the listener as a binder in its extras; only the OK button runs the
     * action, and any other choice does nothing.
     */
    private void showPromptDialog(final AdInfo adInfo, final int actionType, final Activity activity) {
        try {
            Logger.debug("AdCacheManager", "showPromptDialog. activity is null");
            // The catch covers creating and starting the thread only; anything thrown inside run
            // happens on the new thread.
            new Thread() {
                @Override
                public void run() {
                    Intent intent = new Intent(context, CloverDialogActivity.class);
                    Bundle bundle = new Bundle();
                    BundleUtil.putBinder(bundle, "binder_listener", new CloverDialogActivity.DialogListener() {
                        @Override
                        public void onClick(String type, String errCode) {
                            if (CloverDialogActivity.OK_BUTTON.equals(type)) {
                                performActionAndReport(actionType, adInfo);
                            }
                        }

                        @Override
                        public void onCreate() {

                        }

                        @Override
                        public void onDestroy() {

                        }
                    });
                    intent.putExtras(bundle);
                    // FLAG_ACTIVITY_NEW_TASK is required for startActivity from a context that is
                    // not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }.start();
        } catch (Throwable ex) {
            Logger.error("AdCacheManager", "showPromptDialog. exception: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Valid means all four touch coordinates are present, non-negative and no larger than the
     * screen size in pixels. Example: on 1080 by 2340, down (500, 1200) and up (505, 1210) pass; a
     * missing upX becomes -999 and fails; a value equal to the width still passes.
     */
    private boolean checkCoordinateValid(AdInfo adInfo) {
        int downX = -999;
        int downY = -999;
        int upX = -999;
        int upY = -999;
        Map<String, Object> map = adInfo.getAdAllParams();
        if (map == null) {
            return false;
        } else {
            downX = map.containsKey("downX") ? (int) map.get("downX") : -999;
            downY = map.containsKey("downY") ? (int) map.get("downY") : -999;
            upX = map.containsKey("upX") ? (int) map.get("upX") : -999;
            upY = map.containsKey("upY") ? (int) map.get("upY") : -999;
        }
        if (downX < 0 || downY < 0 || upX < 0 || upY < 0) {
            return false;
        } else {
            boolean coordinateValid = true;
            DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
            int maxX = displayMetrics.widthPixels;
            int maxY = displayMetrics.heightPixels;
            Logger.debug("AdCacheManager", "checkCoordinateValid downX : " + downX + " downY : " + downY
                    + " upX: " + upX + " upY: " + upY + " maxX " + maxX + " maxY " + maxY);
            if (downX > maxX || upX > maxX || downY > maxY || upY > maxY) {
                coordinateValid = false;
            }
            return coordinateValid;
        }
    }

    /**
     * Verifies the installed APK off the calling thread, using the same 50 MiB rule as
     * checkInstalled: MD5 when known and small enough, otherwise length.
     */
    private void checkInstalledApk(final AdInfo adInfo) {
        if (null != executor) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(adInfo.getAppMd5()) && adInfo.getDownAppSize() > 0L
                            && adInfo.getDownAppSize() < 52428800L) {
                        checkInstallApkMd5(adInfo);
                    } else {
                        checkInstallApkSize(adInfo);
                    }
                }
            });
        }
    }

    /**
     * Ad-based twin of checkRecordApkMd5, reporting 10116 with code 119; callers must ensure the
     * ad's MD5 is non-empty.
     */
    final void checkInstallApkMd5(AdInfo adInfo) {
        String packageName = adInfo.getDownPkgName();
        String appMd5 = adInfo.getAppMd5();
        String apkPath = PathUtils.getApkPath(context, packageName);
        Logger.debug("AdCacheManager", "checkInstallApkMd5 pkg = " + packageName + " apkPath = " + apkPath);
        if (TextUtils.isEmpty(apkPath)) {
            return;
        }
        String apkMd5;
        try {
            apkMd5 = DigestUtils.md5(new File(apkPath));
        } catch (Exception e) {
            Logger.error("AdCacheManager", "get md5 Exception = " + e);
            apkMd5 = null;
        }
        Logger.debug("AdCacheManager", "checkInstallApkMd5 md5 = " + appMd5 + ", apkMd5 = " + apkMd5);
        if (!appMd5.equalsIgnoreCase(apkMd5)) {
            reportAdEvent(adInfo, 10116, 119, null);
        }
    }

    /**
     * Ad-based twin of checkRecordApkSize, reporting 10116 with code 120; an absent package name
     * or a size of 0 or less skips the check.
     */
    final void checkInstallApkSize(AdInfo adInfo) {
        if (adInfo == null || TextUtils.isEmpty(adInfo.getDownPkgName()) || adInfo.getDownAppSize() <= 0L) {
            return;
        }
        String packageName = adInfo.getDownPkgName();
        long downAppSize = adInfo.getDownAppSize();
        String apkPath = PathUtils.getApkPath(context, packageName);
        Logger.debug("AdCacheManager", "checkInstallApkSize pkg = " + packageName + " apkPath = " + apkPath);
        if (TextUtils.isEmpty(apkPath)) {
            return;
        }
        File file = new File(apkPath);
        if (file.exists()) {
            long apkSize = file.length();
            Logger.debug("AdCacheManager", "checkInstallApkSize apkSize = " + apkSize + ", adApksize = " + downAppSize);
            if (apkSize != downAppSize) {
                reportAdEvent(adInfo, 10116, 120, null);
            }
        }
    }

    @Override
    public void onDownloadFailed(AdInfo adInfo, String url, Throwable throwable, boolean isAdExisted) {
        if (null == adInfo) {
            Logger.error("AdCacheManager", " here is a app download fail but adInfo is not in download map");
            return;
        } else {

            boolean isAdInfoAvilabled = adInfo.getAdInfoAvailable();
            if (isAdInfoAvilabled) {
                // Event 13 keeps the caller's message, so the failure text is reported with error
                // code 115 and the failing url.
                reportAdEventWithTag(adInfo, 13, 115, "errMsg:" + throwable.toString(), url);
            }

            // Only ads the downloader still knew about have their cache entry told of the failure.
            if (isAdExisted) {
                AdInfoCache.getInstance().onDownloadFailed(adInfo.getUUID(), throwable);
            }
        }
    }

    /**
     * Progress goes to three places in this order: the listener set by setProgressListener, the ad
     * itself, and the ad's cache entry.
     */
    @Override
    public void onDownloadProgress(AdInfo adInfo, int progress) {
        if (null == adInfo) {
            return;
        }
        Logger.debug("AdCacheManager", "uuid " + adInfo.getUUID() + " progress " + progress);
        if (null != progressListener) {
            notifyProgress(progressListener, adInfo.getUUID(), progress);
        }
        adInfo.setDownloadProgress(progress);
        AdInfoCache.getInstance().onProgress(adInfo.getUUID(), progress);
    }

    @Override
    public void onApkExisted(AdInfo adInfo, String uuid) {
        if (!adInfo.isDot("10" + uuid)) {
            adInfo.dot("10" + uuid);
            reportSimpleEvent(adInfo, 10300);
            dispatchEvent(10, adInfo);
            dispatchEvent(12, adInfo);
        }
    }

    @Override
    public void onDownloadStart(AdInfo adInfo, String uuid, String url) {
        boolean isAdInfoAvilabled = adInfo.getAdInfoAvailable();
        if (isAdInfoAvilabled && !adInfo.isDot("10" + uuid)) {
            adInfo.dot("10" + uuid);
            reportAdEventWithTag(adInfo, 10, -1, "", url);
            dispatchEvent(10, adInfo);
        }
        AdInfoCache.getInstance().onDownloadStart(adInfo.getUUID());
    }

    @Override
    public void onInstallResult(AdInfo adInfo, boolean success, int errorCode, String message) {
        dispatchEvent(17, adInfo);
        if (success) {
            reportAdEvent(adInfo, 10122, errorCode, message);
        } else {
            reportAdEvent(adInfo, 10123, errorCode, message);
        }
        AdInfoCache.getInstance().onInstallFinished(adInfo.getUUID());
    }

    @Override
    public void onDownloadComplete(AdInfo adInfo, String filePath, String url) {
        if (null == adInfo) {
            Logger.debug("AdCacheManager", " on download complete, adInfo is null");
            return;
        }
        AdInfoCache.getInstance().onDownloadComplete(adInfo.getUUID());
        if (adInfo.isShowNotification()) {
            notificationHelper.showDownloadComplete(adInfo, adInfo.getAppDownloadFile());
        }

        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        Logger.debug("AdCacheManager", adInfo.getUUID() + " on download complete " + filePath);
        File file = new File(filePath);
        if (!file.exists()) {
            Logger.debug("AdCacheManager", adInfo.getUUID() + " on download complete, apk file not exists");
            return;
        }
        String parent = file.getParent();
        File newFile = file;
        // A file without the .apk suffix is renamed to the ad's uuid plus ".apk" in the same
        // folder. Example: .../abc.tmp becomes .../<uuid>.apk.
        if (!filePath.endsWith(".apk")) {
            newFile = new File(parent, adInfo.getUUID() + ".apk");
            boolean rename = file.renameTo(newFile);
            Logger.debug("AdCacheManager", file.getAbsolutePath() + " rename to " + newFile.getAbsolutePath() + " " + rename);
        }
        if (!newFile.getName().endsWith(".apk")) {
            Logger.debug("AdCacheManager", adInfo.getUUID() + " on download complete, file name not endsWith apk");
            return;
        }

        // For web-action ads, or ads with no package name, name and package are read from the APK
        // so later install tracking has them.
        if (adInfo.getActionType() == 1 || TextUtils.isEmpty(adInfo.getDownPkgName())) {
            PackageInfo info = apkInstaller.getPackageInfo(newFile);
            if (null != info) {
                adInfo.setDownAppName(apkInstaller.getAppName(info));
                adInfo.setDownPkgName(info.packageName);
            }
        }


        if (adInfo.getAdInfoAvailable()) {
            reportAdEventWithTag(adInfo, 12, -1, "", url);
            dispatchEvent(12, adInfo);
        }

        // Installation starts last, after the end-of-download report and dispatch.
        apkInstaller.install(adInfo, newFile, false);
    }


    @Override
    public void onInstallStart(AdInfo adInfo) {

        reportSimpleEvent(adInfo, 10120);
        dispatchEvent(15, adInfo);
        InstallTracker.getInstance(context).add(adInfo);
        AdInfoCache.getInstance().onInstallStart(adInfo.getUUID());
    }

    @Override
    public void onAppActivated(AdInfo adInfo, boolean isNormal) {
        if (isNormal) {
            trackAdEvent(18, adInfo);
        } else {
            reportAdEvent(adInfo, 10114, -1, "");
        }
    }


    @Override
    public void onInstallNormalStart(AdInfo adInfo, boolean isSystemInstall) {
        // errCode stays -1 below Android O or for apps targeting below O; otherwise 1 means the
        // app may request package installs and 2 that it may not.
        int errCode = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Device.getTargetSdkVersion(context) >= Build.VERSION_CODES.O) {
            try {
                boolean allow = context.getPackageManager().canRequestPackageInstalls();
                errCode = allow ? 1 : 2;
            } catch (Exception e) {
                Logger.error("AdCacheManager", "onInstallNormalStart Exception : " + e);
            }
        }
        reportAdEvent(adInfo, 10110, errCode, null);
        // Only system installs get the install-start dispatch and a tracked install record here.
        if (isSystemInstall) {
            dispatchEvent(15, adInfo);
            InstallTracker.getInstance(context).add(adInfo);
        }
    }

    @Override
    public void onInstallComplete(AdInfo adInfo, boolean isNormal) {
        dispatchEvent(16, adInfo);
        if (isNormal) {
            reportSimpleEvent(adInfo, 10121);
        } else {
            reportSimpleEvent(adInfo, 10113);
        }
        if (adInfo.isShowNotification()) {
            notificationHelper.showInstallComplete(adInfo, adInfo.getDownPkgName());
        }
        AdInfoCache.getInstance().onInstallComplete(adInfo.getUUID());
        InstallTracker.getInstance(this.context).onInstallComplete(adInfo);
        checkInstalledApk(adInfo);
    }

    /**
     * Routes one event to the wrapper registered under the ad's name; ads whose name has no
     * wrapper are dropped without a log.
     */
    private class EventDispatchTask implements Runnable {

        private int adEvent;
        private AdInfo adInfo;

        public EventDispatchTask(int adEvent, AdInfo adInfo) {
            this.adEvent = adEvent;
            this.adInfo = adInfo;
        }

        @Override
        public void run() {
            ISDKWrapper wrapper = sdkWrappers.get(adInfo.getAdName());
            if (wrapper != null) {
                wrapper.reportEvent(adEvent, adInfo);
            }
        }

    }

    /**
     * Runs task after an optional sleep; any Exception, including an interrupted sleep, runs
     * onFailed instead, while Errors pass through.
     */
    private class CacheTask implements Runnable {

        private final int delayMillis;
        private final Runnable task;
        private final Runnable onFailed;

        CacheTask(int delayMillis, Runnable task, Runnable onFailed) {
            this.delayMillis = delayMillis;
            this.task = task;
            this.onFailed = onFailed;
        }

        @Override
        public void run() {
            try {
                if (delayMillis > 0) {
                    Thread.sleep(delayMillis);
                }
                task.run();
            } catch (Exception e) {
                onFailed.run();
            }
        }
    }

    /**
     * Asks the wrapper for the ad's action URL and, once it is ready, hands it to requestDownload,
     * which may still wait on the network dialog.
     */
    private class UrlRequestTask implements Runnable {

        private final ISDKWrapper wrapper;
        private final AdInfo adInfo;

        UrlRequestTask(ISDKWrapper wrapper, AdInfo adInfo) {
            this.wrapper = wrapper;
            this.adInfo = adInfo;
        }

        @Override
        public void run() {
            wrapper.requestActionUrl(adInfo, new BVGDownloadCallback() {
                @Override
                public void onUrlReady(AdInfo info, String uuid, String downloadUrl) {
                    requestDownload(downloadUrl, info);
                }
            });
        }
    }

    public void handleAdEvent(AdInfo adInfo, int adEvent, AdInfo.BvgCallBack bvgCallBack) {
        // hasExpired only feeds the log; the click path does not read it.
        boolean isAdInfoAvilabled = adInfo.getAdInfoAvailable();
        boolean hasExpired = Math.abs(System.currentTimeMillis() - adInfo.getConstructTime()) > adInfo.getExpireTime() * 1000;
        Logger.debug("AdCacheManager", " ad info " + adInfo.getUUID() + " adConstruct == " + adInfo.getConstructTime() + " adExpireTime == " + adInfo.getExpireTime() + " adEvent == " + AdEvent.getAdEventDesc(adEvent) + " is adInfoAvailable " + isAdInfoAvilabled + " hasExpired " + hasExpired);
        switch (adEvent) {

            // Only clicks (1) are handled: invalid coordinates end the call with no report,
            // otherwise the wrapper handles the click and the click event is dispatched.
            case 1:
                if (isAdInfoAvilabled) {
                    if (!checkCoordinateValid(adInfo)) {
                        return;
                    }
                    // 服务器返回的action.type字段 1是h5 2是下载区分处理逻辑
                    handleClickAction(adInfo, bvgCallBack);
                    dispatchEvent(adEvent, adInfo);
                }
                break;
        }
    }

    /**
     * 响应用户点击行为
     */
    public void handleClickAction(final AdInfo adInfo, final AdInfo.BvgCallBack bvgCallBack) {
        // Action types 1 and 2 are handled the same way, by wrapper.handleClick on the executor;
        // other types are only logged, and a missing wrapper is logged and ignored.
        int actionType = adInfo.getActionType();
        String sdkName = adInfo.getAdName();
        final ISDKWrapper currSDKWrap = sdkWrappers.get(sdkName);
        if (null == currSDKWrap) {
            StringBuilder sb = new StringBuilder();
            sb.append("Can not find ").append(sdkName).append("'s sdk implements, current version ").append(SdkVersion.getVersion()).append(" support size is ").append(sdkWrappers != null ? (sdkWrappers.size() + sdkWrappers.keySet().toString()) : "null");
            Logger.error("AdCacheManager", sb.toString());
            return;
        }
        switch (actionType) {
            case 1:
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        currSDKWrap.handleClick(adInfo, bvgCallBack);
                    }
                });
                break;
            case 2:
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        currSDKWrap.handleClick(adInfo, bvgCallBack);
                    }
                });
                break;
            default:
                Logger.debug("AdCacheManager", " click action type is undefine");
                break;

        }
    }

    /**
     * 真正处理用户的点击事件
     */
    public void performActionAndReport(int what, AdInfo adInfo) {
        // what is the event dispatched after the action; callers pass 1, the click.
        performAction(adInfo);
        dispatchEvent(what, adInfo);
    }

    /**
     * 真正执行用户的点击事件
     */
    public void performAction(final AdInfo adInfo) {
        // Carries out the click by action type: 1 web, 2 download or detail page, 3 mini program.
        // A missing wrapper is logged and ignored.
        int actionType = adInfo.getActionType();
        String sdkName = adInfo.getAdName();
        final ISDKWrapper currSDKWrap = sdkWrappers.get(sdkName);
        if (null == currSDKWrap) {
            StringBuilder sb = new StringBuilder();
            sb.append("Can not find ").append(sdkName).append("'s sdk implements, current version ").append(SdkVersion.getVersion()).append(" support size is ").append(sdkWrappers != null ? (sdkWrappers.size() + sdkWrappers.keySet().toString()) : "null");
            Logger.error("AdCacheManager", sb.toString());
            return;
        }
        switch (actionType) {
            case 1:
                // Wrappers that handle web pages themselves skip this branch; otherwise a URL is
                // requested only when WebView is allowed and hookWebView returns true, and the
                // callback only logs.
                if (!currSDKWrap.isSelfHandleWeb()) {
                    if (!CloverConfig.DISABLE_WEBVIEW && hookWebView()) {
                        try {
                            currSDKWrap.requestActionUrl(adInfo, new BVGDownloadCallback() {
                                @Override
                                public void onUrlReady(AdInfo info, String uuid, String url) {
                                    Logger.debug("AdCacheManager", "web action url ready " + adInfo.getUUID());
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.error("AdCacheManager", "exception when request web url : " + e);
                        }
                    } else {
                        Logger.error("AdCacheManager", "disable webview");
                    }
                }
                break;
            case 2:
                // A shown detail page leads to dispatch 29 instead of a download; otherwise 10400
                // is reported and preloadAd fetches the URL and starts the download.
                final boolean show = showAppDetail(adInfo);
                if (show) {
                    dispatchEvent(29, adInfo);
                    Logger.debug("AdCacheManager", "show app detail, ignore request download url." + adInfo);
                } else {
                    reportSimpleEvent(adInfo, 10400);
                    preloadAd(adInfo);
                }
                break;
            case 3:
                String miniprogramAppid = adInfo.getMiniprogramAppid();
                String originId = adInfo.getMiniprogramOriginid();
                if (!TextUtils.isEmpty(miniprogramAppid) && !TextUtils.isEmpty(originId)) {
                    MiniProUtil.launchMiniProgram(context, miniprogramAppid, originId, adInfo.getMiniprogramPath());
                    // trackAdEvent reports and dispatches 36, while launchWXMiniProgram below only
                    // dispatches it.
                    trackAdEvent(36, adInfo);
                }
                break;

            default:
                Logger.debug("AdCacheManager", " click action type is undefine");
                break;
        }
    }

    /**
     * Launches the mini program only when both the app id and origin id are non-empty.
     */
    public void launchWXMiniProgram(AdInfo adInfo) {
        String miniprogramAppid = adInfo.getMiniprogramAppid();
        String originId = adInfo.getMiniprogramOriginid();
        Logger.debug("AdCacheManager", "launchWXMiniProgram app_id = " + miniprogramAppid + ", origin_id = " + originId);
        if (!TextUtils.isEmpty(miniprogramAppid) && !TextUtils.isEmpty(originId)) {
            MiniProUtil.launchMiniProgram(context, miniprogramAppid, originId, adInfo.getMiniprogramPath());
            dispatchEvent(36, adInfo);
        }
    }

    public void onAdShow(AdInfo adInfo, boolean isReport) {
        long expireTime = adInfo.getExpireTime();
        // Expiry counts only when a positive expire time is set, in seconds. Example: 1800 s,
        // shown 31 minutes after construction: 1,860,000 ms exceeds 1,800,000, so a failure report
        // "timeout" with code 107 replaces the show report.
        boolean hasExpired = expireTime > 0L
                && Math.abs(System.currentTimeMillis() - adInfo.getConstructTime()) > expireTime * 1000L;
        Logger.debug("AdCacheManager", " ad info " + adInfo.getUUID() + " adConstruct == " + adInfo.getConstructTime() + " adExpireTime == " + adInfo.getExpireTime() + " adEvent == " + AdEvent.getAdEventDesc(0) + " is adInfoAvailable " + adInfo.getAdInfoAvailable() + " hasExpired " + hasExpired);
        if (adInfo.getAdInfoAvailable()) {
            if (isReport) {
                if (hasExpired) {
                    notifyEvent(-1, adInfo, "timeout", 107);
                } else {
                    reportEventSimple(0, adInfo);
                }
            }
            // The show is dispatched to the wrapper for every available ad, whether or not
            // isReport asked for a report.
            dispatchEvent(0, adInfo);
        }
    }

    /**
     * Click order: deep link first, then launching an installed app for download ads, then the
     * normal action; isReport decides whether tracking reports are sent, while dispatches happen
     * either way.
     */
    public void onClickEvent(AdInfo adInfo, boolean isReport) {
        boolean handled = false;
        Logger.debug("AdCacheManager", " ad info " + adInfo.getUUID() + " adConstruct == " + adInfo.getConstructTime() + " adExpireTime == " + adInfo.getExpireTime() + " adEvent == " + AdEvent.getAdEventDesc(1) + " is adInfoAvailable " + adInfo.getAdInfoAvailable());
        if (!adInfo.getAdInfoAvailable()) {
            return;
        }
        if (checkCoordinateValid(adInfo)) {
            Object view = adInfo.getExtra("view");
            // The ad's "view" extra equal to "jg" marks a JG click; such clicks are not turned
            // into web or download actions here.
            boolean fromJg = view != null && view instanceof String && TextUtils.equals("jg", (String) view);
            if (adInfo.isDeepLink()) {
                String deepLinkUrl = adInfo.getDeepLinkUrl();
                if (PackageUtils.openDeepLink(this.context, deepLinkUrl)) {
                    if (isReport) {
                        trackAdEvent(28, adInfo);
                    } else {
                        dispatchEvent(28, adInfo);
                    }
                    DeviceUtil.onAppLaunched(this.context);
                    handled = true;
                } else if (isReport) {
                    // A failed deep link is reported as 31 and the click falls through to the
                    // normal action.
                    reportEventSimple(31, adInfo);
                }
            }
            if (!handled) {
                if (adInfo.getActionType() == 2) {
                    if (!isActiveApp(adInfo)) {
                        if (!fromJg) {
                            checkNetworkBeforeClick(1, adInfo);
                        }
                    } else {
                        // Launching the installed app counts as click and open: dispatch 1, report
                        // 10130 and dispatch 19, with no download.
                        dispatchEvent(1, adInfo);
                        if (isReport) {
                            reportAdEvent(adInfo, 10130, -1, null);
                        }
                        dispatchEvent(19, adInfo);
                    }
                } else if (!fromJg) {
                    performActionAndReport(1, adInfo);
                }
            } else {
                dispatchEvent(1, adInfo);
            }
        } else if (isReport) {
            // Clicks with invalid coordinates only get report 10132; no action runs.
            reportSimpleEvent(adInfo, 10132);
        }
        if (isReport) {
            // The click report runs after every path, and notifyEvent drops it again when
            // coordinates are invalid.
            reportEventSimple(1, adInfo);
        }
    }

    /**
     * Fetches the download URL on the executor through the ad's wrapper; with no wrapper nothing
     * happens.
     */
    public void preloadAd(AdInfo adInfo) {
        String sdkName = adInfo.getAdName();
        final ISDKWrapper currSDKWrap = sdkWrappers.get(sdkName);
        if (null == currSDKWrap) {
            return;
        }
        executor.execute(new UrlRequestTask(currSDKWrap, adInfo));
    }

    /**
     * Downloads at once when network type is 1 or the ad needs no network check; otherwise a
     * dialog decides, and only its OK button starts the download.
     */
    public void requestDownload(final String downloadUrl, final AdInfo adInfo) {
        if (1 == AdStateUtils.getNetworkType(context) || !AdStateUtils.needNetworkCheck(adInfo)) {
            Logger.debug("AdCacheManager", "requestDownload. network type is wifi, not show dialog");
            downloadManager.startDownload(downloadUrl, adInfo);
            Logger.debug("AdCacheManager", "requestDownload. id:" + adInfo.getUUID());
        } else {
            try {
                Intent intent = new Intent(context, CloverDialogActivity.class);
                Bundle bundle = new Bundle();
                BundleUtil.putBinder(bundle, "binder_listener", new CloverDialogActivity.DialogListener() {
                    @Override
                    public void onClick(String type, String errCode) {
                        if (CloverDialogActivity.OK_BUTTON.equals(type)) {
                            downloadManager.startDownload(downloadUrl, adInfo);
                        }
                    }

                    @Override
                    public void onCreate() {

                    }

                    @Override
                    public void onDestroy() {

                    }
                });
                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                Logger.error("AdCacheManager", "requestDownload exception: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Main-thread handler for the delayed startAdCheck calls, so those always run on the main
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Every request posts a startAdCheck; checkStarted makes sure only the first one starts the
     * timer.
     */
    public void requestAd(String requestId, CloverApi.AdResponseCallback adResponseCallback, AdRequestBean adRequestBean, RequestParams requestParams) {
        requestAdInternal(requestId, adResponseCallback, adRequestBean, requestParams);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startAdCheck();
            }
        }, postDelayMillis);
    }

    /**
     * Validates the request, sends it through loadAd with a listener that forwards only errors and
     * the ad list to the caller, then tracks the request as 10001.
     */
    private void requestAdInternal(final String requestId, CloverApi.AdResponseCallback adResponseCallback, AdRequestBean adRequestBean, RequestParams requestParams) {
        if (adRequestBean == null) {
            String errMsg = "adRequestBean is null";
            onRequestAdError(adResponseCallback, requestId, errMsg);
            return;
        }
        final String adId = adRequestBean.getAdId();
        // appId and appKey come from init, so requests made before init fail here with this
        // message.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(adId)) {
            Logger.debug("AdCacheManager", "app id,app key or ad id is empty");
            String errMsg = "app id,app key or ad id is empty";
            onRequestAdError(adResponseCallback, requestId, errMsg);
            return;
        }
        final CloverApi.AdResponseCallback finalAdResponseCallback = adResponseCallback;
        int adType = adRequestBean.getAdType();
        int requestType = adRequestBean.getRequestType();
        int adPosition = adRequestBean.getAdPosition();
        int adCount = adRequestBean.getAdCount();

        loadAd(adId, new AdRequestListener() {
            @Override
            public void onError(int code, String s) {
                String errMsg = "onAdRequestError: " + code + " " + s;
                Logger.debug("AdCacheManager", adId + " " + errMsg);
                onRequestAdError(finalAdResponseCallback, requestId, errMsg);
            }

            @Override
            public void onShowAd(List<AdInfo> list) {
                onRequestAdSucceed(finalAdResponseCallback, requestId, list);
            }

            @Override
            public void onHideAd(int i) {

            }

            @Override
            public void onAdClick(AdInfo adInfo) {

            }

            @Override
            public void onAdShow(AdInfo adInfo) {

            }

            @Override
            public void onAdDownloadStart(AdInfo adInfo) {

            }

            @Override
            public void onAdDownloadComplete(AdInfo adInfo) {

            }

            @Override
            public void onAdInstallComplete(AdInfo adInfo) {

            }

            @Override
            public void onAdActivated(AdInfo adInfo) {

            }
        }, adType, requestParams, adPosition, adCount, requestType);

        // The request is tracked even when loadAd has just reported an error for it.
        HashMap<String, Object> params = new HashMap<>();
        params.put("ad_posid", adId);
        params.put("app_pkg", context.getPackageName());
        // For ad type 2 the count rises with every such request in the process, and the process
        // age falls back to an estimate when the measured value is negative.
        if (adType == 2) {
            proRequestCount++;

            params.put("cur_pro_req_count", proRequestCount);
            params.put("pro_etime", ProcessUtils.getProcessElapsedTime() >= 0 ? ((double) ProcessUtils.getProcessElapsedTime()) : ProcessUtils.estimateProcessElapsedTime());
        }
        actionManager.trackParams(context, 10001, params);
    }

    private int proRequestCount = 0;

    /**
     * The cache is told only when the downloader reports that it cancelled something for this
     * uuid.
     */
    public void cancelAdDownload(String uuid) {
        if (downloadManager.cancelDownload(uuid)) {
            AdInfoCache.getInstance().onDownloadCanceled(uuid);
        }
    }

    /**
     * The callback gets isSucceed false, the request id and the message, with a null ad list; a
     * null callback drops the error.
     */
    public void onRequestAdError(CloverApi.AdResponseCallback adResponseCallback, String requestId, String errMsg) {
        if (adResponseCallback == null) {
            Logger.debug("AdCacheManager", "onRequestAdError. adResponseCallback == null");
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("isSucceed", false);
        params.put("requestId", requestId);
        params.put("errMsg", errMsg);
        adResponseCallback.handleResponse(params, null);
    }

    private void onRequestAdSucceed(CloverApi.AdResponseCallback adResponseCallback, String requestId, List<AdInfo> adInfoList) {
        if (adResponseCallback == null) {
            Logger.debug("AdCacheManager", "onRequestAdSucceed. adResponseCallback == null");
            return;
        }

        // A null list sends no callback at all, so the caller hears neither success nor failure.
        if (adInfoList == null) {
            Logger.debug("AdCacheManager", "onRequestAdSucceed. adInfoList == null");
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("isSucceed", true);
        params.put("requestId", requestId);
        adResponseCallback.handleResponse(params, adInfoList);
    }

    public void setProgressListener(Object progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * The percentage goes as a string under "percent" next to the uuid.
     */
    private void notifyProgress(Object progressListener, String uuid, int progress) {

        Map<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        params.put("percent", String.valueOf(progress));
        if (progressListener instanceof CloverApi.ProgressCallback) {
            ((CloverApi.ProgressCallback) progressListener).dispatchProgress(params);
        }
    }

    /**
     * Returns whether the WebView path may be used. Non-system processes return at once; the
     * system process tries to create and store the WebView provider itself by reflection, and a
     * failure or exception returns false, so callers skip the WebView path.
     */
    private boolean hookWebView() {
        // Only the system uid needs the WebView provider hook
        if (android.os.Process.myUid() != 1000) {
            return true;
        }
        // Provider lookup differs by release: getProviderClass above API 22, getFactoryClass on
        // API 22, and releases below 22 return true without changes.
        int sdkInt = Build.VERSION.SDK_INT;
        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field field = factoryClass.getDeclaredField("sProviderInstance");
            field.setAccessible(true);
            Object sProviderInstance = field.get(null);
            if (sProviderInstance != null) {
                Logger.debug("AdCacheManager", "sProviderInstance isn't null");
                return true;
            }

            Method getProviderClassMethod = null;
            if (sdkInt > Build.VERSION_CODES.LOLLIPOP_MR1) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getProviderClass");
            } else if (sdkInt == Build.VERSION_CODES.LOLLIPOP_MR1) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getFactoryClass");
            } else {
                Logger.error("AdCacheManager", "Don't need to Hook WebView");
                return true;
            }
            getProviderClassMethod.setAccessible(true);
            Class<?> factoryProviderClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> delegateConstructor = delegateClass.getDeclaredConstructor();
            delegateConstructor.setAccessible(true);
            // Below Android O the provider is built with its delegate constructor; from O on, with
            // the static factory named by CHROMIUM_WEBVIEW_FACTORY_METHOD, defaulting to "create".
            if (sdkInt < Build.VERSION_CODES.O) { //低于Android O版本
                Constructor<?> providerConstructor = factoryProviderClass.getConstructor(delegateClass);
                if (providerConstructor != null) {
                    providerConstructor.setAccessible(true);
                    sProviderInstance = providerConstructor.newInstance(delegateConstructor.newInstance());
                }
            } else {
                Field chromiumMethodName = factoryClass.getDeclaredField("CHROMIUM_WEBVIEW_FACTORY_METHOD");
                chromiumMethodName.setAccessible(true);
                String chromiumMethodNameStr = (String) chromiumMethodName.get(null);
                if (chromiumMethodNameStr == null) {
                    chromiumMethodNameStr = "create";
                }
                Method staticFactory = factoryProviderClass.getMethod(chromiumMethodNameStr, delegateClass);
                if (staticFactory != null) {
                    sProviderInstance = staticFactory.invoke(null, delegateConstructor.newInstance());
                }
            }

            if (sProviderInstance != null) {
                // sProviderInstance is static, so the object argument of Field.set is ignored and
                // the provider is stored in the class field.
                field.set("sProviderInstance", sProviderInstance);
                Logger.debug("AdCacheManager", "Hook success!");
                return true;
            } else {
                Logger.debug("AdCacheManager", "Hook failed!");
            }
        } catch (Exception e) {
            Logger.debug("AdCacheManager", "hookWebView error " + e);
        }

        return false;
    }

    /**
     * Opens the app detail page and returns true once the activity start was tried, even if it
     * failed and was reported as code 524. It returns false when the package name is empty, the ad
     * has no detail page, or building the page throws.
     */
    private boolean showAppDetail(final AdInfo adInfo) {
        try {
            final String pkg = adInfo.getDownPkgName();
            if (TextUtils.isEmpty(pkg) || !adInfo.isOpenAppDetailPage()) {
                return false;
            }

            AppDetails appDetails = new AppDetails();
            appDetails.setUuid(adInfo.getUUID());
            appDetails.setPackageName(pkg);
            appDetails.setIconUrl(adInfo.getAppIconUrl());

            // The ad title stands in for the app name when the download name is empty; with both
            // empty no name is set.
            String appName = adInfo.getDownAppName();
            if (!TextUtils.isEmpty(appName)) {
                appDetails.setAppName(appName);
            } else if (!TextUtils.isEmpty(adInfo.getTitle())) {
                appDetails.setAppName(adInfo.getTitle());
            }
            appDetails.setIntroduction(adInfo.getDesc());
            appDetails.setAutoDownload(adInfo.isAppDetailPageAutoDownload());
            appDetails.setAutoDownloadDelayTime(adInfo.getAutoDownloadDelayTime());
            appDetails.setVersionCode(adInfo.getDownAppVersionCode());
            appDetails.setPkgSize(adInfo.getDownAppSize());

            appDetails.setAdPosId(adInfo.getAdPosId());
            appDetails.setDownloadUrl(adInfo.getDownAppUrl());
            appDetails.setAdType(adInfo.getAdType());

            String imgUrl = adInfo.getImgUrl();
            if (!TextUtils.isEmpty(imgUrl)) {
                ArrayList<String> imgList = new ArrayList<>();
                imgList.add(imgUrl);
                appDetails.setScreenshotList(imgList);
            }
            String appIconUrl = adInfo.getAppIconUrl();
            if (!TextUtils.isEmpty(appIconUrl)) {
                appDetails.setIconUrl(appIconUrl);
            }
            appDetails.set4gDownload(adInfo.is4gDirectDownload());
            appDetails.setShowPkgSize(adInfo.isShowPkgSize());

            String url = adInfo.getDownAppDetailUrl();
            // The web detail page is used only when a detail URL exists, WebView is not disabled
            // and hookWebView returns true; otherwise the native page opens and 50301 is reported
            // instead of 50201.
            final boolean useWebView = !TextUtils.isEmpty(url) && !CloverConfig.DISABLE_WEBVIEW && hookWebView();
            if (useWebView) {
                reportSimpleEvent(adInfo, 50201);
                Intent intent = new Intent(context, AppDetailsWebViewActivity.class);
                Bundle bundle = new Bundle();
                BundleUtil.putBinder(bundle, "binder_listener", new AppDetailsListener.AppDetailsListenerResult() {
                    @Override
                    public void onDownload(String appName, String pkgName) {
                        // The download starts only when the page passes a non-empty app name and
                        // package name, and uses the ad's current download URL.
                        if (!TextUtils.isEmpty(appName) && !TextUtils.isEmpty(pkgName)) {
                            requestDownload(adInfo.getDownAppUrl(), adInfo);
                        }
                    }

                    @Override
                    public void handleIntercept(final int pkgStatus, final String pkg, final String dp_url, final String app_url, int status, boolean statusDc, boolean returnEvent) {
                        // Any status except 3 overwrites the ad's deep link, download URL and
                        // package name with the page's values; returnEvent also dispatches a
                        // click.
                        if (status != 3) {
                            adInfo.setDeepLinkUrl(dp_url);
                            adInfo.setDownAppUrl(app_url);
                            adInfo.setDownPkgName(pkg);
                            if (returnEvent) {
                                dispatchEvent(1, adInfo);
                            }
                        }
                    }
                });
                BundleUtil.putBinder(bundle, "binder_ad_action_listener", new CloverAdActionListener() {
                    @Override
                    public void onAdExposure(AdInfo exposedInfo) {
                    }

                    @Override
                    public void onAdClick(AdInfo clickedInfo) {
                        // The one-argument callback forwards to the two-argument one, which tracks
                        // a click for the ad that opened this page, not the clicked argument.
                        onAdClick(clickedInfo, false);
                    }

                    @Override
                    public void onAdClick(AdInfo clickedInfo, boolean startApp) {
                        trackAdEvent(1, adInfo);
                    }
                });
                intent.putExtras(bundle);
                intent.putExtra("intent_app_details", appDetails);
                intent.putExtra("intent_app_details_url", url);
                intent.putExtra("intent_ad_uuid", adInfo.getUUID());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The ad is put into AdInfoCache before the activity starts, and its uuid travels
                // in the intent extras.
                AdInfoCache.getInstance().put(adInfo);

                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    trackAppDetails(context, false, 524, "Exception:" + e, 1, adInfo);
                }
            } else {
                reportSimpleEvent(adInfo, 50301);
                Intent intent = new Intent(context, AppDetailsActivity.class);
                Bundle bundle = new Bundle();
                BundleUtil.putBinder(bundle, "binder_ad_action_listener", new CloverAdActionListener() {
                    @Override
                    public void onAdExposure(AdInfo exposedInfo) {
                    }

                    @Override
                    public void onAdClick(AdInfo clickedInfo) {
                        onAdClick(clickedInfo, false);
                    }

                    @Override
                    public void onAdClick(AdInfo clickedInfo, boolean startApp) {
                        trackAdEvent(1, adInfo);
                    }
                });
                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("intent_app_details", appDetails);
                // As on the web path, the ad is cached and its uuid added to the intent before
                // startActivity.
                AdInfoCache.getInstance().put(adInfo);
                intent.putExtra("intent_ad_uuid", adInfo.getUUID());
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    trackAppDetails(context, false, 524, "Exception:" + e, 1, adInfo);
                }
            }
            return true;
        } catch (Throwable e) {
            Logger.error("AdCacheManager", "showAppDetail Throwable:" + e);
        }
        return false;
    }

}
