/*
 * Assembles one JSON report string from a format version, the current and previous timestamps, a
 * failure count, the given event objects, and four nested sections holding identifiers, device
 * hardware, product build and system locale data. Each section builder catches every exception
 * around its puts, so a failing lookup leaves that section with only the keys put before the
 * failure instead of aborting the whole report.
 */
package unnamed;

import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.newsflow.channelmanager.ChannelManager;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceReport {
    /**
     * version is fixed at 1, and the events keep their list order in the JSONArray. The outer
     * catch means a failure partway through still returns the keys already put; for example, a
     * failure while adding history_fail_times leaves that key and events out.
     */
    public static String buildReport(long curTimestamp,
                                     long preTimestamp,
                                     int historyFail,
                                     List<JSONObject> events) {
        JSONObject report = new JSONObject();
        try {
            report.put("version", 1);
            report.put("cur_timestamp", curTimestamp);
            report.put("pre_timestamp", preTimestamp);
            report.put("IDs", buildIdentifiers());
            report.put("device", buildDevice());
            report.put("product", buildProduct());
            report.put("system", buildSystem());
            report.put("history_fail_times", historyFail);
            report.put("events", new JSONArray(events));
        } catch (Exception e) {
        }

        return report.toString();
    }

    /**
     * A null value from a lookup leaves its key out, because org.json put with null removes the
     * mapping; a thrown exception drops that key and every key after it.
     */
    private static JSONObject buildIdentifiers() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("uid", DeviceInfoUtils.getDeviceIdentifier(SystemUtil.getContext()));
            obj.put("android_id", DeviceInfoUtils.getAndroidId(SystemUtil.getContext()));
            obj.put("imei", DeviceInfoUtils.getImei2(SystemUtil.getContext()));
            obj.put("imsi", DeviceInfoUtils.getSubscriberId2(SystemUtil.getContext()));
            obj.put("mac", DeviceInfoUtils.getMacAddress2(SystemUtil.getContext()));
        } catch (Exception e) {}
        return obj;
    }

    /**
     * Declares JSONException but catches every exception inside, so callers never get one from
     * here; resolution is a nested object with the screen width under x and the height under y.
     */
    private static JSONObject buildDevice() throws JSONException {
        JSONObject obj = new JSONObject();
        try {
            obj.put("model", DeviceInfoUtils.getModel());
            obj.put("total_storage", DeviceInfoUtils.getInternalStorageTotal());
            obj.put("available_storage", DeviceInfoUtils.getInternalStorageAvailable());
            obj.put("ram_size", DeviceInfoUtils.getTotalMemory());
            JSONObject curResolution = new JSONObject();
            curResolution.put("x", DeviceInfoUtils.getScreenWidth(SystemUtil.getContext()));
            curResolution.put("y", DeviceInfoUtils.getScreenHeight(SystemUtil.getContext()));
            obj.put("resolution", curResolution);
        } catch (Exception e) {}
        return obj;
    }

    /**
     * Mixes package data, channel and branding with the AB id from SettingsManager and the news
     * profile name from ChannelManager, so both singletons must be usable whenever a report is
     * built.
     */
    private static JSONObject buildProduct() throws JSONException {
        JSONObject obj = new JSONObject();
        try {
            obj.put("channel_id", DeviceInfoUtils.getCid2(SystemUtil.getContext()));
            obj.put("branding", DeviceInfoUtils.getBranding(SystemUtil.getContext()));
            obj.put("install_time", DeviceInfoUtils.getFirstInstallTime(SystemUtil.getContext()));
            obj.put("version_name", DeviceInfoUtils.getAppVersionName(SystemUtil.getContext()));
            obj.put("version_code", DeviceInfoUtils.getAppVersionCode(SystemUtil.getContext()));
            obj.put("ab_id", SettingsManager.getInstance().getAbId());
            obj.put("news_profile_id", ChannelManager.getInstance().getProfileName());
        } catch (Exception e) {}
        return obj;
    }

    /**
     * country_code and locale are both read from the default Locale at call time, so a locale
     * change between reports shows up here; mcc, mnc and ap come from DeviceInfoUtils.
     */
    private static JSONObject buildSystem() throws JSONException {
        JSONObject obj = new JSONObject();
        try {
            obj.put("mcc", DeviceInfoUtils.getMcc(SystemUtil.getContext()));
            obj.put("mnc", DeviceInfoUtils.getMnc(SystemUtil.getContext()));
            obj.put("ap", DeviceInfoUtils.getMobileExtraInfo(SystemUtil.getContext()));
            obj.put("country_code", Locale.getDefault().getCountry());
            obj.put("android_sdk", DeviceInfoUtils.getAndroidVersion());
            obj.put("locale", Locale.getDefault().toString());
        } catch (Exception e) {}
        return obj;
    }
}
