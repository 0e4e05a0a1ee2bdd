/*
 * Handles probe log lines that start with INFO and whose third segment is a delay in milliseconds.
 * Each line produces two TURBO events named after segments[1]. The first is keyed by a delay
 * bucket, with device info as its value. The second uses the name with the suffix S and carries
 * TurboProbeLogger's probe info.
 */
package com.opera.android.turbo;

import com.opera.android.statistic.EventLogger;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TurboProbeInfoLogProcessor implements TurboProbeLogProcessor {

    private String delayBucket(String[] segments) {
        // A non-numeric delay throws NumberFormatException out of process.
        long delay = Long.parseLong(segments[2]);

        // Lower bounds are exclusive: 750 and exactly 1000 both give "500 ~ 1000ms", 20 gives "<
        // 20ms", and a negative delay gives "invalid delay".
        if (delay > 20000)      return "> 20s";
        if (delay > 5000)       return "5 ~ 20s";
        if (delay > 1000)       return "1 ~ 5s";
        if (delay > 500)        return "500 ~ 1000ms";
        if (delay > 200)        return "200 ~ 500ms";
        if (delay > 100)        return "100 ~ 200ms";
        if (delay > 50)         return "50 ~ 100ms";
        if (delay > 20)         return "20 ~ 50ms";
        if (delay >= 0)         return "< 20ms";
        return "invalid delay";
    }

    /**
     * segments is not used; the object holds the same context and device info that the error
     * processor builds.
     */
    private JSONObject buildDeviceInfo(String[] segments) {
        JSONObject info = new JSONObject();
        try {
            info.put(DeviceInfoUtils.getContextInfoKey(), DeviceInfoUtils.getContextInfo(SystemUtil.getContext()));
            info.put(DeviceInfoUtils.getDeviceInfoKey(), DeviceInfoUtils.getDeviceInfo());
        } catch (JSONException e) {
        }
        return info;
    }

    private void logInfo(String[] segments) {
        // time taken by key
        Map<String, String> info = new HashMap<String, String>();
        info.put(delayBucket(segments), buildDeviceInfo(segments).toString());
        EventLogger.logEventWithValue(EventLogger.Scope.TURBO, segments[1], info);
        EventLogger.logEventWithString(EventLogger.Scope.TURBO, segments[1] + "S", TurboProbeLogger.getProbeInfo(SystemUtil.getContext()));
    }

    public boolean process(String[] segments) {
        if (segments.length >= 3 && segments[0].equals("INFO")) {
            logInfo(segments);
            return true;
        }
        return false;
    }
}
