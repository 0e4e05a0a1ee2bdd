/*
 * Sends a startup ping of device and app identifiers as JSON, either through an external listener
 * or by calling PingRequest.send. A firstLaunch flag, kept in the "startupping" preferences, makes
 * the "act" field "1" until the first response arrives. At that point the flag is written back as
 * false. flush, onResponse and onError are synchronized and share the inFlight flag. A failure
 * reschedules the ping with a backoff delay, but only when the ping was started.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

final class StartupPing extends PingRequest {
    private final Context context;
    private final Handler handler;
    private boolean firstLaunch;
    private StatisticsSdk.EventListener listener;

    StartupPing(Context context, Handler handler, boolean started, StatisticsSdk.EventListener listener) {
        this.firstLaunch = true;
        this.context = context;
        this.handler = handler;
        this.started = started;
        this.listener = listener;
        // Replaces the initial true with the stored value; it stays true when nothing has been
        // stored yet.
        firstLaunch = context.getSharedPreferences("startupping", Context.MODE_PRIVATE).getBoolean("firstLaunch", true);
    }

    @Override
    String getUrl() {
        return "https://startup.ping.example/stat.php";
    }

    @Override
    synchronized void onResponse(String response) {
        // Only the first response writes the preferences; apply() saves them in the background.
        if (firstLaunch) {
            firstLaunch = false;
            SharedPreferences.Editor editor = context.getSharedPreferences("startupping", Context.MODE_PRIVATE).edit();
            editor.putBoolean("firstLaunch", firstLaunch);
            editor.apply();
        }
        // The attempt time is recorded before the callback runs and before the base class handles
        // the response.
        lastAttempt = System.currentTimeMillis();
        if (callback != null) {
            callback.run();
        }
        super.onResponse(response);
    }

    @Override
    boolean accepts(int statusCode) {
        // Only status code 0 is treated as accepted.
        return statusCode == 0;
    }

    @Override
    long getInterval() {
        return SdkConfig2.startupPingInterval;
    }

    @Override
    synchronized void flush() {
        // Sends only when nothing is pending, the interval check passes and refreshOffline agrees.
        // Setting inFlight makes later flush calls skip until the flag is cleared again.
        if (!inFlight && shouldSend()) {
            if (refreshOffline(context)) {
                inFlight = true;
                // Starts from the DeviceIds extras. If any put throws JSONException, the fields
                // after it are skipped, and the partly filled object is still sent.
                JSONObject jsonData = new JSONObject(DeviceIds.getExtras());
                try {
                    jsonData.put("app_key", DeviceIds.getAppId()).put("data_version", "3.0").put("act", firstLaunch ? "1" : "0").put("uid", DeviceIds.getUid(context)).put("platform", DeviceIds.getOsVersion()).put("version", DeviceIds.getAppVersion(context)).put("android_id", DeviceIds.getAndroidId(context)).put("mac", DeviceIds.getMacAddress3(context)).put("width", DeviceIds.getScreenWidth(context)).put("height", DeviceIds.getScreenHeight(context)).put("imei", DeviceIds.getDeviceId2(context)).put("imsi", DeviceIds.getSubscriberId3(context)).put("model", DeviceIds.getDeviceModel()).put("manufacturer", DeviceIds.getManufacturer()).put("bBoard", DeviceIds.getBoard()).put("bBootloader", DeviceIds.getBootloader()).put("bBrand", DeviceIds.getBrand()).put("bDevice", DeviceIds.getDevice()).put("bDisplay", DeviceIds.getDisplay()).put("bFingerprint", DeviceIds.getFingerprint()).put("bHardware", DeviceIds.getHardware()).put("bBuildid", DeviceIds.getBuildId()).put("bProduct", DeviceIds.getProduct()).put("bRadio", DeviceIds.getRadioVersion()).put("bSerial", DeviceIds.getSerialNumber()).put("operator", DeviceIds.getOperatorName(context)).put("ouid", DeviceIds.getOuid(context));
                } catch (JSONException e) {
                    String errMsg = "startupPing calculateData failed: " + e.getMessage();
                }
                data = jsonData.toString();
                // With a listener, the listener delivers the payload and gets a
                // StartupPingCallback; send is not called in that case.
                if (listener != null) {
                    String msg = "url: https://startup.ping.example/stat.php data: " + getData();
                    listener.onEvent("https://startup.ping.example/stat.php", "Content-Type:application/json", getData(), new StartupPingCallback(this));
                    return;
                }
                send(context);
            }
        }
    }

    @Override
    synchronized void onError() {
        super.onError();
        // Retries only while started, after the backoff delay given by the base class.
        if (started) {
            handler.postDelayed(new PingRunnable(this), getBackoffDelay());
        }
    }
}
