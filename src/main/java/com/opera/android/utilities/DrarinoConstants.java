package com.opera.android.utilities;

/**
 * Constants shared across the app.
 */
public final class DrarinoConstants {

    /**
     * The shared preference files that clearing user data empties. The settings file is not among
     * them: it keeps the record that user data was cleared.
     */
    public static final String[] SHARED_PREFERENCE_NAMES = {
            "startupping",
            "configping",
            "sessionrestore",
            "SDFDataStore",
            "bream",
            "plugin",
            "adfilter_manager",
            "clipboard_search_setting",
            "device_info",
            "device_pinger",
            "online_config",
            "card_settings",
            "statistic_perf",
            "native_backend_ping",
            "leftscreen_localstorage",
            "news_provider_type",
            "news_sogou",
            "pushed_splash",
            "pushsdk_settings",
            "webview_custom_pages_textzoom",
            "drarino_download_service",
            "drarino_upgrade_settings",
            "drarino_pushed_content",
            "drarino_pushed_notification_prefs",
            "drarino_video_guide_pref",
            "drarino_price",
            "PCSDownloadManager",
            "ExternalMarketing"
    };

    private DrarinoConstants() {
    }
}
