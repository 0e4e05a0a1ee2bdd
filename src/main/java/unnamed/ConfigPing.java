/*
 * Fetches the remote SDK configuration at most once a week and stores the returned settings in the
 * "sdkConfig" preferences, which StatisticsSdk.init reads at startup. The constructor seeds the
 * inherited lastAttempt from the "configping" preferences so the weekly limit survives restarts.
 * flush starts a request through the shared PingRequest client only when no request is in flight
 * and the inherited checks pass. onError reposts flush after the backoff delay, and onResponse
 * saves the settings and the success time. The synchronized methods share this object's lock, so a
 * response and a retried flush never interleave.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

final class ConfigPing extends PingRequest {
    private Context context;
    private Handler handler;

    ConfigPing(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.lastAttempt = this.context.getSharedPreferences("configping", Context.MODE_PRIVATE).getLong("lastping", 0L);
    }

    @Override
    final String getUrl() {
        String appid = DeviceIds.getAppId();
        return "https://stats-sdk.example/config/stats/?appkey=" + appid;
    }

    @Override
    final long getInterval() {
        // 86,400,000 ms is one day, so this is 604,800,000 ms (seven days), which still fits in an
        // int.
        return 86400000 * 7;
    }

    @Override
    final synchronized void flush() {
        if (!this.inFlight && this.shouldSend() && refreshOffline(this.context)) {
            this.inFlight = true;
            Context context = this.context;
            // Creates the shared client on first use, so the first ping to reach this point builds
            // it.
            if (PingRequest.client == null) {
                PingRequest.initClient();
            }
            PingRequest.client.get(context, this.getUrl(), new DataResponseHandler(this, "UTF-8"));
        }
    }

    @Override
    final synchronized void onError() {
        super.onError();
        // PingRunnable calls flush again when it runs, so each failure leads to another attempt
        // after the delay.
        handler.postDelayed(new PingRunnable(this), getBackoffDelay());
    }

    @Override
    final synchronized void onResponse(String response) {
        SharedPreferences configSettings = context.getSharedPreferences("sdkConfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor configEditor = configSettings.edit();
        JSONObject parsed = null;
        // Only keys present in the response are written, so absent settings keep their stored
        // values.
        try {
            parsed = new JSONObject(response);
            if (parsed.has("retryTimes")) {
                configEditor.putInt("retryTimes", parsed.getInt("retryTimes"));
            }
            if (parsed.has("startupPingInterval")) {
                configEditor.putLong("startupPingInterval", parsed.getLong("startupPingInterval"));
            }
            if (parsed.has("dsPingInterval")) {
                configEditor.putLong("dsPingInterval", parsed.getLong("dsPingInterval"));
            }
            if (parsed.has("dsPingOnlyWifi")) {
                configEditor.putBoolean("dsPingOnlyWifi", parsed.getBoolean("dsPingOnlyWifi"));
            }
            if (parsed.has("statisticPingInterval")) {
                configEditor.putLong("statisticPingInterval", parsed.getLong("statisticPingInterval"));
            }
        } catch (JSONException e) {
            String error = "saveConfigData failed: " + e.getMessage();
        }
        configEditor.apply();
        SharedPreferences ownSettings = context.getSharedPreferences("configping", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ownSettings.edit();
        // The success time is recorded even if parsing failed, so the next fetch waits another
        // full interval.
        lastAttempt = System.currentTimeMillis();
        editor.putLong("lastping", lastAttempt);
        editor.apply();
        super.onResponse(response);
    }
}
