/*
 * Singleton ping that sends the first-launch flag, settings, install identifiers and device build
 * properties as a JSON payload to stat.php. The server part comes from the "ping-server-url"
 * command-line switch. initialize must run before buildPayload or onSuccess, because both use the
 * context it sets; it also loads the stored first-launch flag. After the first successful upload
 * the flag is cleared and saved, so later payloads carry act "0".
 */
package com.opera.android.statistic;

import com.opera.android.utilities.CommandLine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.opera.android.pushednotification.PushedNotificationPrefs;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.StrictModeHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class StartupPing extends PeriodJSONPing {

    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to reach it.
     */
    private static StartupPing instance = new StartupPing();

    private Context context;

    /**
     * True until an upload succeeds. It defaults to true when nothing is stored yet.
     */
    private boolean firstLaunch = true;

    private StartupPing() {
    }

    public static StartupPing getInstance() {
        return instance;
    }

    /**
     * Writes to the same "startupping" preferences that initialize reads; commit writes
     * synchronously.
     */
    private void saveFirstLaunch() {
        SharedPreferences preferences = context.getSharedPreferences("startupping",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("firstLaunch", firstLaunch);
        edit.commit();
    }

    /**
     * Initialize the startup ping
     * 
     * @param activity
     * @return false if already initialized, otherwise true
     */
    public boolean initialize(Activity activity) {
        // A second call keeps the first context and loads nothing again.
        if (context != null){
            return false;
        }

        // The application context is kept instead of the activity, so this static singleton does
        // not hold the activity alive.
        context = activity.getApplicationContext();
        // Disk reads are allowed only around this one preference read, then disallowed again.
        StrictModeHelper.getInstance().allowDiskReads(true);
        SharedPreferences preferences = context.getSharedPreferences("startupping",
                Context.MODE_PRIVATE);
        firstLaunch = preferences.getBoolean("firstLaunch", true);
        StrictModeHelper.getInstance().allowDiskReads(false);

        return true;
    }

    @Override
    public String getUrl() {
        // The default server is used when the switch is absent; "/stat.php" is appended in both
        // cases.
        return CommandLine.getInstance().getString("ping-server-url", "https://startup.example") + "/stat.php";
    }

    @Override
    public synchronized void buildPayload() throws JSONException {
        JSONObject data = new JSONObject();
        // The checksum argument is evaluated after every earlier put in this chain has run. It
        // therefore covers all other fields but not the checksum itself. The operator value is the
        // second element of the carrier info array.
        data.put("data_version", "3.0")
                .put("act", firstLaunch ? "1" : "0")
                .put("f", DeviceInfoUtils.getChannel(context))
                .put("uid", DeviceInfoUtils.getUid(context))
                .put("platform", DeviceInfoUtils.getPlatform())
                .put("version", DeviceInfoUtils.getVersion(context))
                .put("campaign", DeviceInfoUtils.getCampaign(context))
                .put("branding", DeviceInfoUtils.getBranding(context))
                .put("android_id", DeviceInfoUtils.getAndroidId(context))
                .put("core", DeviceInfoUtils.getCore())
                .put("mode", SettingsManager.getInstance().getBoolean("compression") ? "turbo" : "normal")
                .put("mac", DeviceInfoUtils.getMacAddress2(context))
                .put("width", DeviceInfoUtils.getScreenWidth(context))
                .put("height", DeviceInfoUtils.getScreenHeight(context))
                .put("imei", DeviceInfoUtils.getImei2(context))
                .put("imsi", DeviceInfoUtils.getSubscriberId2(context))
                .put("model", DeviceInfoUtils.getModel())
                .put("manufacturer", DeviceInfoUtils.getManufacturer())
                .put("bBoard", DeviceInfoUtils.getBoard())
                .put("bBootloader", DeviceInfoUtils.getBootloader())
                .put("bBrand", DeviceInfoUtils.getBrand())
                .put("bDevice", DeviceInfoUtils.getDevice())
                .put("bDisplay", DeviceInfoUtils.getDisplay())
                .put("bFingerprint", DeviceInfoUtils.getFingerprint())
                .put("bHardware", DeviceInfoUtils.getHardware())
                .put("bBuildid", DeviceInfoUtils.getBuildId())
                .put("bProduct", DeviceInfoUtils.getProduct())
                .put("bRadio", DeviceInfoUtils.getRadio())
                .put("bSerial", DeviceInfoUtils.getSerial())
                .put("operator", DeviceInfoUtils.getCarrierInfo(context)[1])
                .put("ouid", DeviceInfoUtils.getDeviceIdentifier(context))
                .put("checksum", DrarinoUtils.getPackageSignatureChecksum(data.toString()));
        // Stored in the inherited payload field, which PingExecutor reads through getPayload.
        payload = data.toString();
    }

    @Override
    public void onSuccess() {
        // Only the first success writes preferences; later successes skip the disk write.
        if (this.firstLaunch) {
            firstLaunch = false;
            this.saveFirstLaunch();
        }
        // Marks the user as activated in the pushed-notification preferences on every success.
        PushedNotificationPrefs.setBoolean(context, "userActivated", true);
        super.onSuccess();
    }
}
