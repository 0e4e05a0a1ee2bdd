/*
 * Stores push state in one named preference file behind typed getters and setters. Each read falls
 * back to a per-key default held in a Bundle, and each write is persisted straight away. init must
 * run before any read or write, since both the preferences and the defaults are created there;
 * later calls do nothing. Other classes share this singleton for ping timing, failure counts,
 * server ids and versions, and a cached server address with its expiry.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.opera.android.utilities.PreferenceManager;

public class PushSettings {

    private static final PushSettings INSTANCE = new PushSettings();

    /**
     * Guards init so repeated calls keep the preferences built from the first context.
     */
    private boolean initialized;

    private PreferenceManager prefs;

    // default (key, value)s for preferences
    private Bundle defaults;

    private PushSettings() {
    }

    public static PushSettings getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;

        prefs = new PreferenceManager("pushsdk_settings", context);

        // put default values here
        defaults = new Bundle();

        // Times are in milliseconds: the 60000 ping interval is one minute and the 7200000
        // fallback threshold is two hours.
        defaults.putInt("ping_interval", 60000);

        defaults.putString("user_id", "");

        defaults.putLong("sid", 0L);

        defaults.putString("strategy_name", "");

        defaults.putString("mtd_server_ip", "");

        defaults.putLong("mtd_server_ip_ttl", 0L);

        defaults.putInt("ds_version", 0);

        defaults.putInt("pd_version", 0);

        defaults.putInt("message_id", 0);

        defaults.putInt("pending_message_id", 0);

        defaults.putLong("last_check_time", 0L);

        defaults.putInt("check_failed_count", 0);

        defaults.putInt("fallback_threshold", 7200000);

        defaults.putInt("force_stop", 0);

        defaults.putInt("mtd_ping_count", 0);

        defaults.putInt("mtd_reply_count", 0);

        defaults.putInt("mtd_successed_count", 0);

        defaults.putString("message_shown_record", "");

        defaults.putLong("log_date", 0L);

        defaults.putLong("pending_log_date", 0L);
    }

    /**
     * Resets ping, version, message and counter state, but keeps the user id, cached server
     * address, fallback threshold, force-stop flag, test-server flag and log dates.
     */
    public void resetDefaults() {
        setPingInterval(60000);
        setSid(0L);

        setStrategyName("");

        setDsVersion(0);
        setPdVersion(0);
        setMessageId(0);

        setLastCheckTime(0);
        setCheckFailedCount(0);

        setPendingMessageId(0);

        setMtdPingCount(0);
        setMtdReplyCount(0);
        setMtdSuccessedCount(0);

        setMessageShownRecord("");
    }

    /**
     * Reads the stored value, or else the Bundle default. A key absent from the defaults, such as
     * user_test_server, falls back to 0, as Bundle.getInt does for missing keys.
     */
    public int getInt(String key) {
        int defaultValue = defaults.getInt(key);
        return prefs.getInt(key, defaultValue);
    }

    public long getLong(String key) {
        long defaultValue = defaults.getLong(key);
        return prefs.getLong(key, defaultValue);
    }

    /**
     * A key with no string default reads as null while unset.
     */
    public String getString(String key) {
        String defaultValue = defaults.getString(key);
        return prefs.getString(key, defaultValue);
    }

    /**
     * Every put triggers its own apply or commit, so setters called one after another each persist
     * separately.
     */
    public void putInt(String key, int value) {
        prefs.putInt(key, value, false);
        commit(prefs);
    }

    public void putLong(String key, long value) {
        prefs.putLong(key, value, false);
        commit(prefs);
    }

    public void putString(String key, String value) {
        prefs.putString(key, value, false);
        commit(prefs);
    }

    private void commit(PreferenceManager prefs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            prefs.apply();
        } else {
            prefs.commit();
        }
    }

    public void setPingInterval(int pingInterval) {
        // Clamps to at least one minute, so 30000 is stored as 60000.
        if (pingInterval < 1 * 60 * 1000) {
            pingInterval = 1 * 60 * 1000;
        }
        putInt("ping_interval", pingInterval);
    }

    public int getPingInterval() {
        return getInt("ping_interval");
    }

    public void setStrategyName(String strategyName) {
        putString("strategy_name", strategyName);
    }

    public void setUserId(String userId) {
        putString("user_id", userId);
    }

    public String getUserId() {
        return getString("user_id");
    }

    public boolean hasUserId() {
        return !TextUtils.isEmpty(getUserId());
    }

    public void setSid(long uid) {
        putLong("sid", uid);
    }

    public long getSid() {
        return getLong("sid");
    }

    /**
     * Zero means no sid. MessageTagChecker then builds a tag request from the user id instead.
     */
    public boolean hasSid() {
        return getSid() != 0;
    }

    public void setDsVersion(int messageVersion) {
        putInt("ds_version", messageVersion);
    }

    public int getDsVersion() {
        return getInt("ds_version");
    }

    public void setPdVersion(int versionCodePd) {
        putInt("pd_version", versionCodePd);
    }

    public int getPdVersion() {
        return getInt("pd_version");
    }

    public void setMessageId(int messageId) {
        putInt("message_id", messageId);
    }

    public int getMessageId() {
        return getInt("message_id");
    }

    /**
     * Returns null once the stored expiry time has passed. An address never set has expiry 0 and
     * so always reads as null.
     */
    public String getMtdServerIp() {
        // invalidate cached ip if needed
        long ttl = getMtdServerIpTtl();
        if (System.currentTimeMillis() > ttl) {
            return null;
        } else {
            return getString("mtd_server_ip");
        }
    }

    /**
     * @param ip MTD server ip
     * @param ttl time to live(millisecond unit)
     */
    public void setMtdServerIp(String ip, long ttl) {
        // Stores an absolute expiry of now plus ttl, so a ttl of 0 makes the address stale after
        // the current millisecond.
        long timestamp = System.currentTimeMillis() + ttl;
        putLong("mtd_server_ip_ttl", timestamp);
        putString("mtd_server_ip", ip);
    }

    public long getMtdServerIpTtl() {
        return getLong("mtd_server_ip_ttl");
    }

    public long getLastCheckTime() {
        return getLong("last_check_time");
    }

    public void setLastCheckTime(long lastPingTime) {
        putLong("last_check_time", lastPingTime);
    }

    public int getCheckFailedCount() {
        return getInt("check_failed_count");
    }

    public void setCheckFailedCount(int checkFailedCount) {
        putInt("check_failed_count", checkFailedCount);
    }

    /**
     * Read by MessageTagChecker both to cap the backoff and to decide when to switch from UDP to
     * HTTP.
     */
    public int getFallbackThreshold() {
        return getInt("fallback_threshold");
    }

    public int getPendingMessageId() {
        return getInt("pending_message_id");
    }

    /**
     * Set together with message_id when a reply brings a new nonzero message id.
     */
    public void setPendingMessageId(int pendingMessageId) {
        putInt("pending_message_id", pendingMessageId);
    }

    /**
     * Booleans are stored as ints, 1 for true and 0 for false; any other stored value reads as
     * false.
     */
    public boolean isForceStop() {
        return getInt("force_stop") == 1;
    }

    public void setForceStop(boolean stop) {
        putInt("force_stop", stop ? 1 : 0);
    }

    public boolean isUserTestServer() {
        return getInt("user_test_server") == 1;
    }

    public void setUserTestServer(boolean isUserTestServer) {
        putInt("user_test_server", isUserTestServer ? 1 : 0);
    }

    public int getMtdPingCount() {
        return getInt("mtd_ping_count");
    }

    public void setMtdPingCount(int pingCount) {
        putInt("mtd_ping_count", pingCount);
    }

    public int getMtdReplyCount() {
        return getInt("mtd_reply_count");
    }

    public void setMtdReplyCount(int replyCount) {
        putInt("mtd_reply_count", replyCount);
    }

    public int getMtdSuccessedCount() {
        return getInt("mtd_successed_count");
    }

    public void setMtdSuccessedCount(int succCount) {
        putInt("mtd_successed_count", succCount);
    }

    public String getMessageShownRecord() {
        return getString("message_shown_record");
    }

    public void setMessageShownRecord(String record) {
        putString("message_shown_record", record);
    }

    public long getLogDate() {
        return getLong("log_date");
    }

    public void setLogDate(long date) {
        putLong("log_date", date);
    }

    public long getPendingLogDate() {
        return getLong("pending_log_date");
    }

    public void setPendingLogDate(long date) {
        putLong("pending_log_date", date);
    }
}
