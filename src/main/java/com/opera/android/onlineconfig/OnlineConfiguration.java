package com.opera.android.onlineconfig;

import com.opera.android.EventDispatcher;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.utilities.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.OnlineConfigChangedEvent;

/**
 * The settings the server pushes to the app (pushed content type OnlineConfig): news, messages,
 * ads, push and statistics intervals. Until a configuration has arrived every value is its
 * default below. A configuration is a JSON object with one object per section, named as the
 * fields of ConfigData, whose members are named as the section's fields; a member that is
 * missing keeps its default. An accepted configuration is kept, read again by init at the next
 * start, and announced with an OnlineConfigChangedEvent.
 */
public class OnlineConfiguration implements DrarinoPushedContentManager.Listener {

    public static class HomeNews {
        public String providerType = "0";
        public String hotwordEngine = "";
        /** Seconds between two red packet dialogs. */
        public int redPackInterval = 3600;
        /** News items kept per channel. */
        public int maxCount = 100;
        /** 1 shows the cards on the news page. */
        public int cardSwitch = 0;
        public String baiduAppId = "";
        public String baiduAppSecret = "";
        /** Seconds the top news (with their ads) stay fresh. */
        public int ads = 600;

        void read(JSONObject o) {
            providerType = o.optString("providerType", providerType);
            hotwordEngine = o.optString("hotwordEngine", hotwordEngine);
            redPackInterval = o.optInt("redPackInterval", redPackInterval);
            maxCount = o.optInt("maxCount", maxCount);
            cardSwitch = o.optInt("cardSwitch", cardSwitch);
            baiduAppId = o.optString("baiduAppId", baiduAppId);
            baiduAppSecret = o.optString("baiduAppSecret", baiduAppSecret);
            ads = o.optInt("ads", ads);
        }
    }

    public static class NewsRefresh {
        public int refreshIntervalSeconds = 600;
        public int cacheExpireSeconds = 300;

        void read(JSONObject o) {
            refreshIntervalSeconds = o.optInt("refreshIntervalSeconds", refreshIntervalSeconds);
            cacheExpireSeconds = o.optInt("cacheExpireSeconds", cacheExpireSeconds);
        }
    }

    public static class NewsChannel {
        /** Where the pictures channel goes among the news channels. */
        public int position = 1;

        void read(JSONObject o) {
            position = o.optInt("position", position);
        }
    }

    public static class Message {
        public boolean enabled = false;
        public int preloadIntervalMinutes = 30;
        public int preloadCount = 5;
        public int maxScreenLockMessages = 3;
        /** Minutes at least between two preloaded messages shown. */
        public int frequency = 60;
        /** Minutes after the last screen lock message before the next one. */
        public int defaultTime = 60;
        /** How preloaded messages show: an ordinal of MessagesManager.DisplayMode. */
        public int displayMode = 0;

        void read(JSONObject o) {
            enabled = o.optBoolean("enabled", enabled);
            preloadIntervalMinutes = o.optInt("preloadIntervalMinutes", preloadIntervalMinutes);
            preloadCount = o.optInt("preloadCount", preloadCount);
            maxScreenLockMessages = o.optInt("maxScreenLockMessages", maxScreenLockMessages);
            frequency = o.optInt("frequency", frequency);
            defaultTime = o.optInt("defaultTime", defaultTime);
            displayMode = o.optInt("displayMode", displayMode);
        }
    }

    public static class Ads {
        public String value = "";
        /** Pictures between two ads. */
        public int interval = 5;
        public int adId = 0;

        void read(JSONObject o) {
            value = o.optString("value", value);
            interval = o.optInt("interval", interval);
            adId = o.optInt("adId", adId);
        }
    }

    public static class NewsAd {
        /** News items between two ads, and ads at most in a row. */
        public int interval = 5;
        public int maxConsecutive = 1;
        /** The position of the first ad in a feed. */
        public int startIndex = 0;

        void read(JSONObject o) {
            interval = o.optInt("interval", interval);
            maxConsecutive = o.optInt("maxConsecutive", maxConsecutive);
            startIndex = o.optInt("startIndex", startIndex);
        }
    }

    public static class ConfigData {
        public final HomeNews homeNews = new HomeNews();
        public final NewsRefresh newsRefresh = new NewsRefresh();
        public final NewsChannel newsChannel = new NewsChannel();
        public final Message message = new Message();
        public final Ads ads = new Ads();
        public final NewsAd newsAd = new NewsAd();
        public int pushChannel = 0;
        /** Minutes between two statistics reports, and events at most in one. */
        public int alivePingInterval = 30;
        public int alivePingMaxEventsCount = 100;

        void read(JSONObject o) {
            JSONObject section;
            if ((section = o.optJSONObject("homeNews")) != null) {
                homeNews.read(section);
            }
            if ((section = o.optJSONObject("newsRefresh")) != null) {
                newsRefresh.read(section);
            }
            if ((section = o.optJSONObject("newsChannel")) != null) {
                newsChannel.read(section);
            }
            if ((section = o.optJSONObject("message")) != null) {
                message.read(section);
            }
            if ((section = o.optJSONObject("ads")) != null) {
                ads.read(section);
            }
            if ((section = o.optJSONObject("newsAd")) != null) {
                newsAd.read(section);
            }
            pushChannel = o.optInt("pushChannel", pushChannel);
            alivePingInterval = o.optInt("alivePingInterval", alivePingInterval);
            alivePingMaxEventsCount = o.optInt("alivePingMaxEventsCount", alivePingMaxEventsCount);
        }
    }

    public static class Settings {
        public String urlBlockRuleInfoUrl = "";

        void read(JSONObject o) {
            urlBlockRuleInfoUrl = o.optString("urlBlockRuleInfoUrl", urlBlockRuleInfoUrl);
        }
    }

    private static final String PREFS_NAME = "online_config";
    private static final String KEY_CONFIG = "config";

    private static final OnlineConfiguration instance = new OnlineConfiguration();

    private ConfigData config = new ConfigData();
    private Settings settings = new Settings();

    public static OnlineConfiguration getInstance() {
        return instance;
    }

    /**
     * Applies the configuration kept from an earlier run, if any, and registers for the pushed
     * ones.
     */
    public void init() {
        String saved = new PreferenceManager(PREFS_NAME).getString(KEY_CONFIG, null);
        if (saved != null) {
            apply(saved);
        }
        DrarinoPushedContentManager.getInstance().registerPushedContent(
                DrarinoPushedContentManager.PushedContentType.ONLINE_CONFIG, this,
                new DrarinoPushedContentManager.JsonPreprocessor());
    }

    public ConfigData getConfig() {
        return config;
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * Takes a configuration pushed by the server. Returns false, and keeps the one before, when
     * it is not a JSON object.
     */
    @Override
    public boolean onNewPushedContent(byte[] rawData) {
        String json = new String(rawData, java.nio.charset.StandardCharsets.UTF_8);
        if (!apply(json)) {
            return false;
        }
        new PreferenceManager(PREFS_NAME).putString(KEY_CONFIG, json);
        EventDispatcher.post(new OnlineConfigChangedEvent());
        return true;
    }

    private synchronized boolean apply(String json) {
        JSONObject o;
        try {
            o = new JSONObject(json);
        } catch (JSONException e) {
            return false;
        }
        ConfigData newConfig = new ConfigData();
        newConfig.read(o);
        Settings newSettings = new Settings();
        JSONObject s = o.optJSONObject("settings");
        if (s != null) {
            newSettings.read(s);
        }
        config = newConfig;
        settings = newSettings;
        return true;
    }
}
