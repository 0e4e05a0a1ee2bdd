package com.opera.android.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;

import com.drarino.browser.R;

import com.opera.android.EventDispatcher;
import com.opera.android.utilities.AESUtils;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.PreferenceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import unnamed.SplashContentManager;

/**
 * The user's settings, kept in the app's SharedPreferences under their keys. A setting that was
 * never written reads as its default (false, 0 or null unless named below). Writing a value
 * that differs from the stored one posts a SettingChangedEvent with the key on the
 * EventDispatcher. init(Context) must run first; the Application does it when it starts.
 */
public class SettingsManager {

    public enum StartMode {
        NONE, NORMAL, SILENTLY
    }

    public enum ImageMode {
        NO_IMAGES, LOW, MEDIUM, HIGH
    }

    public enum SmartNoImageMode {
        DISABLED, NO_IMAGE_ON_MOBILE_TRAFFIC, ALWAYS_NO_IMAGE
    }

    public enum ScreenRotation {
        SCREEN_ROTATION_FOLLOW_SYSTEM(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED),
        SCREEN_ROTATION_FORCE_PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        /** The orientation that the activity requests under this setting. */
        public final int rotationValue;

        ScreenRotation(int rotationValue) {
            this.rotationValue = rotationValue;
        }
    }

    public enum UserAgent {
        MOBILE, DESKTOP, TABLET, IPHONE, IPAD
    }

    static final String PREFS_NAME = "settings";

    private static final Map<String, Object> DEFAULTS = new HashMap<String, Object>();

    static {
        DEFAULTS.put("load_images", Boolean.TRUE);
        DEFAULTS.put("compression", Boolean.TRUE);
        DEFAULTS.put("image_mode", ImageMode.MEDIUM.ordinal());
        DEFAULTS.put("start_mode", StartMode.NORMAL.ordinal());
        DEFAULTS.put("download_tip", Boolean.TRUE);
        DEFAULTS.put("download_all_done", Boolean.TRUE);
        DEFAULTS.put("download_confirmation", Boolean.TRUE);
        DEFAULTS.put("download_not_wifi_alert", Boolean.TRUE);
        DEFAULTS.put("show_system_notification_bar_message", Boolean.TRUE);
        DEFAULTS.put("show_screenlock_message", Boolean.TRUE);
        DEFAULTS.put("daemon_enabled", Boolean.TRUE);
        DEFAULTS.put("font_size_percent", 100);
        DEFAULTS.put("accept_cookies", Boolean.TRUE);
        DEFAULTS.put("geolocation", Boolean.TRUE);
        DEFAULTS.put("animation", Boolean.TRUE);
        DEFAULTS.put("show_preload_tip", Boolean.TRUE);
        DEFAULTS.put("user_js", Boolean.TRUE);
        DEFAULTS.put("download_notification_in_data_free_mode", Boolean.TRUE);
        DEFAULTS.put("navigation_bar_placement", 1);
        DEFAULTS.put("shortcut", "");
    }

    /** The version code of the app that ran last, stored under this key. */
    private static final String KEY_LAST_VERSION_CODE = "last_version_code";

    /** The allow and deny lists of the permissions that pages ask for, by permission. */
    private static final String[] PERMISSION_LISTS = { "geolocation_allow_list", "geolocation_deny_list",
            "fullscreen_allow_list", "fullscreen_deny_list", "user_media_allow_list", "user_media_deny_list" };

    private static final SettingsManager instance = new SettingsManager();

    private SharedPreferences prefs;
    private Context context;
    private final Map<String, String> sessionStrings = new HashMap<String, String>();
    private boolean firstRun;
    private int lastVersionCode;

    protected SettingsManager() {
    }

    public static SettingsManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        PreferenceManager.setDefaultContext(context);
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The version that ran last is read once for this run, then this version is recorded for
        // the next one.
        firstRun = !prefs.contains(KEY_LAST_VERSION_CODE);
        lastVersionCode = prefs.getInt(KEY_LAST_VERSION_CODE, 0);
        prefs.edit().putInt(KEY_LAST_VERSION_CODE, DeviceInfoUtils.getAppVersionCode(this.context)).apply();
    }

    /** No version of the app had run here before this run. */
    public boolean isFirstRun() {
        return firstRun;
    }

    /** The version code of the app that ran before this run; 0 on the first run. */
    public int getLastVersionCode() {
        return lastVersionCode;
    }

    /** This run follows a run of another version of the app. */
    public boolean isUpgradeLaunch(Context context) {
        return !firstRun && lastVersionCode != DeviceInfoUtils.getAppVersionCode(context);
    }

    /** The bundled content has to be deployed again: this version has not run here before. */
    public boolean needsContentRedeploy(Context context) {
        return firstRun || isUpgradeLaunch(context);
    }

    private SharedPreferences prefs() {
        if (prefs == null) {
            throw new IllegalStateException("SettingsManager.init has not run");
        }
        return prefs;
    }

    // Generic access.

    public boolean getBoolean(String key) {
        if (key.equals("navigation_bar_at_bottom")) {
            // The toolbar row stores its choice as navigation_bar_placement; this flag follows it.
            return isNavigationBarAtBottom();
        }
        Object def = DEFAULTS.get(key);
        return prefs().getBoolean(key, def instanceof Boolean ? (Boolean) def : false);
    }

    public int getInt(String key) {
        Object def = DEFAULTS.get(key);
        return prefs().getInt(key, def instanceof Integer ? (Integer) def : 0);
    }

    public int getInteger(String key) {
        return getInt(key);
    }

    public long getLong(String key) {
        return prefs().getLong(key, 0L);
    }

    public String getString(String key) {
        Object def = DEFAULTS.get(key);
        return prefs().getString(key, def instanceof String ? (String) def : null);
    }

    /** A copy, which callers may change and write back with putStringSet. */
    public Set<String> getStringSet(String key) {
        return new HashSet<String>(prefs().getStringSet(key, Collections.<String>emptySet()));
    }

    public void setBoolean(String key, boolean value) {
        if (!prefs().contains(key) || getBoolean(key) != value) {
            prefs().edit().putBoolean(key, value).apply();
            changed(key);
        }
    }

    public void putBoolean(String key, boolean value) {
        setBoolean(key, value);
    }

    public void setInt(String key, int value) {
        if (!prefs().contains(key) || getInt(key) != value) {
            prefs().edit().putInt(key, value).apply();
            changed(key);
        }
    }

    public void putInt(String key, int value) {
        setInt(key, value);
    }

    public void setInteger(String key, int value) {
        setInt(key, value);
    }

    public void setLong(String key, long value) {
        if (!prefs().contains(key) || getLong(key) != value) {
            prefs().edit().putLong(key, value).apply();
            changed(key);
        }
    }

    public void putLong(String key, long value) {
        setLong(key, value);
    }

    public void setString(String key, String value) {
        String old = getString(key);
        if (!prefs().contains(key) || (old == null ? value != null : !old.equals(value))) {
            prefs().edit().putString(key, value).apply();
            changed(key);
        }
    }

    public void putString(String key, String value) {
        setString(key, value);
    }

    /**
     * Keeps the value encrypted under a key derived from this device's identifier; null clears it.
     */
    public void setSecureString(String key, String value) {
        setString(key, value == null ? null : AESUtils.encrypt(secureKey(), value));
    }

    /**
     * The value that setSecureString stored, null when there is none.
     */
    public String getSecureString(String key) {
        String data = getString(key);
        return data == null ? null : AESUtils.decrypt(secureKey(), data);
    }

    private byte[] secureKey() {
        return AESUtils.deriveKey(DeviceInfoUtils.getDeviceIdentifier(context).getBytes());
    }

    public void putStringSet(String key, Set<String> value) {
        if (!prefs().contains(key) || !getStringSet(key).equals(value)) {
            prefs().edit().putStringSet(key, value).apply();
            changed(key);
        }
    }

    /** Removes the stored values, so that each reads as its default again. */
    private void reset(String... keys) {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
        for (String key : keys) {
            changed(key);
        }
    }

    private void changed(String key) {
        EventDispatcher.post(new SettingChangedEvent(key));
    }

    // Named settings.

    public boolean isNightMode() {
        return getBoolean("night_mode");
    }

    public boolean isNightModeEnabled() {
        return isNightMode();
    }

    public void setNightMode(boolean on) {
        setBoolean("night_mode", on);
    }

    public boolean isFullscreen() {
        return getBoolean("fullscreen");
    }

    public boolean isLoadImagesOn() {
        return getBoolean("load_images");
    }

    public boolean getCompression() {
        return getBoolean("compression");
    }

    public void setCompression(boolean on) {
        setBoolean("compression", on);
    }

    public ImageMode getImageMode() {
        return ImageMode.values()[getInt("image_mode")];
    }

    public SmartNoImageMode getSmartNoImageMode() {
        return SmartNoImageMode.values()[getInt("smart_no_image")];
    }

    public UserAgent getUserAgent() {
        return UserAgent.values()[getInt("user_agent")];
    }

    public ScreenRotation getScreenRotation() {
        return ScreenRotation.values()[getInt("screen_rotation")];
    }

    public String getDownloadsLocation() {
        String path = getString("downloads_location");
        // Until a folder is chosen, downloads go to the public Downloads folder.
        return path != null ? path
                : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
    }

    public String getDownloadPath() {
        return getDownloadsLocation();
    }

    public void setDownloadPath(String path) {
        setString("downloads_location", path);
    }

    /** The download service saved no unfinished download when it last stopped. */
    public boolean skipDownloadServiceOnStart() {
        return getBoolean("download_all_done");
    }

    /** The download service stopped while a download was running. */
    public boolean hasInterruptedDownloads() {
        return getBoolean("has_downloading_task");
    }

    /** Signed in to the cloud (PCS) download service. */
    public boolean isPcsLoggedIn() {
        return getBoolean("download_pcs");
    }

    public boolean isPcsDownloadEnabled() {
        return isPcsLoggedIn();
    }

    public boolean isDownloadConfirmationEnabled() {
        return getBoolean("download_confirmation");
    }

    /** Downloads off Wi-Fi wait for the user (the wifi-only setting). */
    public boolean isMobileDownloadPromptEnabled() {
        return getBoolean("download_wifi_only");
    }

    /** Asks before a download runs off Wi-Fi, until the user ticks "do not notify". */
    public boolean isDownloadNoWifiAlertEnabled() {
        return getBoolean("download_not_wifi_alert");
    }

    public boolean isAutoSyncEnabled() {
        return getBoolean("auto_sync");
    }

    public boolean isSyncOnWifiOnly() {
        return getBoolean("auto_sync_only_wifi");
    }

    /**
     * The app's cache folder.
     */
    public String getCacheDirectory() {
        return context.getCacheDir().getAbsolutePath();
    }

    public boolean isWifiAutoUpdateEnabled() {
        return getBoolean("wifi_auto_update");
    }

    // Push, messages, daemon and news settings.

    public int getPushType() {
        return getInt("push_type");
    }

    public void setPushType(int type) {
        setInt("push_type", type);
    }

    public boolean isShowSystemNotificationBarMessage() {
        return getBoolean("show_system_notification_bar_message");
    }

    public boolean isNotificationMessageEnabled() {
        return isShowSystemNotificationBarMessage();
    }

    public boolean areNotificationsEnabled() {
        return isShowSystemNotificationBarMessage();
    }

    public boolean isScreenLockMessageEnabled() {
        return getBoolean("show_screenlock_message");
    }

    public long getLastPreloadTime() {
        return getLong("last_preload_time");
    }

    public void setLastPreloadTime(long time) {
        setLong("last_preload_time", time);
    }

    public long getLastNewsPreloadTime() {
        return getLong("last_news_preload_time");
    }

    public void setLastNewsPreloadTime(long time) {
        setLong("last_news_preload_time", time);
    }

    public long getLastScreenLockTime() {
        return getLong("last_screenlock_time");
    }

    public boolean isDaemonEnabled() {
        return getBoolean("daemon_enabled");
    }

    public String getInstallReferrer() {
        return getString("install_referrer");
    }

    public void setInstallReferrer(String referrer) {
        setString("install_referrer", referrer);
    }

    public String getAbId() {
        return getString("ab_test_id");
    }

    public boolean isAutoRefreshWifiOnly() {
        return getBoolean("newsflow_auto_refresh_only_wifi");
    }

    public StartMode getStartMode() {
        return StartMode.values()[getInt("start_mode")];
    }

    public void setStartMode(StartMode mode) {
        setInt("start_mode", mode.ordinal());
    }

    public boolean isRunSilently() {
        return getBoolean("RUN_SILENTLY");
    }

    public void setStartTime(long time) {
        setLong("start_time", time);
    }

    public void setPauseTime(long time) {
        setLong("pause_time", time);
    }

    // Saved pages, downloads and pushed favorites.

    public String getSavedPageDir() {
        return getString("saved_page_dir");
    }

    public void setSavedPageDir(String path) {
        setString("saved_page_dir", path);
    }

    public boolean isFolderSelected() {
        return getBoolean("saved_page_folder_selected");
    }

    public void setSavedPageFolderConfigShown(boolean shown) {
        setBoolean("saved_page_folder_selected", shown);
    }

    public boolean isSpeedDialAdded() {
        return getBoolean("saved_page_speed_dial_added");
    }

    public void setSpeedDialAdded(boolean added) {
        setBoolean("saved_page_speed_dial_added", added);
    }

    public String getSpeedDialIconName() {
        String name = getString("saved_page_icon_name");
        return name != null ? name : "";
    }

    public void setSavedPageIconName(String name) {
        setString("saved_page_icon_name", name);
    }

    public boolean isDownloadTipEnabled() {
        return getBoolean("download_tip");
    }

    /**
     * The download settings are read from the preferences on every call, so there is nothing to
     * load ahead.
     */
    public void loadDownloadSettings() {
    }

    public boolean isFirstDownloaderEnabled() {
        return getBoolean("first_downloader");
    }

    public boolean isSecondDownloaderEnabled() {
        return getBoolean("second_downloader");
    }

    public boolean isPushedOrderChanged() {
        return getBoolean("pushed_order_changed");
    }

    public void setPushedOrderChanged(boolean changed) {
        setBoolean("pushed_order_changed", changed);
    }

    /** Set once pushed content has brought icons. */
    public void setHasPushedIcons(boolean has) {
        setBoolean("has_pushed_icons", has);
    }

    public boolean isPrivateMode() {
        return getBoolean("private_mode");
    }

    public boolean isPrivateBrowsing() {
        return getBoolean("private_mode");
    }

    public boolean isNaviBarAtBottom() {
        return getInt("navigation_bar_placement") == 1;
    }

    public boolean isBottomNavigationBarEnabled() {
        return getInt("navigation_bar_placement") == 1;
    }

    public boolean isAnimationEnabled() {
        return getBoolean("animation");
    }

    public boolean getAcceptCookies() {
        return getBoolean("accept_cookies");
    }

    /**
     * The user agent's suffix that names the external protocol handlers; built again on every
     * start, so it is kept for this run only.
     */
    public void setProtocolHandlerSuffix(String suffix) {
        putSessionString("user_agent_suffix", suffix);
    }

    public String getExtraUserAgentString() {
        String suffix = getSessionString("user_agent_suffix");
        return suffix != null ? suffix : "";
    }

    public void setImageMode(ImageMode mode) {
        setInt("image_mode", mode.ordinal());
    }

    public boolean isAdFilterEnabled() {
        return getBoolean("ad_filter_webpage_ads_and_block_popups");
    }

    /** Pages and searches go into the history unless private mode is on. */
    public boolean isHistoryEnabled() {
        return !isPrivateMode();
    }

    public boolean isClipboardSearchEnabled() {
        return getBoolean("clipboard_search");
    }

    public void setClipboardSearchEnabled(boolean enabled) {
        setBoolean("clipboard_search", enabled);
    }

    public boolean isWeatherSearchEnabled() {
        return getBoolean("weather_search");
    }

    public long getLastSplashShowTime() {
        return getLong("last_splash_show_time");
    }

    public void setLastSplashShowTime(long time) {
        setLong("last_splash_show_time", time);
    }

    public long getLastSplashRequestTime() {
        return getLong("last_splash_request_time");
    }

    /** The ids of the bookmark folders that migration made, in a set that the caller may change. */
    public Set<String> getMigrationFlags() {
        return new HashSet<String>(getStringSet("bookmark_migration_flags"));
    }

    public void setMigrationFlags(Set<String> flags) {
        putStringSet("bookmark_migration_flags", flags);
    }

    /** A download in data-free mode warns first, until the user ticks "no more". */
    public boolean isDataFreeDownloadNoticeEnabled() {
        return getBoolean("download_notification_in_data_free_mode");
    }

    /** The preload tip shows until it has been shown once. */
    public boolean shouldShowPreloadTip() {
        return getBoolean("show_preload_tip");
    }

    public void setShowPreloadTip(boolean show) {
        setBoolean("show_preload_tip", show);
    }

    public String getTurboClientId() {
        return getString("turbo_client_id");
    }

    public void setTurboClientId(String id) {
        setString("turbo_client_id", id);
    }

    /** Compression also runs on Wi-Fi, as the service config says. */
    public boolean isTurboWifiEnabled() {
        return getBoolean("turbo_under_wifi");
    }

    public void setTurboUnderWifi(boolean enabled) {
        setBoolean("turbo_under_wifi", enabled);
    }

    /** The traffic page's concise-page switch, which the turbo service is told of. */
    public boolean isTurboConcisePageEnabled() {
        return getBoolean("turbo_concise_page_enable");
    }

    /** While on, the compression stats record no traffic. */
    public boolean isCompressionStatsDisabled() {
        return getBoolean("compression_stats_disabled");
    }

    /**
     * Set while the Samsung workaround runs and cleared when the browser resumes after it; still
     * set on the next start, it failed then, and is not tried again.
     */
    public void setSamsungWorkaroundActive(boolean active) {
        setBoolean("samsung_workaround_active", active);
    }

    public boolean isSamsungWorkaroundSuppressed() {
        return getBoolean("samsung_workaround_active");
    }

    /** The user scripts that pushed content brings run in pages. */
    public boolean isUserJsEnabled(Context context) {
        return getBoolean("user_js");
    }

    public void setNotificationDialogShown(boolean shown) {
        setBoolean("notification_dialog_shown", shown);
    }

    public void setUserDataCleared(boolean cleared) {
        setBoolean("user_data_cleared", cleared);
    }

    public boolean isNavigationBarAtBottom() {
        return getInt("navigation_bar_placement") == 1;
    }

    public boolean isActionBarAtBottom() {
        return getInt("navigation_bar_placement") == 1;
    }

    public boolean isClearRecordsOnExit() {
        return getBoolean("clear_records_on_exit");
    }

    public boolean isSmartSearchEnabled() {
        return getBoolean("smart_search");
    }

    public boolean isExitNotifyDisabled() {
        return getBoolean("exit_notify_disabled");
    }

    public boolean isSearchNotificationEnabled() {
        return getBoolean("search_notification");
    }

    public boolean isSearchServiceEnabled() {
        return getBoolean("search_service");
    }

    public boolean shouldShowUserGuide() {
        return getBoolean("show_user_guide");
    }

    public boolean isStartPageCacheDisabled() {
        return getBoolean("start_page_cache_disabled");
    }

    /** 2: the start page offers to make this the default browser when it is shown. */
    public int getDefaultBrowserPromptState() {
        return getInt("default_browser_prompt_state");
    }

    public boolean isSearchUrlOptionEnabled() {
        return getBoolean("search_url_option");
    }

    public boolean isVolumeKeyEnabled() {
        return getBoolean("volume_key_navigation");
    }

    // Page turning: the on-screen buttons, tapping the page edges and the volume keys.

    public boolean isPagingModeButtonEnabled() {
        return getBoolean("fullscreen_button");
    }

    public void setPagingModeButtonEnabled(boolean value) {
        setBoolean("fullscreen_button", value);
    }

    public boolean isPagingModeClickingAreaEnabled() {
        return getBoolean("click_paging_up_down");
    }

    public void setPagingModeClickingAreaEnabled(boolean value) {
        setBoolean("click_paging_up_down", value);
    }

    public boolean isPagingModeVolumeKeyEnabled() {
        return getBoolean("volume_key_navigation");
    }

    public void setPagingModeVolumeKeyEnabled(boolean value) {
        setBoolean("volume_key_navigation", value);
    }

    /**
     * The string ids of the choices of an int setting, in the order of the values it stores.
     */
    public int[] getChoiceStringIds(String key) {
        switch (key) {
            case "user_agent":
                return new int[] { R.string.settings_user_agent_mobile, R.string.settings_user_agent_desktop,
                        R.string.settings_user_agent_tablet, R.string.settings_user_agent_iphone,
                        R.string.settings_user_agent_ipad };
            case "navigation_bar_placement":
                return new int[] { R.string.settings_navigation_bar_top, R.string.settings_navigation_bar_bottom };
            case "screen_rotation":
                return new int[] { R.string.settings_screen_rotation_follow_system,
                        R.string.settings_screen_rotation_force_portrait };
            case "image_mode":
                return new int[] { R.string.settings_image_mode_no_images, R.string.image_quality_low_desc,
                        R.string.image_quality_medium_desc, R.string.image_quality_high_desc };
            case "smart_no_image":
                return new int[] { R.string.settings_smart_no_image_disabled,
                        R.string.settings_smart_no_image_on_mobile_traffic, R.string.settings_smart_no_image_always };
            case "start_mode":
                return new int[] { R.string.settings_start_mode_none, R.string.settings_start_mode_normal,
                        R.string.settings_start_mode_silently };
            default:
                throw new IllegalArgumentException("No choices for setting " + key);
        }
    }

    public int getFontSizePercent() {
        return getInt("font_size_percent");
    }

    public void setFontSizePercent(int percent) {
        setInt("font_size_percent", percent);
    }

    /** The font size level of the percent: each level is 10% away from the default level 4. */
    public int getFontSize() {
        return (getFontSizePercent() - 100) / 10 + 4;
    }

    public long getMiniMigrationLastTime() {
        return getLong("mini_migration_time");
    }

    public void setMiniMigrationTime(long time) {
        setLong("mini_migration_time", time);
    }

    public boolean isMiniMigrationSucceeded() {
        return getBoolean("migrated_from_mini");
    }

    public void setMigratedFromMini(boolean succeeded) {
        setBoolean("migrated_from_mini", succeeded);
    }

    public boolean isAddFavNotifyEnabled() {
        return getBoolean("add_fav_notify_enabled");
    }

    public boolean isSearchSuggestionDisabled() {
        return getBoolean("search_suggestion_disabled");
    }

    public boolean askDownloadLocation() {
        return getBoolean("ask_download_location");
    }

    public boolean isCloseLastTabAllowed() {
        return getBoolean("close_last_tab_allowed");
    }

    public void setFavoritesEdited(boolean edited) {
        setBoolean("favorites_edited", edited);
    }

    public boolean isWebViewFlagEnabled() {
        return getBoolean("webview_flag");
    }

    public void setGuideTaskDialogTime(long time) {
        setLong("guide_task_dialog_time", time);
    }

    /**
     * News on the start page, as the settings row "newsflow_enable" sets it.
     */
    public boolean isNewsflowEnabled() {
        return getBoolean("newsflow_enable");
    }

    // Clearing what the pages stored; the app's WebViews share these stores.

    public void clearCookieData() {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    public void clearSiteData() {
        WebViewDatabase.getInstance(context).clearHttpAuthUsernamePassword();
    }

    public void clearWebStorage() {
        WebStorage.getInstance().deleteAllData();
    }

    public void clearFormData() {
        WebViewDatabase.getInstance(context).clearFormData();
    }

    public void clearSitePermissions() {
        GeolocationPermissions.getInstance().clearAll();
    }

    // Resetting what the pages stored (the database files are deleted by the caller), with the
    // settings about it back at their defaults: the sites' answers to permission requests and
    // storage quotas are kept here.

    public void resetWebDataSettings() {
        clearFormData();
    }

    public void resetCookieSettings() {
        clearCookieData();
        reset("accept_cookies");
    }

    public void resetStorageSettings() {
        reset("quota_allow_list", "quota_deny_list");
    }

    public void resetPermissionSettings() {
        reset(PERMISSION_LISTS);
    }

    public void resetSiteSettings() {
        clearSiteData();
    }

    public boolean isPushedContentPending() {
        return SplashContentManager.isSplashActive();
    }

    public boolean isClickPagingIntroShown() {
        return getBoolean("click_paging_intro_shown");
    }

    public boolean isSyncDeletePushedFavorite() {
        return getBoolean("sync_delete_pushed_favorite");
    }

    public boolean isFullscreenEnabled() {
        return getBoolean("fullscreen");
    }

    public boolean isFullScreen() {
        return getBoolean("fullscreen");
    }

    public boolean isNightModeOn() {
        return getBoolean("night_mode");
    }


    public boolean isPreloadEnabled() {
        return getBoolean("preload");
    }

    /** Whether a tab's history pages are switched by a swipe (the gesture navigation setting). */
    public boolean getTabSwitchMode() {
        return getBoolean("gesture_navigation");
    }

    public boolean isCompressionEnabled() {
        return getBoolean("compression");
    }

    public void setClearRecordsOnExit(boolean value) {
        setBoolean("clear_records_on_exit", value);
    }

    public void setExitNotifyDisabled(boolean value) {
        setBoolean("exit_notify_disabled", value);
    }

    public void setClickPagingIntroShown(boolean value) {
        setBoolean("click_paging_intro_shown", value);
    }

    public void setPreloadEnabled(boolean value) {
        setBoolean("preload", value);
    }

    public boolean isNavigationBarAtTop() {
        return !isNavigationBarAtBottom();
    }

    public String getInstallationId() {
        return getString("installation_id");
    }


    public String loadString(String key) {
        return getString(key);
    }

    /**
     * A value kept for this run of the app only: it is not stored.
     */
    public void putSessionString(String key, String value) {
        sessionStrings.put(key, value);
    }

    public String getSessionString(String key) {
        return sessionStrings.get(key);
    }
}
